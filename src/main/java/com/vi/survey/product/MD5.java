/*
 * Signs a parameter map with an MD5 digest and turns a map into JSON text.
 */
package com.vi.survey.product;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class MD5 {

    /** Adds "sign": the lower-case hex MD5 of the other entries as key=value, joined by & in key order. */
    public static void map2sign(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in String order without touching the caller's map, so {b=2,
        // a=1} signs "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        map.put("sign", md5(sb.toString()));
    }

    public static String map2jsonstr(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns the signed byte into 0..255, and %02x pads it to two digits. So
                // -1 gives "ff" and 5 gives "05", for 32 hex characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
