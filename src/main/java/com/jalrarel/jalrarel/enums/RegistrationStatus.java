/*
 * Declares an enum with no constants, so it has no instances.
 */
package com.jalrarel.jalrarel.enums;

public enum RegistrationStatus {
    ;
}
