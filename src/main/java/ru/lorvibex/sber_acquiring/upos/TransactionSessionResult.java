/*
 * Collects what was seen during one terminal dialog for a single operation, and from that derives
 * an approved, declined or unknown outcome hint and whether completion is well supported. Callers
 * report events through the record and mark methods as they arrive. Each call updates counters or
 * flags and adds a short entry to the event log. Response payloads and receipt text are searched
 * for keywords, for tag-length-value fields that follow an 0xFF 0xFE marker, or for a card-data
 * layout. Every candidate outcome goes through setOutcome, where a decline is final. Later checks
 * read the counters and flags set by earlier calls, so the order of record calls affects the
 * result.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionSessionResult {
    private final UposOperation operation;
    /**
     * Append-only log of short event strings, one per record or mark call; getEvents hands out
     * copies.
     */
    private final List<String> events = new ArrayList<>();
    private int responseCount;
    private int masterCallCount;
    private int unknownFrameCount;
    private boolean printerFlowSeen;
    private boolean lanFlowSeen;
    private boolean pingInfoSeen;
    private boolean runScreenSeen;
    private boolean waitTimerSeen;
    private boolean dialogCompleted;
    private String completionReason = "";
        /**
         * Filled only by markTransportFailure, and markTimedOut leaves it as it is.
         */
        private String transportFailureReason = "";
    /**
     * Holds a copy of the first non-null payload; a null payload leaves it null, so the next
     * non-null payload becomes the first.
     */
    private byte[] firstResponse;
    private byte[] finalResponse;
    private boolean canceledOnTerminal;
    /**
     * Starts as UNKNOWN and changes only through setOutcome or markCanceledOnTerminal.
     */
    private FinancialOutcomeHint financialOutcomeHint = FinancialOutcomeHint.UNKNOWN;
    private String financialOutcomeReason = "no_financial_marker";

    public TransactionSessionResult(UposOperation operation) {
        this.operation = operation;
    }

    public UposOperation getOperation() {
        return operation;
    }

    public int getResponseCount() {
        return responseCount;
    }

    public int getMasterCallCount() {
        return masterCallCount;
    }

    public int getUnknownFrameCount() {
        return unknownFrameCount;
    }

    public boolean isPrinterFlowSeen() {
        return printerFlowSeen;
    }

    public boolean isLanFlowSeen() {
        return lanFlowSeen;
    }

    public boolean isPingInfoSeen() {
        return pingInfoSeen;
    }

    public boolean isRunScreenSeen() {
        return runScreenSeen;
    }

    public boolean isWaitTimerSeen() {
        return waitTimerSeen;
    }

    public boolean isDialogCompleted() {
        return dialogCompleted;
    }

    public boolean isCanceledOnTerminal() {
        return canceledOnTerminal;
    }

    public FinancialOutcomeHint getFinancialOutcomeHint() {
        return financialOutcomeHint;
    }

    public String getFinancialOutcomeReason() {
        return financialOutcomeReason;
    }

    public String getCompletionReason() {
        return completionReason;
    }

    public String getTransportFailureReason() {
        return transportFailureReason;
    }

    public List<String> getEvents() {
        return new ArrayList<String>(events);
    }

    /**
     * Returns a copy, so callers cannot change the stored bytes.
     */
    public byte[] getFirstResponse() {
        return cloneBytes(firstResponse);
    }

    public byte[] getFinalResponse() {
        return cloneBytes(finalResponse);
    }

    public void recordResponse(byte[] payload) {
        // The count goes up even for a null payload. Because it is raised before
        // updateOutcomeFromPayload runs, the structured check sees a count of 1 on the first
        // response.
        responseCount++;
        if (firstResponse == null) {
            firstResponse = cloneBytes(payload);
        }
        // Overwritten on every call, so it always holds the latest payload.
        finalResponse = cloneBytes(payload);
        events.add("response:length=" + (payload != null ? payload.length : 0));
        updateOutcomeFromPayload(payload);
    }

    /**
     * Only Printer, Lan, PingInfo and WaitTimer set a flag; other device codes are only counted
     * and logged.
     */
    public void recordMasterCall(DeviceCode code, DeviceInstruction instruction) {
        masterCallCount++;
        if (code == DeviceCode.Printer) {
            printerFlowSeen = true;
        } else if (code == DeviceCode.Lan) {
            lanFlowSeen = true;
        } else if (code == DeviceCode.PingInfo) {
            pingInfoSeen = true;
        } else if (code == DeviceCode.WaitTimer) {
            waitTimerSeen = true;
        }
        events.add("mastercall:device=" + code + ",instruction=" + instruction);
    }

    public void recordRunScreen() {
        runScreenSeen = true;
        events.add("runscreen");
    }

    public void recordUnknownFrame(byte[] frame) {
        unknownFrameCount++;
        events.add("unknown:length=" + (frame != null ? frame.length : 0));
    }

    public void recordReceiptText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        // A non-blank receipt counts as printer activity. That alone is strong completion
        // evidence, and it rules out the structured LAN approval check.
        printerFlowSeen = true;
        events.add("receipt:length=" + text.length());
        updateOutcomeFromText(text, "receipt");
    }

    /**
     * Sets DECLINED directly without going through setOutcome, so it also replaces an earlier
     * APPROVED hint or reason.
     */
    public void markCanceledOnTerminal() {
        canceledOnTerminal = true;
        financialOutcomeHint = FinancialOutcomeHint.DECLINED;
        financialOutcomeReason = "terminal:canceled";
        events.add("canceled_on_terminal");
    }

    public void markCompleted(String reason) {
        dialogCompleted = true;
        completionReason = reason != null ? reason : "";
        events.add("completed:" + completionReason);
    }

    public void markTimedOut(String reason) {
        dialogCompleted = false;
        completionReason = reason != null ? reason : "";
        events.add("timeout:" + completionReason);
    }

    public void markTransportFailure(String reason) {
        dialogCompleted = false;
        transportFailureReason = reason != null ? reason : "";
        // A transport failure replaces any earlier completion reason, because both fields receive
        // the same string.
        completionReason = transportFailureReason;
        events.add("transport_failure:" + transportFailureReason);
    }

    /**
     * For operations other than purchases, any known hint counts as evidence. For purchases, an
     * APPROVED hint alone does not.
     */
    public boolean hasStrongCompletionEvidence() {
        if (isPurchaseOperation()) {
            return hasStrongPurchaseCompletionEvidence();
        }
        return printerFlowSeen
                || financialOutcomeHint != FinancialOutcomeHint.UNKNOWN
                || responseCount > 1;
    }

    private boolean hasStrongPurchaseCompletionEvidence() {
        // A purchase approval must be backed by printing or a second response. For example, one
        // response plus an APPROVED hint from card data returns false.
        return printerFlowSeen
                || financialOutcomeHint == FinancialOutcomeHint.DECLINED
                || responseCount > 1;
    }

    private boolean isPurchaseOperation() {
        return operation == UposOperation.Purchase
                || operation == UposOperation.PurchaseWithCashback;
    }

    private void updateOutcomeFromPayload(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return;
        }
        // The same bytes are decoded twice. The Cyrillic keywords are checked only against the
        // CP866 decoding, and the UTF-8 decoding is checked only for English approval words.
        final String utf8 = new String(payload, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        final String cp866 = new String(payload, Charset.forName("CP866")).toLowerCase(Locale.ROOT);

        // Declines are tested first, so a payload that contains both a decline and an approval
        // keyword is treated as a decline.
        if (containsAny(cp866, "недостаточно", "отказ", "операция отменена", "decline", "declined", "cancel")) {
            setOutcome(FinancialOutcomeHint.DECLINED, "text:decline");
            return;
        }
        if (containsAny(cp866, "одобрено", "успешно", "approve")) {
            setOutcome(FinancialOutcomeHint.APPROVED, "text:cp866");
            return;
        }
        if (containsAny(utf8, "approved", "approve", "success")) {
            setOutcome(FinancialOutcomeHint.APPROVED, "text:utf8");
            return;
        }

        // Tag-based detection runs only when no keyword matched.
        final FinancialOutcomeHint ttkOutcome = detectTtkFinancialOutcome(payload);
        if (ttkOutcome != FinancialOutcomeHint.UNKNOWN) {
            setOutcome(ttkOutcome, ttkOutcome == FinancialOutcomeHint.APPROVED ? "ttk:approve" : "ttk:completionCode");
            return;
        }

        // This is the last fallback, and it can only produce APPROVED.
        if (isStructuredLanApprovedResponse(payload)) {
            setOutcome(FinancialOutcomeHint.APPROVED, "response:structured_lan_card_data");
        }
    }

    private void updateOutcomeFromText(String text, String sourceLabel) {
        final String lower = text.toLowerCase(Locale.ROOT);
        // This runs on already-decoded text, so one lowercase pass covers both languages. The
        // decline list is checked before the approval list.
        if (containsAny(lower, "недостаточно", "отказ", "decline", "declined", "операция отменена")) {
            setOutcome(FinancialOutcomeHint.DECLINED, sourceLabel + ":decline");
            return;
        }
        if (containsAny(lower, "одобрено", "успешно", "approved", "approve")) {
            setOutcome(FinancialOutcomeHint.APPROVED, sourceLabel + ":approved");
        }
    }

    /**
     * Merge rule: UNKNOWN never changes anything, DECLINED is sticky, and APPROVED is taken only
     * when nothing is known yet. Example: APPROVED with reason text:utf8, then a payload that
     * declines, gives DECLINED with reason text:decline. A later approval is then ignored.
     */
    private void setOutcome(FinancialOutcomeHint outcome, String reason) {
        if (outcome == FinancialOutcomeHint.UNKNOWN) {
            return;
        }
        if (financialOutcomeHint == FinancialOutcomeHint.DECLINED) {
            return;
        }

        if (outcome == FinancialOutcomeHint.DECLINED || financialOutcomeHint == FinancialOutcomeHint.UNKNOWN) {
            financialOutcomeHint = outcome;
            financialOutcomeReason = reason;
        }
    }

    /**
     * Treats a card-data response as approved for purchases. All of these must hold: the first two
     * bytes are 0 and 94, LAN activity was seen, there was no printer activity, there were at
     * least three master calls, and this is the only response so far.
     */
    private boolean isStructuredLanApprovedResponse(byte[] payload) {
        if (operation != UposOperation.Purchase && operation != UposOperation.PurchaseWithCashback) {
            return false;
        }
        if (payload.length < 16) {
            return false;
        }

        final int commandId = payload[0] & 0xFF;
        final int subId = payload[1] & 0xFF;
        // A first byte of 0 equals UposCommand.Response's id.
        if (commandId != 0 || subId != 94) {
            return false;
        }
        if (!lanFlowSeen || printerFlowSeen || masterCallCount < 3 || responseCount != 1) {
            return false;
        }

        boolean hasMaskedPan = false;
        boolean hasExpiry = false;
        boolean hasCardNumber = false;
        boolean hasCardBrand = false;
        // The null-separated strings start at offset 10. All four markers must appear somewhere
        // among them, not necessarily in the same string.
        for (String text : extractNullSeparatedStrings(payload, 10)) {
            if (text == null) {
                continue;
            }
            final String normalized = text.trim();
            // Needs four or more asterisks followed later by 3 or 4 digits. For example,
            // ************1234 matches.
            if (!hasMaskedPan && normalized.matches(".*\\*{4,}.*\\d{3,4}.*")) {
                hasMaskedPan = true;
            }
            if (!hasExpiry && normalized.matches("\\d{2}/\\d{2}")) {
                hasExpiry = true;
            }
            // Only a trimmed string of exactly twelve digits counts; longer digit runs do not
            // match.
            if (!hasCardNumber && normalized.matches("\\d{12}")) {
                hasCardNumber = true;
            }
            // This is a substring test on the lowercased text, so any string that contains one of
            // the brand words counts.
            if (!hasCardBrand && containsAny(normalized.toLowerCase(Locale.ROOT), "mastercard", "visa", "mir", "maestro")) {
                hasCardBrand = true;
            }
        }

        return hasMaskedPan && hasExpiry && hasCardNumber && hasCardBrand;
    }

    /**
     * Splits the payload from startOffset onward into runs of non-zero bytes. Example: A B 0 0 C D
     * gives ["AB", "CD"]. An offset outside the array gives an empty list.
     */
    private static List<String> extractNullSeparatedStrings(byte[] payload, int startOffset) {
        final List<String> result = new ArrayList<String>();
        if (payload == null || startOffset < 0 || startOffset >= payload.length) {
            return result;
        }

        int pos = startOffset;
        while (pos < payload.length) {
            // Skips runs of zero bytes, so consecutive separators never produce empty entries.
            while (pos < payload.length && payload[pos] == 0) {
                pos++;
            }
            if (pos >= payload.length) {
                break;
            }

            int end = pos;
            while (end < payload.length && payload[end] != 0) {
                end++;
            }
            if (end > pos) {
                String value = new String(payload, pos, end - pos, StandardCharsets.UTF_8).trim();
                if (!value.isEmpty()) {
                    result.add(value);
                } else {
                    // CP866 is tried only when the UTF-8 text trims to empty.
                    value = new String(payload, pos, end - pos, Charset.forName("CP866")).trim();
                    if (!value.isEmpty()) {
                        result.add(value);
                    }
                }
            }
            pos = end;
        }

        return result;
    }

    /**
     * Checks in priority order: the approve flag in tag 161, then the completion code in tag 165
     * (0 means approved), then the response code in tag 155 ("00" means approved). Any other value
     * found for one of these tags means declined.
     */
    private FinancialOutcomeHint detectTtkFinancialOutcome(byte[] payload) {
        final int tlvOffset = findTlvPayloadOffset(payload);
        if (tlvOffset < 0) {
            return FinancialOutcomeHint.UNKNOWN;
        }

        // The whole payload length is the search bound, so tags are searched from the offset to
        // the end.
        final int dataLen = payload.length;
        final Boolean approve = extractApproveFlag(payload, tlvOffset, dataLen);
        if (approve != null) {
            return approve.booleanValue()
                    ? FinancialOutcomeHint.APPROVED
                    : FinancialOutcomeHint.DECLINED;
        }

        final Integer completionCode = extractLittleEndianIntTagValue(payload, tlvOffset, dataLen, 165);
        if (completionCode != null) {
            return completionCode.intValue() == 0
                    ? FinancialOutcomeHint.APPROVED
                    : FinancialOutcomeHint.DECLINED;
        }

        final String responseCode = extractTextTagValue(payload, tlvOffset, dataLen, 155);
        if (responseCode != null && !responseCode.isEmpty()) {
            return "00".equals(responseCode)
                    ? FinancialOutcomeHint.APPROVED
                    : FinancialOutcomeHint.DECLINED;
        }

        return FinancialOutcomeHint.UNKNOWN;
    }

    /**
     * Returns the index just after the first 0xFF 0xFE pair, or -1. Example: 01 FF FE A1 01 01
     * gives 3. Payloads shorter than four bytes give -1.
     */
    private int findTlvPayloadOffset(byte[] payload) {
        if (payload == null || payload.length < 4) {
            return -1;
        }
        if ((payload[0] & 0xFF) == 0xFF && (payload[1] & 0xFF) == 0xFE) {
            return 2;
        }
        for (int i = 0; i < payload.length - 1; i++) {
            if ((payload[i] & 0xFF) == 0xFF && (payload[i + 1] & 0xFF) == 0xFE) {
                return i + 2;
            }
        }
        return -1;
    }

    private Boolean extractApproveFlag(byte[] payload, int start, int dataLen) {
        final byte[] value = findKnownTagValue(payload, start, dataLen, 161);
        if (value == null || value.length == 0) {
            return null;
        }
        // Text forms are tried first: y, yes or true, and n, no or false, in any letter case.
        final String text = decodeTagText(value);
        if ("y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("n".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        // Any other value is decided by its last byte. Example: a single byte 0x01 trims to empty
        // text, so its last byte makes it TRUE, and 0x00 makes it FALSE.
        return ((value[value.length - 1] & 0xFF) != 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    private Integer extractLittleEndianIntTagValue(byte[] payload, int start, int dataLen, int tag) {
        final byte[] value = findKnownTagValue(payload, start, dataLen, tag);
        if (value == null || value.length == 0) {
            return null;
        }

        // ASCII digits take precedence. Example: bytes 0x30 0x30 read as "00", which gives 0.
        final Integer asciiNumeric = parseAsciiNumericTagValue(value);
        if (asciiNumeric != null) {
            return asciiNumeric;
        }

        if (value.length == 1) {
            return Integer.valueOf(value[0] & 0xFF);
        }
        if (value.length == 2) {
            // Little-endian: bytes 0x05 0x01 give 0x05 | 0x01<<8 = 261.
            return Integer.valueOf((value[0] & 0xFF) | ((value[1] & 0xFF) << 8));
        }
        if (value.length == 4) {
            // With four bytes a set top bit yields a negative int, which is non-zero and therefore
            // a decline.
            return Integer.valueOf((value[0] & 0xFF)
                    | ((value[1] & 0xFF) << 8)
                    | ((value[2] & 0xFF) << 16)
                    | ((value[3] & 0xFF) << 24));
        }
        return null;
    }

    private Integer parseAsciiNumericTagValue(byte[] value) {
        if (value == null || value.length == 0) {
            return null;
        }
        // Limiting the text to at most five digits keeps parseInt within int range.
        final String normalized = decodeTagText(value).replace("\0", "").trim();
        if (!normalized.matches("\\d{1,5}")) {
            return null;
        }
        try {
            return Integer.valueOf(Integer.parseInt(normalized));
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    private String extractTextTagValue(byte[] payload, int start, int dataLen, int tag) {
        final byte[] value = findKnownTagValue(payload, start, dataLen, tag);
        if (value == null || value.length == 0) {
            return null;
        }
        // Removes NUL padding and surrounding spaces. Example: "00" followed by a NUL becomes
        // "00".
        return decodeTagText(value).replace("\0", "").trim();
    }

    // Scans byte by byte for the tag and returns the first value that passes validation
    private byte[] findKnownTagValue(byte[] payload, int start, int dataLen, int expectedTag) {
        if (payload == null || start < 0 || start >= dataLen) {
            return null;
        }

        // Every byte position is tried as a tag. A byte inside another field's value can therefore
        // match, and that candidate is discarded only if its length or content fails validation.
        for (int offset = start; offset < dataLen - 1; offset++) {
            if ((payload[offset] & 0xFF) != expectedTag) {
                continue;
            }
            // The length byte is read unsigned, so a value can be 1 to 255 bytes long, and a
            // length of 0 skips the candidate.
            final int valueLen = payload[offset + 1] & 0xFF;
            if (valueLen <= 0) {
                continue;
            }
            final int valueStart = offset + 2;
            // A value that would run past dataLen is skipped, and the scan carries on at the next
            // byte.
            if (valueStart + valueLen > dataLen) {
                continue;
            }

            final byte[] value = new byte[valueLen];
            System.arraycopy(payload, valueStart, value, 0, valueLen);
            if (isValidKnownTtkValue(expectedTag, value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tag 155 needs 2 or 3 bytes that decode to 2 or 3 digits. Tags 161 and 165 need a length of
     * 1, 2 or 4 bytes. Every other tag is rejected.
     */
    private boolean isValidKnownTtkValue(int tag, byte[] value) {
        if (value == null) {
            return false;
        }

        if (tag == 155) {
            if (value.length != 2 && value.length != 3) {
                return false;
            }
            return decodeTagText(value).trim().matches("\\d{2,3}");
        }

        if (tag == 161 || tag == 165) {
            return value.length == 1 || value.length == 2 || value.length == 4;
        }

        return false;
    }

    private String decodeTagText(byte[] value) {
        final String utf8 = new String(value, StandardCharsets.UTF_8).replace("\0", "").trim();
        final String cp866 = new String(value, Charset.forName("CP866")).replace("\0", "").trim();
        // CP866 is used only when its score is strictly higher, so ties go to UTF-8. Cyrillic
        // CP866 bytes decode in UTF-8 to replacement characters worth 1 point each, while CP866
        // turns them into letters worth 2 points, so CP866 wins.
        return printableScore(cp866) > printableScore(utf8) ? cp866 : utf8;
    }

    private int printableScore(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        int score = 0;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Letters, digits and whitespace score 2, other printable characters score 1, and
            // control characters score 0.
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                score += 2;
            } else if (!Character.isISOControl(c)) {
                score += 1;
            }
        }
        return score;
    }

    /**
     * The match is case-sensitive, so callers lowercase the text first. A null or empty text never
     * matches.
     */
    private static boolean containsAny(String haystack, String... needles) {
        if (haystack == null || haystack.isEmpty()) {
            return false;
        }
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] cloneBytes(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] copy = new byte[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    public enum FinancialOutcomeHint {
        APPROVED,
        DECLINED,
        UNKNOWN
    }
}
