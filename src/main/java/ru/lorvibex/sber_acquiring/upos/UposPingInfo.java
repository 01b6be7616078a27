/*
 * Builds the ping-info payload that describes this device as a series of TLV items wrapped in one
 * TagE2 TLV. Fixed values (control type, model string, capabilities, version and OS pairs, TCP
 * descriptors) are mixed with identifiers derived from Build fields. As long as those fields are
 * unchanged, the serial, device id, terminal number and host name come out the same on each call.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

public class UposPingInfo {
    private static final byte controlDeviceType = 0x02;
    private static final String modelName = "UPOS WIN";
    private static final String uposVersion[] = {"UPOS", "33.13.00"};
    private static final String osTag = "OS";
    private static final byte tcpDevice = 0x04;

    private static final Pattern NON_ALNUM = Pattern.compile("[^A-Z0-9-]");
    private static final byte tcpOptions[] = {0x01, 0x00, 0x00, 0x00};
    private static final byte nullIpAddress[] = {0x00, 0x00, 0x00, 0x00};
    private static final byte capabilities[] = {(byte) 0xA0, (byte) 0xA0};

    private String getVolumeSerialNumber() throws IOException

    {
        // Null Build fields become empty strings before joining. The hashCode is read as an
        // unsigned 32-bit value of at most 4294967295, which has ten digits. %011d therefore gives
        // "P" plus eleven digits with a leading zero: hash -1 gives "P04294967295".
        String fingerprint = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String device = Build.DEVICE != null ? Build.DEVICE : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String identity = fingerprint + "|" + device + "|" + model;
        return String.format(Locale.US, "P%011d", Integer.toUnsignedLong(identity.hashCode()));
    }

    private String getDeviceId() throws IOException

    {
        String serial = getVolumeSerialNumber();
        // Drops the leading "P" and keeps the eleven digits.
        return serial.substring(1);
    }


    private String getTerminalNumber() throws IOException {

        String deviceId = getDeviceId();
        // Keeps the last eight digits, so "04294967295" becomes "94967295"; the format below pads
        // a shorter id with leading zeros.
        String terminalNumberStr = deviceId.length() >= 8
                ? deviceId.substring(deviceId.length() - 8)
                : deviceId;

        return String.format(Locale.US, "%8s", terminalNumberStr).replace(' ', '0');
    }

    private String getOsName() {
        return "WIN_8     ";
    }

    /* Имя хоста из модели (или имени) устройства: заглавные буквы, цифры и дефисы. */
    private String getHostName() {
        // Falls back from MODEL to DEVICE to "ANDROID-UPOS". Example: "Tab_10 (x)" becomes
        // "TAB_10-(X)", then "TAB-10--X-", then "TAB-10-X-", and finally "TAB-10-X".
        String hostNameStr = Build.MODEL != null && !Build.MODEL.trim().isEmpty()
                ? Build.MODEL : Build.DEVICE;
        if (hostNameStr == null || hostNameStr.trim().isEmpty()) {
            hostNameStr = "ANDROID-UPOS";
        }
        hostNameStr = hostNameStr.toUpperCase(Locale.US).replace(' ', '-');
        hostNameStr = NON_ALNUM.matcher(hostNameStr).replaceAll("-");
        hostNameStr = hostNameStr.replaceAll("-{2,}", "-").replaceAll("^-+", "").replaceAll("-+$", "");
        // If every character was stripped, the fixed name is used again, so the host name is never
        // empty.
        return hostNameStr.isEmpty() ? "ANDROID-UPOS" : hostNameStr;
    }

    private byte[] getTagBytes(Tag tag, byte[] bytes) throws IOException {
        return new TLV(tag, bytes.length, bytes).getFullTLV();
    }

    /**
     * Each child is encoded as its own TLV and the results are concatenated; the parent TLV takes
     * the total size of those bytes as its length. Arrays of differing lengths throw before
     * anything is written.
     */
    private byte[] getTemplateBytes(Tag tag, Tag[] tagsList, byte[][] valuesList) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(tagsList.length != valuesList.length)
            throw(new Exception("Tags list length not equal values list length"));

        for(int i = 0; i < tagsList.length; i++)
            baos.write(new TLV(tagsList[i], valuesList[i].length, valuesList[i]).getFullTLV());

        return new TLV(tag, baos.size(), baos.toByteArray()).getFullTLV();
    }

    public byte[] getPingInfoData() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String hostName = getHostName();
        String volumeSerialNumber = getVolumeSerialNumber();
        String deviceId = getDeviceId();
        String terminalNumber = getTerminalNumber();
        // Items are written in this fixed order, and the whole sequence becomes the value of the
        // TagE2 TLV at the end.
        baos.write(getTagBytes(Tag.TagCE, new byte[]{controlDeviceType}));
        baos.write(getTagBytes(Tag.TagC4, modelName.getBytes()));
        baos.write(getTagBytes(Tag.TagC5, volumeSerialNumber.getBytes()));
        baos.write(getTagBytes(Tag.TagCD, deviceId.getBytes()));
        baos.write(getTagBytes(Tag.TagD9, terminalNumber.getBytes()));
        baos.write(getTagBytes(Tag.TagC6, capabilities));
        baos.write(getTemplateBytes(Tag.TagE1, new Tag[]{Tag.TagC8, Tag.TagC9}, new byte[][]{uposVersion[0].getBytes(), uposVersion[1].getBytes()}));
        baos.write(getTemplateBytes(Tag.TagE1, new Tag[]{Tag.TagC8, Tag.TagC9}, new byte[][]{osTag.getBytes(), getOsName().getBytes()}));
        baos.write(getTemplateBytes(Tag.TagE4, new Tag[]{Tag.TagD3, Tag.TagD4, Tag.TagD5, Tag.TagC0}, new byte[][]{new byte[]{tcpDevice}, tcpOptions, nullIpAddress, hostName.getBytes()}));
        baos.write(getTemplateBytes(Tag.TagE4, new Tag[]{Tag.TagD3, Tag.TagD4, Tag.TagD5, Tag.TagC0}, new byte[][]{new byte[]{tcpDevice}, tcpOptions, nullIpAddress, hostName.getBytes()}));
        baos.write(getTemplateBytes(Tag.TagE4, new Tag[]{Tag.TagD3, Tag.TagD4, Tag.TagD5, Tag.TagC0}, new byte[][]{new byte[]{tcpDevice}, tcpOptions, nullIpAddress, hostName.getBytes()}));
        return new TLV(Tag.TagE2, baos.size(), baos.toByteArray()).getFullTLV();
    }
}
