/*
 * Expands one requested operation into an ordered list of commands that a caller drains step by
 * step with getNextCommand. While the steps run it keeps the main step's response and any failure
 * of a later step. When done, completeComposite or completeCompositeExceptionally settles both the
 * composite future and the inherited one.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A compound command consisting of a main command and, for purchases, auxiliary commands
 * executed after it.
 */
public class CompositeCommand extends Command {
    /**
     * Commands in run order. For operations outside the listed groups it holds this object itself,
     * so completing that step also completes the inherited future.
     */
    private final List<Command> sequence = new ArrayList<>();
    /**
     * Cursor into sequence. Only getNextCommand advances it and it is never reset, so the sequence
     * can be walked once.
     */
    private int currentIndex = 0;
    private final CompletableFuture<byte[]> compositeFuture = 
        new CompletableFuture<>();
    private byte[] mainResponse;
    /**
     * An empty string means no failure was recorded, which is what hasPostProcessingFailure tests.
     */
    private String postProcessingError = "";
    private String postProcessingFailedStep = "";

    public CompositeCommand(UposOperation operation, Parameters parameters) {
        super(operation, parameters, false);
        
        // Build the execution sequence according to the operation type
        if (operation == UposOperation.Purchase || operation == UposOperation.PurchaseWithCashback) {
            // Purchase / Purchase with cashback: Purchase -> Suspend -> Commit
            sequence.add(new Command(operation, parameters, false));
            
            // Each auxiliary step gets a Parameters built from the originals with its operation
            // set to the step's own operation, Suspend here and Commit below.
            Parameters suspendParams = new Parameters(parameters);
            suspendParams.setOperation(UposOperation.Suspend);
            sequence.add(new Command(UposOperation.Suspend, suspendParams, false));
            
            Parameters commitParams = new Parameters(parameters);
            commitParams.setOperation(UposOperation.Commit);
            sequence.add(new Command(UposOperation.Commit, commitParams, false));
        } else if (operation == UposOperation.Refund
                || operation == UposOperation.CancelPurchase
                || operation == UposOperation.Settlement
                || operation == UposOperation.Reversal) {
            // Refund, cancel, settlement and reversal run as a single separate command
            sequence.add(new Command(operation, parameters, false));
        } else {
            // For other operations, just use the main command
            sequence.add(this);
        }
    }

    /**
     * Returns the current step and advances the cursor, or null once every step has been handed
     * out. Example: for a purchase, successive calls return Purchase, Suspend, Commit, then null.
     */
    public Command getNextCommand() {
        if (currentIndex < sequence.size()) {
            return sequence.get(currentIndex++);
        }
        return null;
    }

    public boolean hasMoreCommands() {
        return currentIndex < sequence.size();
    }

    public CompletableFuture<byte[]> getCompositeFuture() {
        return compositeFuture;
    }

    public void setMainResponse(byte[] response) {
        this.mainResponse = response;
    }

    public byte[] getMainResponse() {
        return mainResponse;
    }

    /**
     * A null operation or message is stored as an empty string, so a null message leaves
     * hasPostProcessingFailure false.
     */
    public void markPostProcessingFailure(UposOperation operation, String errorMessage) {
        postProcessingFailedStep = operation != null ? operation.name() : "";
        postProcessingError = errorMessage != null ? errorMessage : "";
    }

    public boolean hasPostProcessingFailure() {
        return postProcessingError != null && !postProcessingError.isEmpty();
    }

    public String getPostProcessingError() {
        return postProcessingError;
    }

    public String getPostProcessingFailedStep() {
        return postProcessingFailedStep;
    }

    public void completeComposite(byte[] response) {
        // Complete the main command's future as well as the composite one.
        super.complete(response);
        compositeFuture.complete(response);
    }

    /**
     * Fails both futures with the same exception so a waiter on either one sees the error.
     */
    public void completeCompositeExceptionally(Exception ex) {
        super.completeExceptionally(ex);
        compositeFuture.completeExceptionally(ex);
    }
}
