/*
 * Builds outgoing UPOS messages and splits incoming ones. Every message is a seven-byte header
 * followed by the body: the command byte, the body length as low then high byte, and a four-byte
 * message id with the low byte first. createMessage builds messageBody once from Parameters
 * according to the command and reuses it on later calls. parseMessage overwrites command,
 * messageId and messageBody from received bytes. parseMessageBody must run after parseMessage
 * because it reads the stored body; for MasterCall it writes instruction, device and LAN settings
 * into a DeviceInstructionProcess.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UposMessage {
    private static final String TAG = "UposMessage";
    private UposCommand command; // код команды
    private long messageId; // идентификатор сообщения
    /**
     * Null until createMessage builds it, setMessageBody sets it or parseMessage fills it; once it
     * is non-null, createMessage no longer rebuilds it.
     */
    private byte[] messageBody; // тело сообщения


    /**
     * The body is left null, so the first createMessage builds it from the command.
     */
    public UposMessage(UposCommand command, long messageId) {
        this.command = command;
        this.messageId = messageId;
    }

    public UposCommand getCommand() {
        return command;
    }

    public long getMessageId() {
        return messageId;
    }

    public byte[] getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(byte[] messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Тело команды прерывания операции (фиксированный набор байт).
     * @param parameters
     * @return
     */
    private byte[] getCmdAbort(Parameters parameters) throws IOException {
        // The parameters are not read. The body is always two zero bytes followed by two fixed
        // bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(0);
        baos.write(0xFD);
        baos.write(0x35);
        Log.i(TAG, "getCmdAbort: body length=" + baos.size()
                + ", hex=" + UposUtils.printHexBinary(baos.toByteArray()));
        return baos.toByteArray();
    }

    /**
     * Produces the same four bytes as getCmdAbort; parseMessageBody uses it to replace the body of
     * a received Abort message.
     */
    private byte[] getCmdAbortWindows() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(0);


        baos.write(0xFD);
        baos.write(0x35);
        Log.i(TAG, "getCmdAbortWindows: body length=" + baos.size()
                + ", hex=" + UposUtils.printHexBinary(baos.toByteArray()));
        return baos.toByteArray();
    }


    /**
     * Тело команды проверки готовности: нулевой идентификатор, два нулевых байта
     * и нулевое двухбайтовое значение.
     *
     * @return
     * @throws IOException
     */
    private byte[] getCmdGetReady() throws IOException {
        // The result is eight bytes: four for the id, two zero bytes and two for the short value.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(UposUtils.convertLongLsb(0L));
        baos.write(0);
        baos.write(0);

        baos.write(UposUtils.convertShortLsb((short) 0));
        return baos.toByteArray();
    }


    /**
     * Дополнительные данные в зависимости от типа операции.
     * При наличии дополнительной суммы пишется длина 7, тег 0xDF50,
     * длина значения 4 и сама сумма; иначе два нулевых байта.
     * @param parameters
     * @return
     * @throws IOException
     */
    private byte[] getDataAdditional(Parameters parameters) throws IOException {
        // With an additional amount of 500 the output is 07 DF 50 04 F4 01 00 00, eight bytes in
        // all; a zero or negative amount gives 00 00.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(parameters.getAmountAdditional() > 0) {
            baos.write(7);
            baos.write(0xDF);
            baos.write(0x50);
            baos.write(4);
            baos.write(UposUtils.convertLongLsb(parameters.getAmountAdditional()));
        }
        else{
            baos.write(0);
            baos.write(0);
        }
        return baos.toByteArray();
    }

    /**
     * A tag whose high byte is non-zero is written as two bytes, high byte first, otherwise as one
     * byte; one length byte and the value follow. Tag 0x5F07 with value {03} writes 5F 07 01 03,
     * and tag 0x17 with seven bytes writes 17 07 followed by those bytes.
     */
    private void writeTlv(ByteArrayOutputStream output, int tag, byte[] value) throws IOException {
        if ((tag & 0xFF00) != 0) {
            output.write((tag >> 8) & 0xFF);
        }
        output.write(tag & 0xFF);
        output.write(value.length & 0xFF);
        output.write(value);
    }

    private byte[] getCmdCancelPurchase(Parameters parameters) throws IOException {
        String linkNumberOperation = parameters.getLinkNumberOperation();
        // A missing or blank link number throws before anything is written, so createMessage fails
        // and messageBody stays null.
        if (linkNumberOperation == null || linkNumberOperation.trim().isEmpty()) {
            throw new IOException("linkNumberOperation is required for cancel purchase");
        }

        ByteArrayOutputStream tlvStream = new ByteArrayOutputStream();
        // Four fixed bytes open the body, ahead of the TLV items.
        tlvStream.write(0xFA);
        tlvStream.write(0xFA);
        tlvStream.write(0xFF);
        tlvStream.write(0xFF);

        // Only the low four bytes of the amount are written, low byte first: 12345 becomes 39 30
        // 00 00.
        writeTlv(tlvStream, 0x5F34, UposUtils.convertLongLsb(parameters.getAmount()));
        writeTlv(tlvStream, 0x5F07, new byte[]{0x03});
        writeTlv(tlvStream, 0x17, "QSELECT".getBytes(StandardCharsets.US_ASCII));
        // The link number is trimmed here as well, so leading and trailing whitespace is not sent.
        writeTlv(tlvStream, 0x18, linkNumberOperation.trim().getBytes(StandardCharsets.US_ASCII));
        writeTlv(tlvStream, 0x5F3B, UposUtils.convertLongLsb(parameters.getFlags()));

        // A request id of zero counts as unset, and a new one is generated. It is stored back in
        // parameters, so later reads of getRequestId return the id that was sent.
        long requestId = parameters.getRequestId() != 0 ? parameters.getRequestId() : Parameters.generateRequestId();
        parameters.setRequestId(requestId);
        writeTlv(tlvStream, 0x5F0A, UposUtils.convertLongLsb(requestId));

        return tlvStream.toByteArray();
    }

    /**
     *  проведение транзакций
     * @param parameters
     * @return
     * @throws IOException
     */
    private byte[] getCmdTransaction(Parameters parameters) throws IOException {
        // Cancel purchase uses a TLV body instead of the fixed layout below.
        if (parameters.getOperation() == UposOperation.CancelPurchase) {
            return getCmdCancelPurchase(parameters);
        }

        // The fixed layout adds up to 67 bytes: 4 amount, 2 zero, 1 operation, 40 track 2, 4
        // request id, 12 RRN and 4 flags. Two or eight bytes of additional data follow, giving 69
        // or 75 bytes in all.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // сумма, 4 байта LSB
        baos.write(UposUtils.convertLongLsb(parameters.getAmount()));

        baos.write(0);
        baos.write(0);
        // код операции; нечисловой код записывается как 0
        try {
            // write(int) keeps only the low eight bits, so code "1" is sent as 0x01 and "61" as
            // 0x3D, one byte each.
            baos.write(Integer.parseInt(parameters.getOperation().getOperationId()));
        }catch (NumberFormatException e) {
            Log.e(TAG, "Invalid operation ID", e);
            baos.write(0);
        }
        // 40 байт данных дорожки 2, дополненных нулями
        byte[] track2Array = new byte[40];
        byte[] track2 = parameters.getTrack2();
        if (track2 != null && track2.length > 0) {
            // Track data longer than 40 bytes keeps only its first 40 bytes.
            System.arraycopy(track2, 0, track2Array, 0, Math.min(track2.length, track2Array.length));
        }
        baos.write(track2Array);

        // идентификатор запроса, 4 байта LSB
        long requestId = parameters.getRequestId() != 0 ? parameters.getRequestId() : Parameters.generateRequestId();
        parameters.setRequestId(requestId);
        baos.write(UposUtils.convertLongLsb(requestId));

        // 12 байт RRN, дополненных нулями
        byte[] rrnArray = new byte[12];
        byte[] rrn = parameters.getRrn();
        if (rrn != null && rrn.length > 0) {
            // An RRN longer than 12 bytes keeps only its first 12 bytes.
            System.arraycopy(rrn, 0, rrnArray, 0, Math.min(rrn.length, rrnArray.length));
        }
        baos.write(rrnArray);

        // флаги, 4 байта LSB
        baos.write(UposUtils.convertLongLsb(parameters.getFlags()));

        // Дополнительные данные в зависимости от типа операции.
        baos.write(getDataAdditional(parameters));

        return baos.toByteArray();
    }

    /**
     * Body layout: byte 0 is the instruction, byte 1 the device code, bytes 3 and 4 the data
     * length with the low byte first, and data starts at byte 5. At least five bytes are needed to
     * read that length.
     */
    private void parseCmdMastercallLan(DeviceInstructionProcess deviceInstructionProcess) {
        if (messageBody == null || messageBody.length < 5) {
            return;
        }

        // Length bytes 0C 00 give 12.
        int dataLen = ((messageBody[3] & 0xFF) | ((messageBody[4] << 8) & 0xFF00)); // get two bytes data len

        switch (deviceInstructionProcess.getInstruction()) {
            case Open:
                if(dataLen == 12 && messageBody.length >= 17) {
                    deviceInstructionProcess.setIpAddress(
                            String.format("%d.%d.%d.%d",
                                ((messageBody[7]) & 0xFF),
                                ((messageBody[8]) & 0xFF),
                                ((messageBody[9]) & 0xFF),
                                ((messageBody[10]) & 0xFF)
                            ));
                    deviceInstructionProcess.setIpPort((messageBody[11] & 0xFF) | ((messageBody[12] << 8) & 0xFF00));
                    byte[] timeout = new byte[4];
                    System.arraycopy(messageBody, 13, timeout, 0, 4);
                    deviceInstructionProcess.setTimeout(UposUtils.convertMsbLong(timeout));
                }
                break;
            case Write:
                // Write copies dataLen bytes starting at byte 5; if the body holds fewer, the tail
                // of data stays zero, so data has the declared length.
                byte[] data = new byte[dataLen];
                if (messageBody.length >= 5) {
                    System.arraycopy(messageBody, 5, data, 0, Math.min(dataLen, messageBody.length - 5));
                }
                deviceInstructionProcess.setData(data);
                break;

            case Read:
                // Read needs at least six declared data bytes and a body long enough to hold them;
                // otherwise nothing is set.
                if (dataLen < 6 || messageBody.length < dataLen + 5) {
                    return;
                }
                // The maximum read length is bytes 5 and 6 with the low byte first; the timeout is
                // bytes 7 to 10.
                int maxDataLen = ((messageBody[5] & 0xFF) | ((messageBody[6] << 8) & 0xFF00));

                byte[] readTimeout = new byte[4];
                System.arraycopy(messageBody, 7, readTimeout, 0, 4);

                long timeout = UposUtils.convertMsbLong(readTimeout);
                byte signWatingData = 0;
                // The wait flag is byte 11 and is read only when seven or more data bytes are
                // declared; otherwise 0 is passed on.
                if (dataLen >= 7 && messageBody.length >= 12) {
                    signWatingData = messageBody[11];
                }

                deviceInstructionProcess.setMaxDataLen(maxDataLen);
                deviceInstructionProcess.setTimeout(timeout);
                deviceInstructionProcess.setSignWaitingData(signWatingData);
                break;

            default:
                break;
        }
    }

    /**
     * Needs at least two bytes, for instruction and device code. DeviceCode.Lan bodies go to
     * parseCmdMastercallLan. Any other device receives every byte after the first two as raw data,
     * and a body of exactly two bytes sets no data.
     */
    private void parseCmdMastercall(DeviceInstructionProcess deviceInstructionProcess) throws Exception {
        if (messageBody == null || messageBody.length < 2) {
            return;
        }

        deviceInstructionProcess.setInstruction(DeviceInstruction.getInstruction(messageBody[0]));
        deviceInstructionProcess.setDeviceCode(DeviceCode.getDeviceCode(messageBody[1])); // параметры в зависимости от кода устройства

        if(deviceInstructionProcess.getDeviceCode()== DeviceCode.Lan) {
            parseCmdMastercallLan(deviceInstructionProcess);
        }
        else if(messageBody.length > 2){
            byte[] data = new byte[messageBody.length-2];
            System.arraycopy(messageBody, 2, data, 0, data.length);
            deviceInstructionProcess.setData(data);
        }

        return;
    }

    private void parseCmdRunScreen() {
    }

    /**
     * Создание тела сообщения в зависимости от команды
     * @param parameters
     * @throws IOException
     */
    private void createMessageBody(Parameters parameters) throws IOException {
        // Commands without a builder here get an empty body, so createMessage then sends only the
        // seven-byte header.
        switch (command) {
            case Transaction:
                messageBody = getCmdTransaction(parameters);
                break;
            case Abort:
                messageBody = getCmdAbort(parameters);
                break;
            case GetReady:
                messageBody = getCmdGetReady();
                break;
            default:
                messageBody =  new byte[0];
                break;

        }
    }

    /**
     * Создает сообщение для отправки
     * @param parameters
     * @return
     * @throws IOException
     */
    public byte[] createMessage(Parameters parameters) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only a null body is built. A body from setMessageBody, parseMessage or an earlier call
        // is sent as it stands, so repeated calls on one instance send the same body.
        if(messageBody == null) {
            createMessageBody(parameters);
        }

        // parameters is dereferenced here even when the body already exists, so it must not be
        // null.
        Log.i(TAG, "Creating message for operation: " + parameters.getOperation() + 
              ", using command: " + command + " (0x" + Integer.toHexString(command.getCommandId() & 0xFF) + ")");

        // Header example: a 300-byte body gives length bytes 2C 01, and the whole message is 307
        // bytes.
        baos.write(command.getCommandId());                                  // код команды
        baos.write(messageBody.length & 0xFF);          // размер сообщения LSB

        baos.write((messageBody.length >> 8) & 0xFF);         // размер сообщения MSB

        baos.write(UposUtils.convertLongLsb(messageId));    // идентификатор LSB

        baos.write(messageBody); // тело сообщения

        byte[] message = baos.toByteArray();
        Log.i(TAG, "Full message length: " + message.length);
        
        return message;
    }


    /**
     * Разбор тела принятого сообщения в зависимости от команды.
     */
    public void parseMessageBody(DeviceInstructionProcess deviceInstructionProcess) throws Exception {
        // An empty or unparsed body returns at once and leaves deviceInstructionProcess untouched.
        if (messageBody == null || messageBody.length == 0) {
            return;
        }

        switch (command) {
            case Transaction:
                break;
            case MasterCall:
                parseCmdMastercall(deviceInstructionProcess);
                break;
            case RunScreen:
                parseCmdRunScreen();
                break;
            case Abort:
                // A received Abort body is replaced by the fixed abort body, so a later
                // createMessage on this instance sends those four bytes.
                messageBody = getCmdAbortWindows();
                break;
            default:
                break;
        }

    }

    /**
     * Null input or input under seven bytes returns false and changes no field. On a length
     * mismatch, command has already been overwritten, but messageId and messageBody have not.
     */
    public boolean parseMessage(byte[] message) throws Exception {
        if (message == null || message.length < 7) return false;

        command = UposCommand.getCommand(message[0]); // код команды

        int messageBodyLen = ((message[1] & 0xFF) | ((message[2] << 8) & 0xFF00)); // размер тела сообщения

        // The declared length must equal exactly the bytes after the header: a 10-byte message
        // needs length bytes 03 00.
        if(messageBodyLen != (message.length-7)) return false; // длина тела не совпадает с длиной сообщения

        byte[] messageIdBytes = new byte[4];
        System.arraycopy(message, 3, messageIdBytes, 0, messageIdBytes.length);
        messageId =  UposUtils.convertLsbLong(messageIdBytes); // идентификатор LSB

        messageBody = new byte[messageBodyLen];
        System.arraycopy(message, 7, messageBody, 0, messageBody.length); // a message body

        return true;
    }

}
