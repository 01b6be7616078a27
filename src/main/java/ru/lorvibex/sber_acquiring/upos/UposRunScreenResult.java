/*
 * Result codes for a run-screen reply; each yields its exit code as four bytes through
 * UposUtils.convertLongMsb.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum UposRunScreenResult {
    Continue (0x2009);

    private final long exitCode;
    private UposRunScreenResult(long exitCode) {
        this.exitCode = exitCode;
    }

    public byte[] getResultMsb() {
        return UposUtils.convertLongMsb(exitCode);
    }

}
