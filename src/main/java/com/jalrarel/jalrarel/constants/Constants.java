package com.jalrarel.jalrarel.constants;

/**
 * Shared constants for the screens that implement this interface. The screens read none of their
 * own values from it so far, so it declares none.
 */
public interface Constants {
}
