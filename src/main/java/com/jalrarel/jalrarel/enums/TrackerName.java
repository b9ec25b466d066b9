/*
 * Names three tracker kinds: app, global and e-commerce.
 */
package com.jalrarel.jalrarel.enums;

public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
}
