package com.huawei.netassistant.bean;

/**
 * Carrier settings for querying traffic, either by hotline or by sending message text to a message
 * port.
 */
public class CarriersConfigBean {
    private int mId;
    private String mName;
    private String mHotLine;
    private String mMsgText;
    private String mMsgNumber;
    private int mTraffic;

    /**
     * Default constructor
     */
    public CarriersConfigBean() {
        // Yields id 0 and empty strings for every text field.
        this(0, "", "", "", "", "");
    }

    /**
     * @param id Carriers id
     * @param name Carriers name
     * @param mccmnc Equipment operator ID (not stored)
     * @param hotline Carriers hotline
     * @param msgText Query traffic message content
     * @param msgNumber Query traffic message port
     */
    public CarriersConfigBean(int id, String name, String mccmnc, String hotline,String msgText, String msgNumber) {
        // mccmnc is accepted but dropped, and no constructor sets mTraffic, so it stays 0 until
        // setTraffic is called.
        mId = id;
        mName = name;
        mHotLine = hotline;
        mMsgText = msgText;
        mMsgNumber = msgNumber;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getHotLine() {
        return mHotLine;
    }

    public void setHotLine(String hotLine) {
        this.mHotLine = hotLine;
    }

    public String getMsgText() {
        return mMsgText;
    }

    public void setMsgText(String msgText) {
        this.mMsgText = msgText;
    }

    public String getMsgNumber() {
        return mMsgNumber;
    }

    public void setMsgNumber(String msgNumber) {
        this.mMsgNumber = msgNumber;
    }

    public int getTraffic() {
        return mTraffic;
    }

    public void setTraffic(int traffic) {
        this.mTraffic = traffic;
    }
}
