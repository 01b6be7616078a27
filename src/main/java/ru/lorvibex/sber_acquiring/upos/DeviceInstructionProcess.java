/*
 * Carries one device request's inputs and results and runs it through runInstruction.
 * runInstruction dispatches on the device code to a LAN handler that drives a HostConnection or to
 * a printer handler that drives a PrinterEmulation. The same object keeps the connection and the
 * printer between calls, so a LAN or printer Open is expected before Read, Write or Close on that
 * device. Callers fill inputs such as address, port, data, timeout and copy flag through setters
 * before the run. Afterwards they read outputs such as connection status, written size and
 * received data through getters.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.IOException;

public class DeviceInstructionProcess {
    /**
     * Created on every LAN Open and reused by later LAN Read, Write and Close calls on this
     * object.
     */
    private HostConnection hostConnection;
    private DeviceInstruction instruction;
    private DeviceCode deviceCode;
//    LAN
    private byte lanConnectionStatus;
    /**
     * Set by a LAN Write to the byte count sent, and zero after any other LAN instruction.
     */
    private short lanWrittenDataSize;
    private String ipAddress;
    private int ipPort;

    private byte signWaitingData;
    private int maxDataLen;
    /**
     * Input bytes for a LAN or printer Write. A LAN Read overwrites it with the received bytes.
     */
    private byte[] data; //LAN and Printer
    private long timeout;
    private boolean isCopyReceipt;

    private PrinterEmulation printer = null;

    public DeviceInstructionProcess() {
    }

    public DeviceInstruction getInstruction() {
        return instruction;
    }

    public void setInstruction(DeviceInstruction instruction) {
        this.instruction = instruction;
    }

    public DeviceCode getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(DeviceCode deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setIpPort(int ipPort) {
        this.ipPort = ipPort;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setMaxDataLen(int maxDataLen) {
        this.maxDataLen = maxDataLen;
    }

    public int getMaxDataLen() {
        return maxDataLen;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setSignWaitingData(byte signWaitingData) {
        this.signWaitingData = signWaitingData;
    }

    public byte getSignWaitingData() {
        return signWaitingData;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getLanConnectionStatus() {
        return lanConnectionStatus;
    }

    public void setLanConnectionStatus(byte lanConnectionStatus) {
        this.lanConnectionStatus = lanConnectionStatus;
    }

    public short getLanWrittenDataSize() {
        return lanWrittenDataSize;
    }

    public void setLanWrittenDataSize(short lanWrittenDataSize) {
        this.lanWrittenDataSize = lanWrittenDataSize;
    }

    public void setCopyReceipt(boolean copyReceipt) {
        isCopyReceipt = copyReceipt;
    }

    /**
     * Resets status and written size first, so values from an earlier instruction never carry into
     * this one's outputs. Read, Write and Close return false when no Open has created a connection
     * yet.
     */
    private boolean runInstructionLan() throws IOException {
        boolean result = false;
        lanConnectionStatus = 0;
        lanWrittenDataSize = 0;
        switch (instruction) {
            case Open :
                this.hostConnection = new HostConnection();
                result = hostConnection.createSocket(ipAddress, ipPort);
                // A successful connect reports status 3 and a failed one reports 0.
                lanConnectionStatus = (byte)(result ? 3 : 0);
                break;
            case Read :
                if(hostConnection == null)
                    return false;
                // True only when bytes arrived. The data field then takes the connection's buffer,
                // which is empty after a timeout or end of stream.
                result = hostConnection.read(maxDataLen, timeout);
                setData(hostConnection.getData());
                break;
            case Write:
                if(hostConnection == null)
                    return false;
                // Reports the count returned by the connection, narrowed to short.
                lanWrittenDataSize = (short)hostConnection.write(data);
                result = true;
                break;
            case Close:
                if(hostConnection == null)
                    return false;
                hostConnection.closeSocket();
                result = true;
                break;
        }
        return result;
    }

    private boolean runInstructionPingInfo() {
        boolean result = false;
        switch (instruction) {
            case Open :
                break;
            case Read :
                break;
        }
        return result;
    }

    /**
     * Starts from success. The emulation is created on the first Open and kept for later calls,
     * and Read or any other instruction yields false.
     */
    private boolean runInstructionPrinter() throws IOException {
        boolean result = true;
        switch (instruction) {
            case Open:
                if (printer == null) {
                    printer = new PrinterEmulation();
                }
                result = printer.open(isCopyReceipt);
                break;
            case Write:
                printer.write(data);
                break;
            case Close:
                printer.close();
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Only the Printer and Lan codes do any work. Every other code, including NotUsed and
     * PingInfo, returns false.
     */
    public boolean runInstruction() throws IOException {
        boolean result = false;
        switch (deviceCode) {
            case NotUsed :
                break;
            case Printer:
                result = runInstructionPrinter();
                break;
            case Lan:
                result = runInstructionLan();
                break;
        }
        return result;
    }
}
