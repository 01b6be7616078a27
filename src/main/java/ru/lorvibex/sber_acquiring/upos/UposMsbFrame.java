/*
 * Wraps a UPOS message into a transport frame and unwraps received frames. createFrame builds an
 * id byte, a length byte, the data and a two-byte CRC over those bytes. It Base64-encodes the
 * result without line breaks and surrounds the text with AsciiCharacters stx and sharp at the
 * start and etx at the end. parseFrame undoes each step and leaves the decoded id and body in the
 * fields, which getId, getBody and isFinalFrame then read.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UposMsbFrame {
    private byte id;
    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    public byte getId() {
        return id;
    }

    /**
     * CRC-16 CCITT: полином 0x1021 (1+x^5+x^12+x^16), начальное значение 0xFFFF,
     * старший бит каждого байта обрабатывается первым.
     * @param data
     * @return
     */
    private byte[] calcCrc(byte[] data) {
        // result lives in an int and is shifted without masking, so bits above 15 pile up. The
        // feedback test reads only bit 15, and only the low 16 bits are written out, so the output
        // matches a 16-bit register. The low byte comes first.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int polynomial = 0x1021;
        int result = 0xffff;

        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((result >> 15 & 1) == 1);
                result <<= 1;
                if (c15 ^ bit)
                    result ^= polynomial;
            }
        }
//        LSB
        baos.write(result & 0xFF);
//        MSB
        baos.write((result & 0xFF00) >> 8);
        return baos.toByteArray();
    }

    public UposMsbFrame() {
    }

    public UposMsbFrame(byte id) {
        this.id = id;
    }

    public byte[] createFrame(byte[] uposMessage) throws IOException {
        ByteArrayOutputStream baosCrc = new ByteArrayOutputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baosCrc.write(id);
//        Длина
        baosCrc.write(uposMessage.length);
//        Данные
        baosCrc.write(uposMessage);
//        CRC
        baosCrc.write(calcCrc(baosCrc.toByteArray()));
        String strBase64Encode = Base64.encodeToString(baosCrc.toByteArray(), Base64.NO_WRAP);
        baos.write(AsciiCharacters.stx.getValue());
        baos.write(AsciiCharacters.sharp.getValue());
        baos.write(strBase64Encode.getBytes());
        baos.write(AsciiCharacters.etx.getValue());
        return baos.toByteArray();
    }

    private boolean parseUnwrapFrame(byte[] uposMsbFrame) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // id and body are assigned before the CRC comparison, so a frame that fails the check
        // still overwrites them.
        id = uposMsbFrame[0];
        // Decoded layout is id, one length byte, the data and two CRC bytes, so the total must be
        // the length plus 4: seven data bytes need eleven bytes.
        int dataLength = ((uposMsbFrame[1] & 0xFF));

        if ((uposMsbFrame.length - 4) != dataLength)
            return false;

        baos.write(uposMsbFrame, 0, dataLength + 2);
        body = new byte[dataLength];

        System.arraycopy(uposMsbFrame, 2, body, 0, dataLength);

        byte[] crc = calcCrc(baos.toByteArray());

        return (crc[0] == uposMsbFrame[uposMsbFrame.length - 2])
                && (crc[1] == uposMsbFrame[uposMsbFrame.length - 1]);
    }

    public boolean parseFrame(byte[] frameInput) {
        if (frameInput.length < 3) return false;

        if (frameInput[0] != AsciiCharacters.stx.getValue()) return false;

        if (frameInput[frameInput.length - 1] != AsciiCharacters.etx.getValue()) return false;

        // The second byte may be sharp or excl, while createFrame always writes sharp.
        if (frameInput[1] != AsciiCharacters.sharp.getValue() && frameInput[1] != AsciiCharacters.excl.getValue()) return false;

        byte[] uposMsbFrameBase64 = new byte[frameInput.length - 3];
        System.arraycopy(frameInput, 2, uposMsbFrameBase64, 0, uposMsbFrameBase64.length);


        // Base64 errors, and decoded frames too short to index, raise exceptions that are caught
        // here and turn into false.
        try {
            byte[] uposMsgFrame = Base64.decode(new String(uposMsbFrameBase64), Base64.DEFAULT);
            return parseUnwrapFrame(uposMsgFrame);
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * A frame is final when bit 7 of the id is clear: id 0x01 is final, and 0x81 is not.
     */
    public boolean isFinalFrame(){
        if ((id & 0x80) != 0x80) {
            return true;
        }

        return false;
    }

}
