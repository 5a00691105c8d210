/*
 * Computes lowercase hex digests of UTF-8 text, and holds one process-wide string, md5json, that
 * callers set and read through static accessors.
 */
package com.miravo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5，并保存本次提交的防重复提交标识
 */
public class MD5Util {

    private static String md5json = "";

    public static String calc(String text) {
        return digest("MD5", text);
    }

    /**
     * 摘要，小写十六进制
     */
    public static String digest(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps negative bytes into 00 to ff, so each byte always gives
                // exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getMd5json() {
        return md5json;
    }

    public static void setMd5json(String md5) {
        // Null is stored as an empty string, so getMd5json never returns null.
        md5json = md5 == null ? "" : md5;
    }
}
