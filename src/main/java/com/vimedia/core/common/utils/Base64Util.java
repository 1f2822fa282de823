/*
 * Encodes text as Base64 with Android's codec; decoding the result as UTF-8 gives the input back.
 */
package com.vimedia.core.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {

    /** UTF-8, without line breaks: the result goes into URLs and JSON strings. */
    public static String encode(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
