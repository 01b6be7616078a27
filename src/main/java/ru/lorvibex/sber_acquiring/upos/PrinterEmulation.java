/*
 * Collects the text the terminal sends for printing into one static buffer shared by all
 * instances. open clears the buffer, write decodes each chunk and appends it as a line, and close
 * logs the whole receipt. getReceiptText and clearReceipt read and reset the buffer without
 * needing an instance.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.io.IOException;

/**
 * Printer emulation for capturing terminal receipts
 */
public class PrinterEmulation {
    private static final String TAG = "PrinterEmulation";
    
    /**
     * Because the buffer is static, an open on any instance discards receipt text gathered through
     * another.
     */
    private static StringBuilder receiptBuffer = new StringBuilder();
    private boolean isOpen = false;
    
    public boolean open(boolean isCheck) throws IOException {
        isOpen = true;
        receiptBuffer.setLength(0);
        Log.d(TAG, "Printer opened");
        return true;
    }
    
    public void write(byte[] data) throws IOException {
        // Data that arrives before open or after close is discarded.
        if (!isOpen) return;
        
        try {
            // The bytes are decoded as Cp866. trim removes leading and trailing whitespace and
            // control characters, then embedded NULs are stripped, and a chunk left empty adds no
            // line.
            String text = new String(data, "Cp866").trim().replaceAll("\0", "");
            if (!text.isEmpty()) {
                receiptBuffer.append(text).append("\n");
                Log.d(TAG, "Printer line: " + text);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error printing", e);
        }
    }
    
    public void close() throws IOException {
        isOpen = false;
        Log.d(TAG, "Printer closed");
        Log.d(TAG, "=== RECEIPT START ===");
        Log.d(TAG, receiptBuffer.toString());
        Log.d(TAG, "=== RECEIPT END ===");
    }
    
    public static String getReceiptText() {
        return receiptBuffer.toString();
    }
    
    public static void clearReceipt() {
        receiptBuffer.setLength(0);
    }
}
