package ru.lorvibex.sber_acquiring.upos;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Универсальный парсер ответов терминала.
 *
 * Автоматически определяет формат данных и парсит:
 * - MSB фреймы (STX...ETX с Base64)
 * - Чистые TLV ответы
 * - Текстовые ответы
 * - Бинарные данные
 *
 * Использование:
 * ParsedResponse result = TerminalResponseParser.parse(rawBytes);
 */
public class TerminalResponseParser {

    private static final String TAG = "TerminalParser";

    // Протокольные символы
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte PROTOCOL_MSB = 0x23;   // '#'
    private static final byte PROTOCOL_INFO = 0x21;  // '!'

    // TLV маркер
    private static final byte TLV_MARKER_1 = (byte) 0xFF;
    /**
     * The marker check masks the low bit of the second byte, so both FF FE and FF FF are accepted.
     */
    private static final byte TLV_MARKER_2 = (byte) 0xFE;

    // Типы тегов для парсинга
    private enum TagType {
        STRING,      // ASCII строка
        INTEGER,     // Число (1-4 байта)
        LONG,        // Длинное число (4-8 байт)
        DATE,        // DD/MM/YY
        TIME,        // HH:MM:SS
        AMOUNT,      // Сумма
        BINARY,      // Сырые байты
        AUTO         // Автоопределение
    }

    // Типы ответа
    public enum ResponseType {
        MSB_FRAME,      // STX...ETX Base64 фрейм
        TLV_RESPONSE,   // Чистые TLV данные
        BINARY,         // Бинарные данные
        TEXT,           // Текстовый ответ
        ERROR,          // Ошибка парсинга
        UNKNOWN
    }

    /**
     * Результат парсинга
     */
    public static class ParsedResponse {
        /**
         * success stays false until a sub-parser finishes. Tag values may be null, String, Integer
         * or Long.
         */
        public boolean success = false;
        public String error = null;
        public ResponseType type = ResponseType.UNKNOWN;

        // Распарсенные данные
        public Map<Integer, Object> tags = new HashMap<>();

        // Метаданные
        public Map<String, Object> metadata = new HashMap<>();

        // Исходные данные
        public byte[] rawData = null;
        public String hexDump = null;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Terminal Response ===\n");
            sb.append("Type: ").append(type).append("\n");
            sb.append("Success: ").append(success).append("\n");

            if (error != null) {
                sb.append("Error: ").append(error).append("\n");
            }

            sb.append("\n--- Tags (").append(tags.size()).append(") ---\n");
            // HashMap order is not stable. Keys print with at least two hex digits, for example
            // 0x5F02.
            for (Map.Entry<Integer, Object> entry : tags.entrySet()) {
                sb.append(String.format("%-8s: %s\n",
                        String.format("0x%02X", entry.getKey()),
                        formatValue(entry.getValue())));
            }

            sb.append("\n--- Metadata ---\n");
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }

