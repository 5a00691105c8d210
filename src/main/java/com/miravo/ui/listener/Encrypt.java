/*
 * Hashes a login password by passing it to MD5Util.digest with the algorithm SHA-256.
 */
package com.miravo.ui.listener;

import com.miravo.util.MD5Util;

/**
 * 登录密码加密：SHA-256，小写十六进制
 */
public class Encrypt {

    public static String cryptoEncrypt(String plain) {
        return MD5Util.digest("SHA-256", plain);
    }
}
