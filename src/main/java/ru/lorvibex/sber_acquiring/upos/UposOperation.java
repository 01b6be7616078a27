/*
 * Lists the operations a caller can request, each with its code string, a parameter count and the
 * UposCommand that carries it. For Transaction commands UposMessage writes the code as one parsed
 * byte, so a non-numeric code such as "B" is sent as 0.
 */
package ru.lorvibex.sber_acquiring.upos;

public enum UposOperation {
    Purchase("1", 2, UposCommand.Transaction),
    Cash("2", 2, UposCommand.Transaction),
    Refund("3", 2, UposCommand.Transaction),
    CancelPurchase("8", 2, UposCommand.Transaction),
    StatusRequest("B", 1, UposCommand.Transaction),
    Settlement("7", 1, UposCommand.Transaction),
    Suspend("15", 1, UposCommand.Transaction),
    Commit("16", 1, UposCommand.Transaction),
    Reversal("13", 1, UposCommand.Transaction),
    PurchaseWithCashback("61", 3, UposCommand.Transaction),
    Abort("91", 1, UposCommand.Abort),
    GetReady("80", 1, UposCommand.GetReady),
    AbortWindows("92", 1, UposCommand.GetReady),
    AbortKassatka("91", 1, UposCommand.Abort)
    ;

    private final String operationId;
    private final int parametersNum;
    private final UposCommand command;

    private UposOperation(String operationId, int parametersNum, UposCommand command) {
        this.operationId = operationId;
        this.parametersNum = parametersNum;
        this.command = command;
    }

    public String getOperationId() {
        return operationId;
    }

    public int getParametersNum() {
        return parametersNum;
    }

    public UposCommand getCommand() {
        return command;
    }

    /**
     * Matches either the enum name or the code, in declaration order, so "91" returns Abort and
     * never AbortKassatka; when nothing matches it throws.
     */
    public static UposOperation getUposOperation(final String value) throws Exception {
        for (UposOperation oper : UposOperation.values()) {
            if ((oper.name().equals(value) || oper.operationId.equals(value))) {

                return oper;
            }
        }
        throw new Exception("Unknown operation");
    }
}
