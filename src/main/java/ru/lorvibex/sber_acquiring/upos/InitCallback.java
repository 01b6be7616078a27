/*
 * Single-method callback that reports an initialization outcome as a success flag and a message
 * string.
 */
package ru.lorvibex.sber_acquiring.upos;

public interface InitCallback {
    void onResult(boolean success, String message);
}
