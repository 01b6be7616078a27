package ru.lorvibex.sber_acquiring.upos;

/**
 * Has no members and cannot be subclassed, so it adds no behaviour.
 */
public final class UposPingInfo$$ExternalSyntheticBackport0 {
}
