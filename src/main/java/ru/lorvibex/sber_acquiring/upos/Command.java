/*
 * Holds one request to the terminal: the operation, its parameters, an urgency flag and a future
 * that a caller waits on until complete or completeExceptionally settles it with the response
 * bytes or an error. It can also carry a transaction session result attached after the run.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.util.concurrent.CompletableFuture;

public class Command {

    private final UposOperation operation;
    private final Parameters parameters;
    private final CompletableFuture<byte[]> future;
    private final boolean isUrgent;
    /**
     * Volatile so a result set on one thread is seen by a reader on another thread without further
     * locking.
     */
    private volatile TransactionSessionResult sessionResult;

    public Command(UposOperation operation, Parameters parameters, boolean isUrgent) {
        this.operation = operation;
        this.parameters = parameters;
        this.future = new CompletableFuture<>();
        this.isUrgent = isUrgent;
    }

    public UposOperation getOperation() {
        return operation;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public CompletableFuture<byte[]> getFuture() {
        return future;
    }

    public boolean isUrgent() {
        return isUrgent;
    }

    public TransactionSessionResult getSessionResult() {
        return sessionResult;
    }

    public void setSessionResult(TransactionSessionResult sessionResult) {
        this.sessionResult = sessionResult;
    }

    public void complete(byte[] response) {
        future.complete(response);
    }

    public void completeExceptionally(Exception ex) {
        future.completeExceptionally(ex);
    }
}
