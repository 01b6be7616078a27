/*
 * Maps device kinds to their single-byte codes. getDeviceCode searches the constants in order and
 * throws a checked Exception for any byte that matches none.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum DeviceCode {
    NotUsed((byte) 0x00),
    Printer((byte) 0x03),
    Lan((byte) 0x19),
    Beeper((byte) 0x20),
    PingInfo((byte) 0x27),
    RebootNotification((byte) 0x29),
    WaitTimer((byte) 0x2D);

    private final byte code;

    DeviceCode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static DeviceCode getDeviceCode(byte code) throws Exception {
        for (DeviceCode value : DeviceCode.values()) {
            if (code == value.getCode()) {
                return value;
            }
        }
        // %c formats the unmatched byte as a character in the message, not as a number.
        throw new Exception(String.format("Unallowable device code: %c", code));
    }
}
