package com.nornenix.ebook.app.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Detects the text encoding of chapter pages and files: a UTF-8 or UTF-16 byte-order mark, else
 * UTF-8 when the bytes are valid UTF-8 (plain ASCII included), else GBK.
 */
public class CharsetDetector {

    private static final int SAMPLE_SIZE = 16 * 1024;

    public static String detect(byte[] data) {
        return detect(data, data.length);
    }

    public static String detectFile(String path) throws IOException {
        byte[] data = new byte[SAMPLE_SIZE];
        int len = 0;
        InputStream in = new FileInputStream(path);
        try {
            int read;
            while (len < data.length && (read = in.read(data, len, data.length - len)) != -1) {
                len += read;
            }
        } finally {
            in.close();
        }
        return detect(data, len);
    }

    private static String detect(byte[] data, int len) {
        if (len >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (len >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (len >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        return isUtf8(data, len) ? "UTF-8" : "GBK";
    }

    /**
     * A multi-byte sequence cut off by the end of a sample still counts as valid.
     */
    private static boolean isUtf8(byte[] data, int len) {
        int i = 0;
        while (i < len) {
            int c = data[i] & 0xFF;
            int follow;
            if (c < 0x80) {
                follow = 0;
            } else if (c >= 0xC2 && c <= 0xDF) {
                follow = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                follow = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                follow = 3;
            } else {
                return false;
            }
            for (int k = 1; k <= follow && i + k < len; k++) {
                if ((data[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
