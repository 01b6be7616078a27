/*
 * Maps one-byte command ids to named commands. getCommand finds the command by a linear scan and
 * throws if no id matches. For example, 0xA0 gives MasterCall, and an unlisted byte such as 0x01
 * throws with "Unallowable command: 01".
 */
package ru.lorvibex.sber_acquiring.upos;

public enum UposCommand {
    Response((byte) 0x00),
    GetReady((byte) 0x50),
    Transaction((byte) 0x6D),
    MasterCall((byte) 0xA0),
    RunScreen((byte) 0xC0),
    Abort((byte) 0x5B),
    Unknown((byte) 0x0C);

    private final byte commandId;

    UposCommand(byte commandId) {
        this.commandId = commandId;
    }

    public byte getCommandId() {
        return this.commandId;
    }

    public static UposCommand getCommand(byte commandId) throws Exception {
        for (UposCommand command: UposCommand.values()) {
            if (commandId == command.getCommandId()) {
                return command;
            }
        }
        throw new Exception(String.format("Unallowable command: %02X", commandId));
    }
}
