/*
 * Treats null and "" alike as empty; a string of spaces is not empty.
 */
package com.garrotra.coatcheck.common;

public class Validators {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
