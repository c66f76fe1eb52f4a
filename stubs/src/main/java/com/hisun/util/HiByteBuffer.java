package com.hisun.util;

import java.io.ByteArrayOutputStream;

/** Stand-in for the platform's byte buffer; text goes in and out in the default charset. */
public class HiByteBuffer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public HiByteBuffer() {
    }

    public HiByteBuffer(byte[] data) {
        bytes.writeBytes(data);
    }

    public HiByteBuffer append(String text) {
        bytes.writeBytes(text.getBytes());
        return this;
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return bytes.toString();
    }
}
