/*
 * Helpers for the message format. zip and unzip convert a string to and from Base64 text holding a
 * one-entry ZIP archive, and unzip reverses zip by reading only the first entry. toCamelCase
 * rewrites the keys of a parsed JSON tree into camel case. main decodes a built-in sample and
 * prints it.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class IcbcTools {
    //压缩字符串zip
    public static String zip(String str) throws IOException {
        // Uses the platform default charset, the same one IOUtils.toString falls back to in unzip,
        // so a round trip on one JVM returns the input. The single entry is named "~", but unzip
        // reads whichever entry comes first and does not check the name. The stream is closed
        // before toByteArray so that the archive is complete when it is encoded.
        byte[] src = str.getBytes();
        // 定义字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // zip压缩输出流
        ZipOutputStream zos = new ZipOutputStream(baos);

        // 创建ZipEntry对象
        zos.putNextEntry(new ZipEntry("~"));
        // 写入src
        zos.write(src);
        // 关闭流
        zos.close();
        // 返回base64字符串
        return Base64.getEncoder().encodeToString(baos.toByteArray());   //base64
    }

    //解压字符串unzip
    public static String unzip(String src) throws IOException {
        // Standard Base64, matching the encoder used in zip.
        ByteArrayInputStream bais =new  ByteArrayInputStream(Base64.getDecoder().decode(src));
        // zip压缩输入流
        ZipInputStream zis = new ZipInputStream(bais);
        // 获取ZipEntry对象
        ZipEntry zipEntry = zis.getNextEntry();
        // Input whose decoded bytes hold no ZIP entry ends here with an IOException that carries
        // no message.
        if (null == zipEntry) {
            // 没有ZipEntry对象，解压失败，抛出异常
            throw new IOException();
        }
        // Reads up to the end of the first entry, because ZipInputStream reports end of stream at
        // each entry boundary; any later entries are ignored.
        String rs = IOUtils.toString(zis);
        zis.close();
        // 返回解压后的字符串
        return rs;
    }

    //Xml格式化后java小驼峰
    public static JSONObject toCamelCase(JSONObject json, boolean upper) {
        // Numbers and booleans become strings, and nested objects and arrays are rewritten the
        // same way; array items that are not objects are kept as they are. Values of any other type
        // are dropped. putOnce refuses a key already present, so two keys that convert to the same
        // name throw.
        JSONObject real = new JSONObject();
        for (String it : json.keySet()) {
            Object objR = json.get(it);
            // Example: trans_code becomes transCode, then TransCode when upper is true.
            String key = StrUtil.toCamelCase(it);
            key = upper ? StrUtil.upperFirst(key) : StrUtil.lowerFirst(key);
            if (objR instanceof String) {
                real.putOnce(key, objR);
            }
            if (objR instanceof Long) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof Integer) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof BigDecimal || objR instanceof Double) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof Boolean) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof JSONObject) {
                // Recurses with the same upper flag, so nested keys get the same first-letter case
                // as the outer ones.
                real.putOnce(key, toCamelCase((JSONObject) objR, upper));
            }
            if (objR instanceof JSONArray) {
                JSONArray jsonA = new JSONArray();
                for (Object objA : ((JSONArray) objR)) {
                    jsonA.add(objA instanceof JSONObject ? toCamelCase((JSONObject) objA, upper) : objA);
                }
                real.putOnce(key, jsonA);
            }
        }
        return real;
    }

    /**
     * Runs unzip on a fixed sample and prints the result to standard output.
     */
    public static void main(String[] args) throws IOException {
        String str = "UEsDBBQACAgIAEBt+VIAAAAAAAAAAAAAAAABAAAAfs1UTW/TMBj+Lzn3YLtN2nLlzhmEkOUmbrHWOJ2dIBW0C0wIqiIKDNAOU4W09cBtjMIBiV8zd+2/4HWSJimMCQZDRDlEj98PP+/zPrn9wBmwIee0w+QWlZFzzamjlttqIHhw3anlx76ULORwupqeLD5MAFe8z2IeUMW7WZ6NTdQg0jbMfD5aznctFOlY+0oMYkADJrqsF8nefVFUzhpnxQGMlKD3osS/yxWNh4Nz0DJWcZ30bd1mXk1R5vtRIi2GCDBoIQ+14QPDZ8Oy0UkYMjWkXGYlNBTzRTyk3T7rAYQB24bzSAW2leVFyiFA4LqzCDuJ0rygvnHDHPMTpbj0bc71G7cAEDCtmPpRYAmgrO6aJSnnt44AJJ2OTYpFypogglGTuJi4Xt3S7iRaVOKzDqHu5YKkQynEW8z2zPOT5cFb82JuZg/Ny/enX/bOno6Xo4PV/jMzfmMezU+/zhbTY1tK6lhVyi2eTMxoamcWMxXTANTPZ5jN9Cf6lop4BBPiWV1ws2FXDFsCLMyOMWojVHNCJlnP3pmpoBhkIgVNiYogpxlVBcsbKc6K2UKTVKZ8N9OxQXe71cir7DWX5TpZ3QXVfPvCHLWRs3ndAuZqQGEV/K2CQrXw5gIlYZmjuRKsXyYVEhQ7s1P7Xcea1yN4L+nYEv1rZvWu0qzlOvxnZm2gf2rW1atPy3djc7h7NnlsDo+XH48IcdGF5v1O6nN926q7Lmo33apvr9SzdeSm/kPYc37Vsz/m/Lln8eU9exMh+FPv3PkGUEsHCGI2IhtFAgAAawcAAFBLAQIUABQACAgIAEBt+VJiNiIbRQIAAGsHAAABAAAAAAAAAAAAAAAAAAAAAAB+UEsFBgAAAAABAAEALwAAAHQCAAAAAA==";
        System.out.println(unzip(str));

    }
}
