/*
 * Holds the inputs for one terminal operation: the operation, amounts, flags, track and reference
 * bytes, request IDs, client fields and the serial port number. parseParams fills the operation
 * and amounts from an argument array, then parseIniFile overlays port and flag settings from a
 * properties file, and logParameters prints the result. Setters and the copy constructor replace
 * null strings with "" and null arrays with empty arrays.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Parameters {
    private static final String paramsFileName = "pinpad.ini";
    private static final String serialPortSectionName = "ComPort";
    private static final String showScreensSectionName = "ShowScreens";

    /**
     * The defaults are strings because they serve as Properties fallbacks that Byte.valueOf
     * parses.
     */
    private static final String defaultSerialPort = "9";
    private static final String defaultShowScreens = "0";

    /**
     * Byte.valueOf("9") gives port 9; the ComPort key in the ini file overrides it.
     */
    private byte serialPort = Byte.valueOf(defaultSerialPort);
    private UposOperation operation;
    private long amount = 0;
    private long amountAdditional = 0;
    /**
     * Starts with only the TLV-response flag; parseIniFile may OR in RemoteUi.
     */
    private long flags = UposCommandFlags.TlvResponse.getFlagValue();
    private byte[] track2 = new byte[0];
    private byte[] rrn = new byte[0];

    private String linkNumberOperation = "";
    
    private long requestId = 0;
    private String queryRequestIdHex = "";
    private String clientEcr = "";
    private String clientErn = "";

    public Parameters() {}

    /**
     * Arrays are cloned so the copy does not share track2 or rrn with the source. Strings are
     * immutable and are shared by reference.
     */
    public Parameters(Parameters params) {
        this.serialPort = params.serialPort;
        this.operation = params.operation;
        this.amount = params.amount;
        this.amountAdditional = params.amountAdditional;
        this.flags = params.flags;
        this.track2 = params.track2 != null ? params.track2.clone() : new byte[0];
        this.rrn = params.rrn != null ? params.rrn.clone() : new byte[0];
        this.linkNumberOperation = params.linkNumberOperation;
        this.requestId = params.requestId;
        this.queryRequestIdHex = params.queryRequestIdHex;
        this.clientEcr = params.clientEcr;
        this.clientErn = params.clientErn;
    }

    public byte getSerialPort() { return serialPort; }
    public UposOperation getOperation() { return operation; }
    public long getAmount() { return amount; }
    public long getAmountAdditional() { return amountAdditional; }
    public long getFlags() { return flags; }
    public byte[] getTrack2() { return track2; }
    public void setTrack2(byte[] track2) {
        // Stores a clone, so later changes to the caller's array do not reach this object.
        this.track2 = track2 != null ? track2.clone() : new byte[0];
    }
    public byte[] getRrn() { return rrn; }
    public void setRrn(byte[] rrn) {
        this.rrn = rrn != null ? rrn.clone() : new byte[0];
    }
    public String getLinkNumberOperation() { return linkNumberOperation; }
    public void setLinkNumberOperation(String linkNumberOperation) { 
        this.linkNumberOperation = linkNumberOperation != null ? linkNumberOperation : ""; 
    }
    public long getRequestId() { return requestId; }
    public void setRequestId(long requestId) { this.requestId = requestId; }
    public String getQueryRequestIdHex() { return queryRequestIdHex; }
    public void setQueryRequestIdHex(String hex) {
        this.queryRequestIdHex = hex != null ? hex : "";
    }
    public String getClientEcr() { return clientEcr; }
    public void setClientEcr(String ecr) {
        this.clientEcr = ecr != null ? ecr : "";
    }
    public String getClientErn() { return clientErn; }
    public void setClientErn(String ern) {
        this.clientErn = ern != null ? ern : "";
    }
    
    /**
     * Generate new Request ID
     */
    public static long generateRequestId() {
        // The result ranges from 0 to 2147483647, and since 2^31 ms is about 24.9 days, IDs repeat
        // on that cycle.
        return System.currentTimeMillis() & 0x7FFFFFFF; // Keep positive, 31 bits
    }

    public void setOperation(UposOperation operation) { this.operation = operation; }
    public void setAmount(long amount) { this.amount = amount; }
    public void setAmountAdditional(long amountAdditional) { this.amountAdditional = amountAdditional; }
    public void setFlags(long flags) { this.flags = flags; }

    /**
     * Reads pinpad.ini from the process working directory in Properties key=value format. The keys
     * ComPort and ShowScreens fall back to "9" and "0" when absent.
     */
    private void parseIniFile() {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(paramsFileName))) {
            props.load(in);
            // Byte.valueOf accepts only -128..127, and a non-numeric or out-of-range value throws
            // into the catch. A ComPort already read is kept if ShowScreens then fails.
            this.serialPort = Byte.valueOf(props.getProperty(serialPortSectionName, defaultSerialPort));
            byte showScreens = Byte.valueOf(props.getProperty(showScreensSectionName, defaultShowScreens));
            // Any non-zero ShowScreens adds the RemoteUi bit; zero leaves flags unchanged and
            // never clears a bit.
            if (showScreens != 0) {
                this.flags |= UposCommandFlags.RemoteUi.getFlagValue();
            }
        } catch (Exception e) {
            System.out.println("Parameters file " + paramsFileName + " is absent or has wrong format");
            System.out.println("Default settings will be used");
        }
    }

    public void parseParams(String[] args) throws Exception {
        // args[0] selects the operation, so an empty array throws before any check. The count
        // check compares the whole array length, with the operation name included.
        this.operation = UposOperation.getUposOperation(args[0]);
        if (args.length != this.operation.getParametersNum()) {
            throw new Exception("Incorrect parameters num for operation " + operation.name());
        }
        switch (operation) {
            case Purchase:
            case Cash:
            case Refund:
            case CancelPurchase:
                // A non-numeric amount throws NumberFormatException out of parseParams before the
                // ini file is read.
                this.amount = Long.parseLong(args[1]);
                break;
            case PurchaseWithCashback:
                this.amount = Long.parseLong(args[1]);
                this.amountAdditional = Long.parseLong(args[2]);
                break;
            // Other operations take no amount from args, so amount keeps its current value.
            default:
                break;
        }
        // Ini settings are applied last, and the RemoteUi bit is ORed into whatever flags already
        // hold.
        parseIniFile();
    }

    public void logParameters() {
        System.out.println("COM port: " + this.serialPort);
        System.out.println("Operation: " + this.operation);
        System.out.println("Amount: " + this.amount);
        if (this.operation != null && this.operation.name().equals(UposOperation.PurchaseWithCashback.name())) {
            System.out.println("Amount additional: " + this.amountAdditional);
        }
        if (this.linkNumberOperation != null && !this.linkNumberOperation.isEmpty()) {
            System.out.println("Link number operation: " + this.linkNumberOperation);
        }
        if (this.requestId != 0) {
            // %08X pads to at least eight hex digits; for example, request ID 255 prints as
            // 000000FF.
            System.out.println(String.format("Request ID: %08X", this.requestId));
        }
        if (this.queryRequestIdHex != null && !this.queryRequestIdHex.isEmpty()) {
            System.out.println("Query request ID: " + this.queryRequestIdHex);
        }
        if (this.clientEcr != null && !this.clientEcr.isEmpty()) {
            System.out.println("Client ECR: " + this.clientEcr);
        }
        if (this.clientErn != null && !this.clientErn.isEmpty()) {
            System.out.println("Client ERN: " + this.clientErn);
        }
        System.out.println(String.format("Flags: %08X", this.flags));
    }
}
