/*
 * Lists the possible origins of a tag value: card, terminal, issuer or unknown.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum TagSource {
    Icc,
    Terminal,
    Issuer,
    Unknown
}
