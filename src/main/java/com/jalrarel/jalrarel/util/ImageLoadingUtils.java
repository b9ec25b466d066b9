package com.jalrarel.jalrarel.util;

/**
 * Image loading helper; the app only declares a field of this type and calls nothing on it.
 */
public class ImageLoadingUtils {
}
