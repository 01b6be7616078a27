/*
 * Two command flags, each with a long value that callers read through getFlagValue.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum UposCommandFlags {
    TlvResponse(0x00040005L),
    RemoteUi(0x80000000L)
    ;

    private final long flagValue;

    UposCommandFlags(long flagValue) {
        this.flagValue = flagValue;
    }

    public long getFlagValue() {
        return this.flagValue;
    }
}
