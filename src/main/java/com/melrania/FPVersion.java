/*
 * Holds the SDK version as a single string constant.
 */
package com.melrania;

public class FPVersion {
    public static final String FINGERPRINT_SDK2_VERSION = "82";
}
