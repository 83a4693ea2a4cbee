package com.huawei.netassistant.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Key/value settings, one row per name in the settings table, with every value stored as text.
 * Booleans are written as "0" or "1", and ints as their decimal string.
 */
public class SettingsDao extends AbstractTrafficDao {

    private Uri mSettingsUri = NetTrafficStore.Settings
            .getContentUri();

    private String[] mProjectionSettings = new String[] {
            "_id", "name",
            "value"
    };

    public SettingsDao(Context context) {
        super(context);
    }

    /**
     * True when at least one row has this name. An empty or null key, or a null cursor, counts as
     * absent.
     */
    private boolean isExist(String key) {
        boolean exist = false;
        if (!TextUtils.isEmpty(key)) {
            String userWhere = "name = ?";
            String[] userWhereArgs = new String[] {
                key
            };

            Cursor cursor = query(mSettingsUri, mProjectionSettings, userWhere,
                    userWhereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exist = true;
                }
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Put the string value for key in the set.
     * 
     * @param key key of the value.
     * @param value string value to be inserted.
     */
    public void putString(String key, String value) {
        // An empty key or a null value writes nothing. An empty string is still a valid value.
        if (!TextUtils.isEmpty(key) && value != null) {
            boolean isExist = isExist(key);
            if (!isExist) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", key);
                contentValues.put("value", value);

                insert(mSettingsUri, contentValues);
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", value);

                String userWhere = "name = ?";
                String[] userWhereArgs = new String[] {
                    key
                };

                update(mSettingsUri, contentValues, userWhere, userWhereArgs);
            }
        }
    }

    /**
     * Put a boolean value for key in store.
     * 
     * @param key key of the value.
     * @param value boolean value to be inserted.
     */
    public void putBoolean(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            // getBoolean reads the value back with getInt() > 0, so "1" gives true and "0" gives
            // false.
            String strValue = "0";
            if (value) {
                strValue = "1";
            }
            putString(key, strValue);
        }
    }

    /**
     * Put a int value for key in store.
     * 
     * @param key key of the value.
     * @param value int value to be inserted.
     */
    public void putInt(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            // For example, -5 is stored as "-5", and getInt returns -5.
            String strValue = String.valueOf(value);
            putString(key, strValue);
        }
    }

    /**
     * Return the string for key, or defValue if no such the item exists.
     * 
     * @param key key of the item
     * @param defValue default value to return when no such the item exists.
     * @return the string for key, or defValue if no such the item exists.
     */
    public String getString(String key, String defValue) {
        String value = defValue;
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        String userWhere = "name = ?";
        String[] userWhereArgs = new String[] {
            key
        };

        Cursor cursor = query(mSettingsUri, mProjectionSettings, userWhere, userWhereArgs, null);
        // If several rows share a name, only the first one the cursor returns is used.
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            // A present row always wins over defValue.
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Return a boolean value for key in store, or defValue if no such the item
     * exists.
     * 
     * @param key key of the item.
     * @param defValue default value to return when no such the item exists.
     * @return the boolean value for key or defValue if no such the item exists.
     */
    public boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        String userWhere = "name = ?";
        String[] userWhereArgs = new String[] {
            key
        };

        Cursor cursor = query(mSettingsUri, mProjectionSettings, userWhere, userWhereArgs, null);
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            // The stored text is read as an int. Any positive number means true, and zero or a
            // negative number means false.
            value = cursor.getInt(cursor.getColumnIndex("value")) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Return a int value for key in store, or defValue if no such the item
     * exists.
     * 
     * @param key key of the item.
     * @param defValue default value to return when no such the item exists.
     * @return the int value for key or defValue if no such the item exists.
     */
    public int getInt(String key, int defValue) {
        int value = defValue;
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        String userWhere = "name = ?";
        String[] userWhereArgs = new String[] {
            key
        };

        Cursor cursor = query(mSettingsUri, mProjectionSettings, userWhere, userWhereArgs, null);
        if (null != cursor && 0 < cursor.getCount()) {
            cursor.moveToFirst();
            // No range check is made. The stored number is returned as read, even when defValue
            // differs.
            value = cursor.getInt(cursor.getColumnIndex("value"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return value;
    }
}
