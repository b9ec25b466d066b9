package com.jalrarel.jalrarel.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain settings (XMPP user name, password, registration status) in SharedPreferences.
 * Each getter returns the stored setting; its get(defaultValue) reads the current value.
 */
public class PrefsAppManager {

    private static final String PREFS_NAME = "jalrarel_app_prefs";
    private static final String KEY_XMPP_USERNAME = "xmpp_username";
    private static final String KEY_XMPP_PASSWORD = "xmpp_password";
    private static final String KEY_XMPP_REG_STATUS = "xmpp_reg_status";

    private final SharedPreferences preferences;

    public PrefsAppManager(Context context) {
        // MODE_PRIVATE makes the file readable only by this app. Every StringPreference made here
        // reads this one file, so a value written by setXMPPUsername is seen by the next get.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new handle each time. The value is read when get is called, not when the handle is
     * made.
     */
    public StringPreference getXMPPUsername() {
        return new StringPreference(preferences, KEY_XMPP_USERNAME);
    }

    public StringPreference getXMPPPassword() {
        return new StringPreference(preferences, KEY_XMPP_PASSWORD);
    }

    public StringPreference getXMPPRegStatus() {
        return new StringPreference(preferences, KEY_XMPP_REG_STATUS);
    }

    public void setXMPPUsername(String username) {
        // commit() writes to disk before returning, so the value is stored by the time this
        // returns.
        preferences.edit().putString(KEY_XMPP_USERNAME, username).commit();
    }

    /**
     * One stored string setting.
     */
    public static class StringPreference {
        private final SharedPreferences preferences;
        private final String key;

        StringPreference(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        /**
         * @return the stored value, or defaultValue when none is stored
         */
        public String get(String defaultValue) {
            return preferences.getString(key, defaultValue);
        }
    }
}
