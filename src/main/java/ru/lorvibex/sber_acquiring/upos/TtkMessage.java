/*
 * Builds the byte datagram for a status request. It starts with a fixed two-byte header, followed
 * by a sequence of tag-length-value fields. Constant values are mixed with values taken from
 * Parameters, and each field is written in call order by writeTlv.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TtkMessage {
    private static final byte[] CLIENT_REQUEST_HEADER = new byte[]{ (byte) 0x96, (byte) 0xF2 };

    /**
     * The tag is written big-endian, leaving out zero upper bytes. For example, 0x5F02 with value
     * 00 is written as 5F 02 01 00, and tag 1 as a single byte 01. The length is one byte holding
     * the low 8 bits of the value's length.
     */
    private static void writeTlv(ByteArrayOutputStream stream, int tag, byte[] value) throws IOException {
        if ((tag & 0x00FF0000) != 0) {
            stream.write((tag >> 16) & 0xFF);
        }
        if ((tag & 0x0000FF00) != 0) {
            stream.write((tag >> 8) & 0xFF);
        }
        stream.write(tag & 0xFF);
        stream.write(value.length & 0xFF);
        stream.write(value);
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] createStatusRequest(Parameters parameters) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        writeTlv(body, 1, ascii("SRV"));
        writeTlv(body, 2, ascii(parameters.getClientEcr()));
        writeTlv(body, 3, ascii(parameters.getClientErn()));
        writeTlv(body, 4, ascii("000000000000"));
        writeTlv(body, 0x1A, ascii("B"));
        writeTlv(body, 0x5F02, new byte[]{ 0x00 });
        writeTlv(body, 0x17, ascii(parameters.getQueryRequestIdHex()));
        writeTlv(body, 0x3E, ascii("65000"));
        // The request id is encoded by UposUtils.convertLongLsb, unlike the ASCII text used for
        // the other fields.
        writeTlv(body, 0x5F0A, UposUtils.convertLongLsb(parameters.getRequestId()));

        ByteArrayOutputStream datagram = new ByteArrayOutputStream();
        datagram.write(CLIENT_REQUEST_HEADER);
        datagram.write(body.toByteArray());

        return datagram.toByteArray();
    }
}
