package ru.lorvibex.sber_acquiring;

/**
 * Placeholder resource class.
 */
public final class R {
    /**
     * Private constructor to prevent instantiation of this resource class.
     */
    private R() {
    }
}
