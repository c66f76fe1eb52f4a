package com.aldalin.ctg.util;

import cn.hutool.crypto.digest.DigestUtil;

/**
 * MD5 摘要工具
 */
public class Md5Utils {

    /**
     * MD5 digest of the text encoded in charset, as lower-case hex.
     */
    public static String encryptWithMD5(String text, String charset) {
        return DigestUtil.md5Hex(text, charset);
    }
}
