/*
 * Helpers shared by the message code: hex text for logs, hex parsing, and conversions between
 * numbers and fixed-size byte arrays. Only the low 32 bits of a long and the 16 bits of a short
 * are written, and the readers return values from 0 to 4294967295.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UposUtils {
    private static final String logDateTimeFormat = "[HH:mm:ss,SSS]";

    /**
     * Printable HEX Binary
     * @param data the data
     */
    public static String printHexBinary(byte[] data) {
        // Two uppercase digits per byte: {0x0A, (byte) 0xFF} gives "0AFF".
        StringBuilder r = new StringBuilder();
        for (byte b : data) {
            r.append(String.format("%02X", b & 255));
        }
        return r.toString();
    }

    /**
     * Parses a HEX Binary-data.
     */
    public static byte[] parseHexBinary(String s) {
        // Accepts either letter case, so "0aff" yields {0x0A, (byte) 0xFF}. Null, an odd length or
        // a non-hex character throws IllegalArgumentException.
        if (s == null || s.length() % 2 != 0) {
            throw new IllegalArgumentException("Invalid hex string");
        }

        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            int high = Character.digit(s.charAt(i), 16);
            int low = Character.digit(s.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("Invalid hex character");
            }
            out[i / 2] = (byte) ((high << 4) + low);
        }
        return out;
    }

    public static String getDataHex(String tag, byte[] data) {
        return tag + ": " + printHexBinary(data);
    }

    public static String getData(String tag, byte[] data) {
        // Decodes with the platform default charset.
        return tag + ": " + new String(data);
    }

    public static String getTimeDataHex(String tag, byte[] data) {
        // SimpleDateFormat keeps internal state while formatting, so a new instance per call
        // avoids sharing one between threads.
        final SimpleDateFormat sdf = new SimpleDateFormat(logDateTimeFormat, Locale.US);

        return sdf.format(new Date()) + " " + getDataHex(tag, data);
    }

    public static byte[] convertLongMsb(long value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int lastPos = 4;
        for (int i = 0; i < lastPos; i++) {
            baos.write((int) (value >> (i * 8) & 0xFF));
        }
        return baos.toByteArray();
    }

    public static long convertMsbLong(byte[] data) {
        long value = 0;

        for (int i = 0; i < 4; i++) {
            value += (long) (data[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    public static byte[] convertLongLsb(long value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 0x12345678 gives 78 56 34 12, and bits above the low 32 are dropped.
        baos.write((int) (value & 0xFF));           // LSB
        baos.write((int) (value >> 8 & 0xFF));
        baos.write((int) (value >> 16 & 0xFF));
        baos.write((int) (value >> 24 & 0xFF));     // MSB
        return baos.toByteArray();
    }

    public static byte[] convertShortLsb(short value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // (short) -2 gives FE FF.
        baos.write(value & 0xFF);           // LSB
        baos.write(value >> 8 & 0xFF);
        return baos.toByteArray();
    }

    public static long convertLsbLong(byte[] data) {
        long value = 0;
        // Fewer than four bytes yield 0. The last byte is masked as a long, so {FF, FF, FF, FF}
        // gives 4294967295 rather than -1.
        if (data.length < 4) return value;

        value = ((data[0] & 0xFF) |
                ((data[1] & 0xFF) << 8) |
                ((data[2] & 0xFF) << 16) |
                ((data[3] & 0xFFL) << 24));
        return value;
    }
}
