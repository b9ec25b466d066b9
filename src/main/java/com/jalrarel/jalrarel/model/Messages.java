/*
 * Empty class with no fields or methods of its own.
 */
package com.jalrarel.jalrarel.model;

public class Messages {
}
