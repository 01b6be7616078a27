/*
 * Turns a terminal response into a map of readable values. parseResponse checks for a two-byte FF
 * FE or FF FF marker, passes the rest to TLV.parseBinaryBuffer, and stores each element's decoded
 * value under a hex tag key. For tags listed in TAG_INFO it also stores the value under the tag's
 * short name. parseValue picks a decoder from the TAG_INFO type and falls back to autoParse, which
 * guesses number, text or hex. Responses without the marker are kept as hex and text, parse errors
 * are reported under "error", and formatResponse renders such a map as text.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TLVDecoder {

    private static final String TAG = "TLVDecoder";

    // Основные теги EMV
    private static final Map<Integer, TagInfo> TAG_INFO = new HashMap<Integer, TagInfo>() {{
        // Основные данные карты
        put(0x42, new TagInfo("Issuer Identification Number", "IIN", String.class));
        put(0x4F, new TagInfo("Application Dedicated File Name", "ADF Name", byte[].class));
        put(0x50, new TagInfo("Application Label", "App Label", String.class));
        put(0x57, new TagInfo("Track 2 Equivalent Data", "Track 2", String.class));
        put(0x5A, new TagInfo("Application Primary Account Number", "PAN", String.class));
        put(0x5F20, new TagInfo("Cardholder Name", "Cardholder", String.class));
        put(0x5F24, new TagInfo("Application Expiration Date", "Exp Date", String.class));
        put(0x5F25, new TagInfo("Application Effective Date", "Eff Date", String.class));
        put(0x5F28, new TagInfo("Issuer Country Code", "Issuer Country", String.class));
        put(0x5F2A, new TagInfo("Transaction Currency Code", "Currency", String.class));
        put(0x5F30, new TagInfo("Service Code", "Service Code", String.class));
        put(0x5F34, new TagInfo("PAN Sequence Number", "PAN Seq", Integer.class));
        put(0x5F36, new TagInfo("Transaction Currency Exponent", "Currency Exp", Integer.class));

        // Данные терминала/транзакции
        put(0x89, new TagInfo("Masked Card Number", "Card Mask", String.class));
        put(0x8A, new TagInfo("Authorization Response Code", "Auth Code", String.class));
        put(0x8C, new TagInfo("Authorization ID", "Auth ID", String.class));
        put(0x8F, new TagInfo("Issuer/Payment System", "Issuer", String.class));
        put(0x90, new TagInfo("Merchant Number", "Merchant ID", String.class));
        put(0x98, new TagInfo("Retrieval Reference Number", "RRN", String.class));
        put(0x9A, new TagInfo("Transaction Date", "Date", String.class));
        put(0x9C, new TagInfo("Transaction Type", "Type", Integer.class));
        put(0x9D, new TagInfo("Terminal Unique Number", "Terminal ID", String.class));

        // Дополнительные теги (0x5F34 и 0x5F36 переопределяют записи выше)
        put(0xA4, new TagInfo("Sber Card Flag", "Sber Flag", Boolean.class));
        put(0xA5, new TagInfo("Operation Completion Code", "Result Code", Integer.class));
        put(0x5F03, new TagInfo("Loyalty Program Number", "Loyalty ID", String.class));
        put(0x5F06, new TagInfo("Card Expiration Date", "Card Exp", String.class));
        // This put comes after the earlier 0x5F34 entry, so the map keeps it: values of tag 0x5F34
        // are read as a little-endian Long and stored under "Amount", and "PAN Seq" is never
        // produced.
        put(0x5F34, new TagInfo("Amount", "Amount", Long.class));
        put(0x5F35, new TagInfo("Amount Cashback", "Cashback", Long.class));
        put(0x5F36, new TagInfo("Card Hash", "Card Hash", String.class));
        put(0x5F37, new TagInfo("Operation Date", "Op Date", String.class));
        put(0x5F38, new TagInfo("Operation Time", "Op Time", String.class));
        put(0x5F39, new TagInfo("Encrypted Data Block", "Enc Data", byte[].class));
    }};

    /**
     * Информация о теге
     */
    private static class TagInfo {
        String description;
        String shortName;
        /**
         * Decides which decoder parseValue uses. Any type other than String, Integer, Long and
         * Boolean, such as byte[] here, goes to autoParse.
         */
        Class<?> type;

        TagInfo(String description, String shortName, Class<?> type) {
            this.description = description;
            this.shortName = shortName;
            this.type = type;
        }
    }

    /**
     * Парсинг ответа от терминала
     */
    public static Map<String, Object> parseResponse(byte[] response) {
        // Keys mix hex tag keys such as "0x5A" and "0x5F20", short names such as "PAN", and the
        // fixed keys "raw", "ascii" and "error".
        Map<String, Object> result = new HashMap<>();

        // Null or empty input gives an empty map.
        if (response == null || response.length == 0) {
            return result;
        }

        try {
            // Проверка начала TLV ответа
            if (response.length >= 2 &&
                    (response[0] & 0xFF) == 0xFF &&
                    (response[1] & 0xFE) == 0xFE) {

                // The second byte is masked with 0xFE, so both FF FE and FF FF count as the
                // marker.
                Log.i(TAG, "TLV response detected, length: " + response.length);

                // Парсим TLV данные (начиная с байта 2)
                byte[] tlvData = new byte[response.length - 2];
                // Skips the two marker bytes. The remainder must be a run of complete TLV
                // elements, or parseBinaryBuffer throws.
                System.arraycopy(response, 2, tlvData, 0, response.length - 2);

                List<TLV> tlvList = TLV.parseBinaryBuffer(tlvData);

                for (TLV tlv : tlvList) {
                    int tagId = tlv.getTag().getTag();
                    byte[] value = tlv.getValue();

                    // Сохраняем сырое значение
                    String rawKey = String.format("0x%02X", tagId);
                    // The same decoded object goes under both keys. An empty value decodes to
                    // null, and the keys are still put into the map.
                    Object parsedValue = parseValue(tagId, value);
                    result.put(rawKey, parsedValue);

                    // Сохраняем с описательным именем
                    if (TAG_INFO.containsKey(tagId)) {
                        TagInfo info = TAG_INFO.get(tagId);
                        result.put(info.shortName, parsedValue);
                        Log.d(TAG, String.format("Tag %s (%s): %s", rawKey, info.description, parsedValue));
                    } else {
                        Log.d(TAG, String.format("Unknown tag %s: %s", rawKey, bytesToHex(value)));
                    }
                }
            } else {
                Log.w(TAG, "Not a TLV response");
                // Without the marker, the bytes are kept unparsed, both as hex and as text decoded
                // with the platform default charset.
                result.put("raw", bytesToHex(response));
                result.put("ascii", new String(response).trim());
            }

        } catch (Exception e) {
            // An exception from parseBinaryBuffer leaves no tag entries, since that method returns
            // nothing on failure. The map then holds only "error" and "raw".
            Log.e(TAG, "Error parsing response", e);
            result.put("error", e.getMessage());
            result.put("raw", bytesToHex(response));
        }

        return result;
    }

    /**
     * Парсинг значения в зависимости от типа тега
     */
    private static Object parseValue(int tagId, byte[] value) {
        // Empty values decode to null before any type is consulted.
        if (value == null || value.length == 0) {
            return null;
        }

        if (TAG_INFO.containsKey(tagId)) {
            TagInfo info = TAG_INFO.get(tagId);
            Class<?> type = info.type;

            if (type == String.class) {
                return parseString(value);
            } else if (type == Integer.class) {
                return parseInt(value);
            } else if (type == Long.class) {
                return parseLong(value);
            } else if (type == Boolean.class) {
                return parseBoolean(value);
            }
        }

        // Автоматическое определение типа для неизвестных тегов и прочих типов
        return autoParse(value);
    }

    /**
     * Decodes as UTF-8, then trims and strips NUL characters, so a zero-padded field such as 31 32
     * 00 00 becomes "12". The String constructor replaces malformed bytes instead of throwing.
     */
    private static String parseString(byte[] data) {
        try {
            // Попытка декодировать как UTF-8 строку
            String str = new String(data, "UTF-8").trim();
            // Удаляем нулевые байты
            return str.replaceAll("\0", "").trim();
        } catch (Exception e) {
            return bytesToHex(data);
        }
    }

    /**
     * Reads 1, 2 or 4 bytes little-endian, so 10 27 gives 10000. Two-byte values are masked to
     * stay unsigned, while four-byte values keep their sign. Any other length gives null, and that
     * null is stored as the value.
     */
    private static Integer parseInt(byte[] data) {
        if (data.length == 1) {
            return data[0] & 0xFF;
        } else if (data.length == 2) {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
        } else if (data.length == 4) {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return null;
    }

    /**
     * Accepts only 4 or 8 little-endian bytes. A four-byte value is sign-extended by the
     * int-to-long cast, so FF FF FF FF gives -1.
     */
    private static Long parseLong(byte[] data) {
        if (data.length == 4) {
            return (long) ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else if (data.length == 8) {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }
        return null;
    }

    /**
     * Any nonzero single byte is true, and any other length gives null.
     */
    private static Boolean parseBoolean(byte[] data) {
        if (data.length == 1) {
            return data[0] != 0;
        }
        return null;
    }

    /**
     * The digit check runs first, so "0042" becomes the Integer 42 rather than text. Up to nine
     * digits go to Integer and longer runs to Long. A run too long for a long fails to parse and
     * is kept as text. Text with any character outside printable ASCII, or empty after trimming,
     * falls back to hex of the raw bytes.
     */
    private static Object autoParse(byte[] data) {
        // Попытка определить тип автоматически
        String str = parseString(data);

        // Если строка из цифр, попробуем как число
        if (str.matches("[0-9]+")) {
            try {
                if (str.length() <= 9) { // Для чисел до 999,999,999
                    return Integer.parseInt(str);
                } else {
                    return Long.parseLong(str);
                }
            } catch (Exception e) {
                // игнорируем
            }
        }

        // Если строка содержит непечатаемые символы, вернем hex
        if (!str.matches("[\\x20-\\x7E]+")) {
            return bytesToHex(data);
        }

        return str;
    }

    /**
     * Writes two uppercase hex digits per byte with no separators, so {0x0A, 0xFF} gives "0AFF".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Форматирует результат для красивого вывода
     */
    public static String formatResponse(Map<String, Object> data) {
        // First prints the importantTags fields that are present, in that order. Then it prints
        // every key that is not made only of letters and spaces.
        StringBuilder sb = new StringBuilder();
        sb.append("=== Transaction Response ===\n");

        // Сначала выводим основные поля
        String[] importantTags = {"Card Mask", "RRN", "Auth ID", "Amount", "Card Exp"};

        for (String tag : importantTags) {
            if (data.containsKey(tag)) {
                sb.append(String.format("%-12s: %s\n", tag, data.get(tag)));
            }
        }

        sb.append("\n--- All Tags ---\n");
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Hex keys such as "0x5A" and short names with digits such as "Track 2" are printed
            // here. Keys such as "raw", "error" and "Card Mask" are left out of this section.
            if (!entry.getKey().matches("[a-zA-Z ]+")) { // пропускаем ключи, состоящие только из букв и пробелов
                sb.append(String.format("%-8s: %s\n", entry.getKey(), entry.getValue()));
            }
        }

        return sb.toString();
    }
}
