/*
 * Maps named control and punctuation characters to their single-byte ASCII codes, each readable
 * through getValue when building or matching frames.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum AsciiCharacters {
    stx((byte) 0x02),
    etx((byte) 0x03),
    eot((byte) 0x04),
    ack((byte) 0x06),
    bel((byte) 0x07),
    nak((byte) 0x15),
    sharp((byte) 0x23),
    excl((byte) 0x21);

    private final byte value;

    AsciiCharacters(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
