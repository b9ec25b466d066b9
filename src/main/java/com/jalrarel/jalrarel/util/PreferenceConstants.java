package com.jalrarel.jalrarel.util;

/**
 * Fixed preference values shared by the account classes.
 */
public class PreferenceConstants {

    /**
     * Registration status that AccountInfo reports; false until the app stores a registration.
     */
    public static final boolean REGISTRATION_STATUS = false;
}
