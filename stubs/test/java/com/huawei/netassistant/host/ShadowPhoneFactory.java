/*
 * Stand-in for the device's default phone, which the host does not make
 * (PhoneFactory.getDefaultPhone() throws IllegalStateException there). Its phone keeps the
 * data-roaming switch in the secure setting "data_roaming" that
 * MobileDataApiUtil.getDataRoamingEnabled reads. Registered by the tests that need it.
 */
package com.huawei.netassistant.host;

import android.provider.Settings;

import com.android.internal.telephony.GsmCdmaPhone;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

@Implements(value = PhoneFactory.class, isInAndroidSdk = false)
public class ShadowPhoneFactory {

    private static Phone sPhone;

    /**
     * The one stand-in phone of this process.
     */
    @Implementation
    protected static Phone getDefaultPhone() {
        if (sPhone == null) {
            try {
                // The platform phone needs a radio to be built; the stand-in skips its
                // constructor and overrides the one member the app calls.
                Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                // allocateInstance runs no constructor or field initialiser, so every field
                // RoamingPhone inherits stays null, 0 or false, and other phone members work on
                // that empty state.
                sPhone = (Phone) ((sun.misc.Unsafe) field.get(null))
                        .allocateInstance(RoamingPhone.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sPhone;
    }

    /**
     * A phone whose only working part is the data-roaming switch.
     */
    public static class RoamingPhone extends GsmCdmaPhone {
        private RoamingPhone() {
            super(null, null, null, 0, 0, null, null);
        }

        @Override
        public void setDataRoamingEnabled(boolean enabled) {
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    "data_roaming", enabled ? 1 : 0);
        }
    }
}
