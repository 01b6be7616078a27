/*
 * Decides whether a terminal response reports an operation canceled on the device. It looks for
 * the completion tag 0xA5 first: a code of 0 means not canceled and 0xD007 means canceled. With
 * any other code, or none found, it scans the raw bytes for the pair D0 07 outside the values of
 * the amount tags 0x5F34 and 0x5F35. That way an amount whose bytes happen to be D0 07 is not
 * taken for the cancel code.
 */
package ru.lorvibex.sber_acquiring.upos;

/**
 * Распознавание отмены операции на самом устройстве.
 */
public final class TerminalCancelDetector {

    public static final int CANCEL_CODE = 0xD007;
    private static final int TAG_AMOUNT = 0x5F34;
    private static final int TAG_CASHBACK_AMOUNT = 0x5F35;
    private static final int TAG_COMPLETION = 0xA5;

    private TerminalCancelDetector() {
    }

    /**
     * A null response, or one shorter than two bytes, is never treated as canceled.
     */
    public static boolean isCanceledOnTerminal(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        }
        Integer completionCode = extractCompletionCode(data);
        if (completionCode != null && completionCode == 0) {
            return false;
        }
        if (completionCode != null && completionCode == CANCEL_CODE) {
            return true;
        }
        return containsCancelCodeOutsideAmountTags(data);
    }

    /**
     * Starts searching just after the FF FE or FF FF marker when one exists, and from byte 0
     * otherwise. It decodes the first plausible 0xA5 value by trying ASCII digits first (30 30
     * gives 0), then one byte, then two bytes, then four bytes little-endian.
     */
    static Integer extractCompletionCode(byte[] data) {
        int payloadOffset = findTlvPayloadOffset(data);
        byte[] value = findSingleByteTagValue(data, payloadOffset < 0 ? 0 : payloadOffset,
                data.length, TAG_COMPLETION);
        if (value == null || value.length == 0) {
            return null;
        }

        Integer ascii = parseAsciiNumeric(value);
        if (ascii != null) {
            return ascii;
        }
        if (value.length == 1) {
            return value[0] & 0xFF;
        }
        if (value.length == 2) {
            int little = ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
            int big = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
            // Either byte order of D0 07 counts as the cancel code, so 07 D0 and D0 07 both give
            // 0xD007. Otherwise the little-endian reading is returned, so 01 00 gives 1.
            return (little == CANCEL_CODE || big == CANCEL_CODE) ? CANCEL_CODE : little;
        }
        if (value.length == 4) {
            ascii = parseAsciiNumeric(value);
            if (ascii != null) {
                return ascii;
            }
            return ((value[3] & 0xFF) << 24)
                    | ((value[2] & 0xFF) << 16)
                    | ((value[1] & 0xFF) << 8)
                    | (value[0] & 0xFF);
        }
        return null;
    }

    static boolean containsCancelCodeOutsideAmountTags(byte[] data) {
        boolean[] excluded = maskAmountTagValues(data);
        // Checks every adjacent D0 07 pair in the raw data, tags and lengths included. A pair is
        // skipped if either of its bytes lies inside an amount value.
        for (int i = 0; i < data.length - 1; i++) {
            if (excluded[i] || excluded[i + 1]) {
                continue;
            }
            if ((data[i] & 0xFF) == ((CANCEL_CODE >> 8) & 0xFF)
                    && (data[i + 1] & 0xFF) == (CANCEL_CODE & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    private static boolean[] maskAmountTagValues(byte[] data) {
        boolean[] excluded = new boolean[data.length];
        maskTwoByteTagValues(data, TAG_AMOUNT, excluded);
        maskTwoByteTagValues(data, TAG_CASHBACK_AMOUNT, excluded);
        return excluded;
    }

    /**
     * Looks for the two tag bytes at every position instead of walking the TLV structure, and
     * treats the next byte as a one-byte length. Matches with zero length, or with a value running
     * past the end, are ignored. For example, 5F 34 02 D0 07 masks its last two bytes.
     */
    private static void maskTwoByteTagValues(byte[] data, int tag, boolean[] excluded) {
        int hi = (tag >> 8) & 0xFF;
        int lo = tag & 0xFF;
        for (int i = 0; i < data.length - 2; i++) {
            if ((data[i] & 0xFF) != hi || (data[i + 1] & 0xFF) != lo) {
                continue;
            }
            int valueLength = data[i + 2] & 0xFF;
            int valueStart = i + 3;
            int valueEnd = valueStart + valueLength;
            if (valueLength <= 0 || valueEnd > data.length) {
                continue;
            }
            for (int j = valueStart; j < valueEnd; j++) {
                excluded[j] = true;
            }
        }
    }

    /**
     * Returns the value at the first place in [start, end) where the tag byte is followed by a
     * length whose value fits before end. For 0xA5 only lengths 1, 2 or 4 are accepted, and a
     * rejected position is skipped so later ones are still tried.
     */
    private static byte[] findSingleByteTagValue(byte[] data, int start, int end, int tag) {
        if (data == null || start < 0 || start >= end) {
            return null;
        }
        for (int i = start; i < end - 1; i++) {
            if ((data[i] & 0xFF) != tag) {
                continue;
            }
            int valueLength = data[i + 1] & 0xFF;
            if (valueLength <= 0 || i + 2 + valueLength > end) {
                continue;
            }
            if (tag == TAG_COMPLETION && valueLength != 1 && valueLength != 2
                    && valueLength != 4) {
                continue;
            }
            byte[] value = new byte[valueLength];
            System.arraycopy(data, i + 2, value, 0, valueLength);
            if (tag == TAG_COMPLETION && !looksLikeCompletionValue(value)) {
                continue;
            }
            return value;
        }
        return null;
    }

    private static boolean looksLikeCompletionValue(byte[] value) {
        if (parseAsciiNumeric(value) != null) {
            return true;
        }
        return value.length == 1 || value.length == 2 || value.length == 4;
    }

    /**
     * Zero bytes are ignored and any other non-digit rejects the value. At most five digits are
     * accepted, which always fits an int, so 31 32 00 00 gives 12 while 31 41 gives null.
     */
    private static Integer parseAsciiNumeric(byte[] value) {
        if (value == null || value.length == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder(value.length);
        for (byte b : value) {
            int c = b & 0xFF;
            if (c == 0) {
                continue;
            }
            if (c < '0' || c > '9') {
                return null;
            }
            text.append((char) c);
        }
        if (text.length() == 0 || text.length() > 5) {
            return null;
        }
        try {
            return Integer.parseInt(text.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Returns the index just past the first FF FE or FF FF pair. It returns -1 if there is no such
     * pair or the buffer has fewer than four bytes.
     */
    private static int findTlvPayloadOffset(byte[] buffer) {
        if (buffer == null || buffer.length < 4) {
            return -1;
        }
        if ((buffer[0] & 0xFF) == 0xFF && (buffer[1] & 0xFE) == 0xFE) {
            return 2;
        }
        for (int i = 0; i + 1 < buffer.length; i++) {
            if ((buffer[i] & 0xFF) == 0xFF && (buffer[i + 1] & 0xFE) == 0xFE) {
                return i + 2;
            }
        }
        return -1;
    }
}
