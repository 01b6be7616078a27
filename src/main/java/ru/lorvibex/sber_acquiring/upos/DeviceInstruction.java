/*
 * Maps device operations to their single-byte codes. getInstruction searches the constants
 * linearly and throws a checked Exception when no constant carries the given byte.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum DeviceInstruction {
    Open((byte)0x01),
    Read((byte)0x02),
    Write((byte)0x03),
    Close((byte)0x04);

    private final byte code;

    DeviceInstruction(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static DeviceInstruction getInstruction(byte code) throws Exception {
        for (DeviceInstruction value : DeviceInstruction.values()) {
            if (code == value.getCode()) {
                return value;
            }
        }
        throw new Exception(String.format("Unallowable instruction: %c", code));
    }
}
