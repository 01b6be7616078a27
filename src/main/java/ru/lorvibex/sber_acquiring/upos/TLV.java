/*
 * Holds one tag-length-value element and converts between such elements and bytes.
 * parseBinaryBuffer walks a byte buffer one element at a time, sizing each tag and length field
 * from its first bytes, and builds a TLV for each element. getFullTLV writes one element back out
 * as tag bytes, length bytes and value. Tags and lengths are written big-endian in the fewest
 * bytes that hold them, and a length over 0x7F gets a prefix byte of 0x80 or'ed with the count of
 * length bytes that follow.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TLV {
    private static final String TAG = "TLV";

    private Tag tag;
    private int length;
    private byte[] value;

    public TLV(Tag tag, int length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public Tag getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Uses the fewest big-endian bytes that hold the tag number, so 0x5F20 becomes 5F 20 and 0x9A
     * stays the single byte 9A.
     */
    private byte[] getTagBytes() {
        int tagSize = 1;
        if (tag.getTag() > 0xFFFFFF) {
            tagSize = 4;
        } else if (tag.getTag() > 0xFFFF) {
            tagSize = 3;
        } else if (tag.getTag() > 0xFF) {
            tagSize = 2;
        }

        byte[] ret = new byte[tagSize];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) ((tag.getTag() >> (8 * (tagSize - i - 1))) & 0xFF);
        }
        return ret;
    }

    /**
     * Lengths 0..0x7F are written as the byte itself. Larger lengths get a first byte of 0x80
     * or'ed with the count of big-endian bytes that follow: 300 (0x12C) takes lenSize 3 and gives
     * 82 01 2C, and 0x80 gives 81 80.
     */
    private byte[] getLengthBytes() {
        int lenSize = 1;
        if (length > 0xFFFF) {
            lenSize = 4;
        } else if (length > 0xFF) {
            lenSize = 3;
        } else if (length > 0x7F) {
            lenSize = 2;
        }

        byte[] ret = new byte[lenSize];
        if (lenSize == 1) {
            ret[0] = (byte) length;
        } else if (lenSize == 2 || lenSize == 3 || lenSize == 4) {
            ret[0] = (byte) ((lenSize - 1) | 0x80);
            for (int i = 0; i < lenSize - 1; i++) {
                ret[i + 1] = (byte) ((length >> (8 * (lenSize - i - 2))) & 0xFF);
            }
        }
        return ret;
    }

    /**
     * Counts tag bytes from the frame's first bytes. If the low five bits are all set, a second
     * byte follows. If bit 8 is set in the second byte, a third follows, and if it is also set in
     * the third byte, a fourth. So 5F 20 gives 2 and 9F 81 05 gives 3. It reads frame[1] and
     * frame[2], so the frame needs at least three bytes.
     */
    private static int parseTagId(byte[] frame) {
        int parsed = 1;
        if ((frame[0] & 0x1F) == 0x1F) { // b5-b1
            parsed = 2;
            if ((frame[1] & 0x80) == 0x80) { // b8
                parsed = (frame[2] & 0x80) == 0x80 ? 4 : 3; // b8
            }
        }
        return parsed;
    }

    /**
     * Returns 1 for a short-form length byte. When bit 8 is set, the low four bits add the count
     * of extra length bytes, so 82 gives 3 bytes in total.
     */
    private static int parseTagLen(byte[] frame) {
        int parsed = 1;
        int fb;
        if ((fb = (frame[0] & 0x80) == 0x80 ? (frame[0] & 0x0F) : -1) != -1) { // b1-4
            parsed += fb;
        }
        return parsed;
    }

    private static int getTagIdFromData(byte[] data, int offset, int idSize) {
        int id = 0;
        for (int i = 0; i < idSize; i++) {
            // Для big-endian: старший байт первый
            id = (id << 8) | (data[offset + i] & 0xFF);
        }
        return id;
    }

    /**
     * In long form the prefix byte at offset is skipped and only the following lenSize-1 bytes are
     * combined, so 82 01 2C gives 300.
     */
    private static int getTagLenFromData(byte[] data, int offset, int lenSize) {
        if (lenSize == 1) {
            return data[offset] & 0xFF;
        }

        int len = 0;
        // Для длины в TLV обычно big-endian
        for (int i = 1; i < lenSize; i++) {
            len = (len << 8) | (data[offset + i] & 0xFF);
        }
        return len;
    }

    /**
     * Either parses the whole buffer or throws, so no partial list is returned. Each pass reads
     * one tag, one length and one value and moves offset past all three, and an empty buffer
     * yields an empty list.
     */
    public static ArrayList<TLV> parseBinaryBuffer(byte[] buffer) throws Exception {
        ArrayList<TLV> tlvs = new ArrayList<>();
        int offset = 0;

        while (offset < buffer.length) {
            // Берем достаточно байтов для парсинга тега
            byte[] tagBuf = new byte[4];
            // The copy is zero-padded to four bytes, so parseTagId can safely read three bytes
            // even at the tail of the buffer.
            System.arraycopy(buffer, offset, tagBuf, 0, Math.min(4, buffer.length - offset));

            int tagIdLen = parseTagId(tagBuf);
            offset += tagIdLen;

            if (offset > buffer.length) {
                throw new Exception("Tag length exceeds buffer at position " + (offset - tagIdLen));
            }

            int id = getTagIdFromData(buffer, offset - tagIdLen, tagIdLen);

            // Теперь читаем длину
            if (offset >= buffer.length) {
                throw new Exception("Unexpected end of buffer after tag");
            }

            byte[] lenBuf = new byte[4];
            System.arraycopy(buffer, offset, lenBuf, 0, Math.min(4, buffer.length - offset));

            int tagLenLen = parseTagLen(lenBuf);
            offset += tagLenLen;

            if (offset > buffer.length) {
                throw new Exception("Length field length exceeds buffer at position " + (offset - tagLenLen));
            }

            int len = getTagLenFromData(buffer, offset - tagLenLen, tagLenLen);

            // Проверяем, помещается ли значение в буфер
            if (offset + len > buffer.length) {
                throw new Exception("Value length " + len + " exceeds buffer at position " + offset);
            }

            byte[] value = new byte[len];
            System.arraycopy(buffer, offset, value, 0, len);
            offset += len;

            TLV tlvEntry = new TLV(Tag.getTag(id), len, value);
            tlvs.add(tlvEntry);

            Log.d(TAG, String.format("Tag 0x%02X (%s) length=%d", id, tlvEntry.getTag().getName(), len));
        }

        return tlvs;
    }

    /**
     * Writes tag, then length, then value. The length bytes come from the length field, not from
     * value.length, so the two must agree for the output to parse back.
     */
    public byte[] getFullTLV() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(getTagBytes());
        baos.write(getLengthBytes());
        baos.write(value);
        return baos.toByteArray();
    }
}