            return sb.toString();
        }

        private String formatValue(Object value) {
            if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                // Arrays over 32 bytes show only the first 16. For 40 bytes this gives 32 hex
                // characters followed by "... (40 bytes)".
                if (bytes.length <= 32) {
                    return bytesToHex(bytes) + " (" + bytes.length + " bytes)";
                } else {
                    return bytesToHex(Arrays.copyOf(bytes, 16)) + "... (" + bytes.length + " bytes)";
                }
            } else if (value instanceof String) {
                return "\"" + value + "\"";
            } else if (value instanceof Number) {
                return value.toString();
            } else if (value instanceof Boolean) {
                return value.toString();
            } else if (value instanceof List) {
                return "List(" + ((List<?>) value).size() + ")";
            } else if (value instanceof Map) {
                return "Map(" + ((Map<?, ?>) value).size() + ")";
            }
            return String.valueOf(value);
        }
    }

    /**
     * Главный метод парсинга
     *
     * @param rawData сырые байты от терминала
     * @return распарсенный результат
     */
    public static ParsedResponse parse(byte[] rawData) {
        ParsedResponse result = new ParsedResponse();
        result.rawData = rawData;
        result.hexDump = rawData != null ? bytesToHex(rawData) : null;

        if (rawData == null || rawData.length == 0) {
            result.error = "Empty data";
            return result;
        }

        // Sub-parsers return their own result object, so rawData and hexDump are set only on
        // empty, binary and error results.
        try {
            // Автоматическое определение типа формата

            // 1. MSB фрейм (STX...ETX)
            if (rawData.length >= 3 && rawData[0] == STX && rawData[rawData.length - 1] == ETX) {
                // Checked first. The 3-byte minimum covers STX, the protocol byte and ETX.
                return parseMsbFrame(rawData);
            }

            // 2. TLV с маркером FFFE/FFFF
            if (rawData.length >= 2 &&
                    rawData[0] == TLV_MARKER_1 &&
                    (rawData[1] & 0xFE) == (TLV_MARKER_2 & 0xFE)) {
                return parseTlvResponse(rawData);
            }

            // 3. Текстовый ответ
            if (isProbablyText(rawData)) {
                // Tried after both framed formats, so a frame is never taken as text.
                return parseTextResponse(rawData);
            }

            // 4. Иначе считаем данные бинарными
            result.type = ResponseType.BINARY;
            result.metadata.put("length", rawData.length);
            result.metadata.put("firstBytes", bytesToHex(Arrays.copyOf(rawData, Math.min(16, rawData.length))));
            result.success = true;

        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
            result.error = e.getMessage();
            // Only this outer catch sets ERROR. A failure inside a sub-parser keeps that parser's
            // type and leaves success false.
            result.type = ResponseType.ERROR;
        }

        return result;
    }

    /**
     * Парсинг MSB фрейма (STX...ETX)
     */
    private static ParsedResponse parseMsbFrame(byte[] rawData) {
        ParsedResponse result = new ParsedResponse();
        result.type = ResponseType.MSB_FRAME;

        try {
            // Извлекаем компоненты фрейма
            result.metadata.put("stx", true);
            result.metadata.put("etx", true);
            // rawData[1] is the protocol byte. Values other than '#' and '!' are stored as hex.
            result.metadata.put("protocol", rawData[1] == PROTOCOL_MSB ? "#" :
                    rawData[1] == PROTOCOL_INFO ? "!" : String.format("0x%02X", rawData[1]));

            // Извлекаем Base64 данные (между протоколом и ETX)
            byte[] base64Bytes = Arrays.copyOfRange(rawData, 2, rawData.length - 1);
            // trim drops whitespace and control characters around the payload before decoding.
            String base64String = new String(base64Bytes).trim();
            result.metadata.put("base64", base64String);
            result.metadata.put("base64Length", base64String.length());

            // Декодируем Base64
            try {
                // The Android decoder throws on bad input. The catch below records base64Error and
                // leaves success false.
                byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
                // The payload goes back through parse(), so it may be TLV, text, binary or another
                // frame. Only tags, metadata, success and error are copied. An empty payload (STX,
                // protocol, ETX only) therefore gives success false with "Empty data".
                result.metadata.put("decodedLength", decodedBytes.length);

                // Рекурсивно парсим декодированные данные
                ParsedResponse tlvResult = parse(decodedBytes);

                // Копируем теги из внутреннего парсинга
                result.tags.putAll(tlvResult.tags);
                result.metadata.putAll(tlvResult.metadata);
                result.success = tlvResult.success;
                result.error = tlvResult.error;

            } catch (Exception e) {
                Log.e(TAG, "Base64 decode error", e);
                result.metadata.put("base64Error", e.getMessage());
            }

        } catch (Exception e) {
            result.error = "MSB parse error: " + e.getMessage();
        }

        return result;
    }

    /**
     * Парсинг TLV ответа
     */
    private static ParsedResponse parseTlvResponse(byte[] rawData) {
        ParsedResponse result = new ParsedResponse();
        result.type = ResponseType.TLV_RESPONSE;

        try {
            result.metadata.put("tlvMarker", true);

            // Убираем маркер FFFE/FFFF и парсим TLV
            byte[] tlvData = Arrays.copyOfRange(rawData, 2, rawData.length);
            result.metadata.put("tlvLength", tlvData.length);

            // Используем существующий парсер TLV
            List<TLV> tlvList = TLV.parseBinaryBuffer(tlvData);
            result.metadata.put("tagCount", tlvList.size());

            for (TLV tlv : tlvList) {
                int tagCode = tlv.getTag().getTag();
                Object parsedValue = parseTagValue(tagCode, tlv.getValue());
                // Tags are keyed by code, so a repeated tag keeps only its last value.
                result.tags.put(tagCode, parsedValue);

                // Добавляем читаемое имя тега если известно
                String tagName = getTagName(tagCode);
                if (tagName != null) {
                    // Known tags also get a metadata entry holding their code, for example tag_PAN
                    // -> 0x89.
                    result.metadata.put("tag_" + tagName, tagCode);
                }
            }

            result.success = true;

        } catch (Exception e) {
            Log.e(TAG, "TLV parse error", e);
            // The type stays TLV_RESPONSE and success stays false.
            result.error = e.getMessage();
        }

        return result;
    }

    /**
     * Парсинг текстового ответа
     */
    private static ParsedResponse parseTextResponse(byte[] rawData) {
        ParsedResponse result = new ParsedResponse();
        result.type = ResponseType.TEXT;

        try {
            // Пытаемся декодировать как ASCII/CP866
            String text = new String(rawData, "ASCII").trim();

            // Если есть непечатаемые ASCII символы, пробуем CP866
            if (!text.matches("[\\x20-\\x7E]*")) {
                // The check runs after trim, so CR or LF at the ends do not force CP866. CR or LF
                // inside the text do force it, and so does any byte above 0x7F, because it decodes
                // as a replacement character. If the runtime lacks Cp866, the exception is caught
                // and success stays false.
                text = new String(rawData, "Cp866").trim();
                result.metadata.put("encoding", "CP866");
            } else {
                result.metadata.put("encoding", "ASCII");
            }

            result.metadata.put("text", text);
            result.metadata.put("length", rawData.length);
            result.success = true;

        } catch (Exception e) {
            result.error = e.getMessage();
        }

        return result;
    }

    /**
     * Парсинг значения тега с автоопределением типа
     */
    private static Object parseTagValue(int tagCode, byte[] value) {
        // Empty values are stored as null in the tags map.
        if (value == null || value.length == 0) {
            return null;
        }

        // Определяем тип данных по тегу
        TagType type = guessTagType(tagCode);

        // guessTagType returns only STRING, INTEGER, BINARY or AUTO. Types without a case here,
        // including BINARY, go to autoParse().
        switch (type) {
            case STRING:
                return parseString(value);

            case INTEGER:
                return parseInt(value);

            case LONG:
                return parseLong(value);

            case DATE:
                return parseDate(value);

            case TIME:
                return parseTime(value);

            case AMOUNT:
                return parseAmount(value);

            default:
                return autoParse(value);
        }
    }

    /**
     * Определяет тип данных для тега на основе известных тегов
     */
    private static TagType guessTagType(int tagCode) {
        // Строковые теги
        if (tagCode == 0x01 || tagCode == 0x02 || tagCode == 0x03 || tagCode == 0x04 ||  // CLIENT_MID, ECR, ERN, AMT
                tagCode == 0x0C ||  // CLIENT_AUT_CODE
                tagCode == 0x18 ||  // CLIENT_RRN
                tagCode == 0x81 || tagCode == 0x82 || tagCode == 0x83 || tagCode == 0x84 ||  // SERVER_MID, ECR, ERN, AMT
                tagCode == 0x89 ||  // PAN
                tagCode == 0x8B ||  // SERVER_TSN
                tagCode == 0x8C ||  // SERVER_AUT_CODE
                tagCode == 0x8D ||  // SERVER_DATE
                tagCode == 0x8E ||  // SERVER_TIME
                tagCode == 0x8F ||  // ISSUER_NAME
                tagCode == 0x90 ||  // MERCHANT_ID
                tagCode == 0x98 ||  // SERVER_RRN
                tagCode == 0x9B ||  // RESPONSE_CODE
                tagCode == 0x9D ||  // TERMINAL_ID
                tagCode == 0xA0 ||  // ERROR_TEXT
                tagCode == 0xA1 ||  // APPROVE
                tagCode == 0xA4 ||  // IS_OWN
                tagCode == 0x5F02 ||  // DEPARTMENT_INDEX
                tagCode == 0x5F03 ||  // LLT_ID
                tagCode == 0x5F04 ||  // CLIENT_NAME
                tagCode == 0x5F05 ||  // UPOS_MESSAGE
                tagCode == 0x5F06 ||  // CARD_EXPDATE
                tagCode == 0x5F07 ||  // PILOT_OPER_TYPE
                tagCode == 0x5F0A ||  // REQUEST_ID
                tagCode == 0x5F0C ||  // TRX_FLAGS
                tagCode == 0x5F0D ||  // CARD_TYPE
                tagCode == 0x5F33 ||  // SERVER_AMT_C
                tagCode == 0x5F36 ||  // MSB_HASH
                tagCode == 0x5F58) {  // SBP_ORDER_URL
            // The lists are checked in order STRING, INTEGER, BINARY, so a code in more than one
            // list takes the first. Codes in none of them get AUTO.
            return TagType.STRING;
        }

        // Числовые теги
        if (tagCode == 0x3E ||  // BUFFER_SIZE
                tagCode == 0x9C ||  // CHEQUE_IN_ASCII
                tagCode == 0xA5 ||  // ERROR_CODE
                tagCode == 0x1F70 ||  // SERVER_STATE
                tagCode == 0x1F7C ||  // TIMEOUT
                tagCode == 0x5F34 ||  // MSB_SERVER_AMT
                tagCode == 0x5F35 ||  // MSB_SERVER_AMT_C
                tagCode == 0x5F37 ||  // MSB_DATE
                tagCode == 0x5F38 ||  // MSB_TIME
                tagCode == 0x5F40 ||  // NEXTIDX
                tagCode == 0x5F59 ||  // ENTRYMODE
                tagCode == 0x5F5A) {
            return TagType.INTEGER;
        }

        // Бинарные теги
        if (tagCode == 0x17 ||  // TRACK2
                tagCode == 0x19 ||  // EXTRA_DATA
                tagCode == 0x5F01 ||
                tagCode == 0x5F39 ||  // ENCDATA
                tagCode == 0x5F3A ||  // PING_INFO
                tagCode == 0x5F4E ||
                tagCode == 0x5F55) {
            return TagType.BINARY;
        }

        return TagType.AUTO;
    }

    /**
     * Парсинг как строки (с очисткой)
     */
    private static String parseString(byte[] value) {
        try {
            // Trim, strip NULs, then trim again, because removing NULs can leave spaces at the
            // ends.
            String str = new String(value, "UTF-8").trim().replaceAll("\0", "").trim();

            // Если строка пустая или содержит недопустимые символы - пробуем CP866
            if (str.isEmpty() || !str.matches("[\\x20-\\x7E\u0430-\u044F\u0410-\u042F\u0451\u0401]*")) {
                // Пробуем CP866
                str = new String(value, "Cp866").trim().replaceAll("\0", "").trim();
            }

            // Invalid UTF-8 fails the regex and is re-read as CP866. An all-NUL or blank value
            // gives an empty string.
            return str;
        } catch (Exception e) {
            return bytesToHex(value);
        }
    }

    /**
     * Парсинг как целое число
     */
    private static Integer parseInt(byte[] value) {
        // Little-endian, and only 1, 2 or 4 bytes are handled; other lengths give null. Two bytes
        // are unsigned: 34 12 -> 0x1234 = 4660. Four bytes are signed: FF FF FF FF -> -1.
        if (value.length == 1) {
            return value[0] & 0xFF;
        } else if (value.length == 2) {
            return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        } else if (value.length == 4) {
            return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return null;
    }

    /**
     * Парсинг как длинное число
     */
    private static Long parseLong(byte[] value) {
        // Four bytes are sign-extended. Lengths other than 4 or 8 give null.
        if (value.length == 4) {
            return (long) ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else if (value.length == 8) {
            return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }
        return null;
    }

    /**
     * Парсинг даты (DD/MM/YY)
     */
    private static String parseDate(byte[] value) {
        String str = parseString(value);
        // Преобразуем DDMMYY в DD/MM/YY
        if (str.length() == 6) {
            // For example "123456" -> "12/34/56". Other lengths are returned unchanged.
            return str.substring(0, 2) + "/" + str.substring(2, 4) + "/" + str.substring(4, 6);
        }
        return str;
    }

    /**
     * Парсинг времени (HH:MM:SS)
     */
    private static String parseTime(byte[] value) {
        String str = parseString(value);
        // Преобразуем HHMMSS в HH:MM:SS
        if (str.length() == 6) {
            // For example "123456" -> "12:34:56". Other lengths are returned unchanged.
            return str.substring(0, 2) + ":" + str.substring(2, 4) + ":" + str.substring(4, 6);
        }
        return str;
    }

    /**
     * Парсинг суммы
     */
    private static Long parseAmount(byte[] value) {
        // Binary is tried first, so an ASCII amount of 4 or 8 bytes is read as a number. "1000" is
        // 31 30 30 30, giving 0x30303031 = 808464433. Only other lengths reach the string path.
        Long amount = parseLong(value);
        if (amount != null) {
            return amount;
        }

        // Если не удалось как число, пробуем как строку
        String str = parseString(value);
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Автоматическое определение типа
     */
    private static Object autoParse(byte[] value) {
        // Сначала пробуем как строку
        String str = parseString(value);

        // Если строка выглядит как число - возвращаем число
        if (str.matches("[0-9]+")) {
            try {
                // Up to 9 digits always fits in an int, whose largest 9-digit value is 999999999.
                // Leading zeros are lost: "000123" -> 123. More than 19 digits overflow Long and
                // fall through to the text check.
                if (str.length() <= 9) {
                    return Integer.parseInt(str);
                }
                return Long.parseLong(str);
            } catch (Exception e) {
                // Продолжаем
            }
        }

        // Если строка печатная - возвращаем строку
        if (str.matches("[\\x20-\\x7E\u0430-\u044F\u0410-\u042F\u0451\u0401]+")) {
            // Both patterns need at least one character, so an empty string ends as hex. For
            // example 00 00 -> "0000".
            return str;
        }

        // Иначе возвращаем как hex
        return bytesToHex(value);
    }

    /**
     * Получить читаемое имя тега
     */
    private static String getTagName(int tagCode) {
        // Used only for metadata keys. 0xA3 and 0x1F71 have names here but appear in no type list,
        // so they parse as AUTO.
        switch (tagCode) {
            case 0x01: return "CLIENT_MID";
            case 0x02: return "CLIENT_ECR";
            case 0x03: return "CLIENT_ERN";
            case 0x04: return "CLIENT_AMT";
            case 0x0C: return "CLIENT_AUT_CODE";
            case 0x17: return "TRACK2";
            case 0x18: return "CLIENT_RRN";
            case 0x19: return "EXTRA_DATA";
            case 0x3E: return "BUFFER_SIZE";
            case 0x81: return "SERVER_MID";
            case 0x82: return "SERVER_ECR";
            case 0x83: return "SERVER_ERN";
            case 0x84: return "SERVER_AMT";
            case 0x89: return "PAN";
            case 0x8B: return "SERVER_TSN";
            case 0x8C: return "SERVER_AUT_CODE";
            case 0x8D: return "SERVER_DATE";
            case 0x8E: return "SERVER_TIME";
            case 0x8F: return "ISSUER_NAME";
            case 0x90: return "MERCHANT_ID";
            case 0x98: return "SERVER_RRN";
            case 0x9B: return "RESPONSE_CODE";
            case 0x9C: return "CHEQUE_IN_ASCII";
            case 0x9D: return "TERMINAL_ID";
            case 0xA0: return "ERROR_TEXT";
            case 0xA1: return "APPROVE";
            case 0xA3: return "HASH";
            case 0xA4: return "IS_OWN";
            case 0xA5: return "ERROR_CODE";
            case 0x1F70: return "SERVER_STATE";
            case 0x1F71: return "SERVER_MSG";
            case 0x1F7C: return "TIMEOUT";
            case 0x5F02: return "DEPARTMENT_INDEX";
            case 0x5F03: return "LLT_ID";
            case 0x5F04: return "CLIENT_NAME";
            case 0x5F05: return "UPOS_MESSAGE";
            case 0x5F06: return "CARD_EXPDATE";
            case 0x5F07: return "PILOT_OPER_TYPE";
            case 0x5F0A: return "REQUEST_ID";
            case 0x5F0C: return "TRX_FLAGS";
            case 0x5F0D: return "CARD_TYPE";
            case 0x5F33: return "SERVER_AMT_C";
            case 0x5F34: return "MSB_SERVER_AMT";
            case 0x5F35: return "MSB_SERVER_AMT_C";
            case 0x5F36: return "MSB_HASH";
            case 0x5F37: return "MSB_DATE";
            case 0x5F38: return "MSB_TIME";
            case 0x5F39: return "ENCDATA";
            case 0x5F3A: return "PING_INFO";
            case 0x5F40: return "NEXTIDX";
            case 0x5F58: return "SBP_ORDER_URL";
            case 0x5F59: return "ENTRYMODE";
            default: return null;
        }
    }

    /**
     * Проверяет, является ли данные текстовыми
     */
    private static boolean isProbablyText(byte[] data) {
        if (data.length == 0) return false;

        int printableCount = 0;
        for (byte b : data) {
            int val = b & 0xFF;
            if ((val >= 0x20 && val <= 0x7E) ||  // ASCII printable
                    (val >= 0x80 && val <= 0xAF) ||  // Cyrillic in CP866
                    (val >= 0xE0 && val <= 0xF1) ||  // Cyrillic р-я, Ё and ё in CP866
                    val == 0x0A || val == 0x0D) {     // LF, CR
                printableCount++;
            }
        }

        // The ratio must be strictly over 0.8. Ten bytes with 8 counted give 0.8 and are not text;
        // with 9 counted they give 0.9 and are. Tab and bytes 0xB0–0xDF and 0xF2–0xFF do not count.
        return (double) printableCount / data.length > 0.8;
    }

    /**
     * Byte array to hex string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase digits per byte, with no separators. A null array throws.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Форматирование результата для лога/отладки
     */
    public static String formatParsedResponse(ParsedResponse response) {
        return response.toString();
    }
}
