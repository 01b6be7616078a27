/*
 * Produces message numbers from 1 to 999999 and wraps back to 1. The constructor folds any seed
 * into that range, and getNextMesageId increments before returning. Example: seed 1000000 leaves
 * remainder 0, so it starts at 1, and the next call gives 2. A negative seed also starts at 1.
 */
package ru.lorvibex.sber_acquiring.upos;

public class MessageId {
    private static final long minMsgId = 1;
    private static final long maxMsgId = 1000000;

    private long messageId;

    public MessageId(long initId) {
        this.messageId = initId % maxMsgId;
        if (this.messageId < minMsgId || this.messageId >= maxMsgId)
            this.messageId = minMsgId;
    }

    public long getMessageId() {
        if (this.messageId < minMsgId || this.messageId >= maxMsgId)
            this.messageId = minMsgId;
        return messageId;
    }

    public long getNextMesageId() {
        this.messageId += 1;
        if (this.messageId < minMsgId || this.messageId >= maxMsgId)
            this.messageId = minMsgId;
        return messageId;
    }
}
