/*
 * Calls non-public decision methods of SberAcquiringPlugin through reflection, on a plug-in that
 * is never registered with an engine, so no channel or USB is involved. The inputs are the text
 * and bytes a terminal can return: approve flags, status codes, known tag values, receipt wording,
 * and raw responses with or without a tag block. Several checks expect null rather than false,
 * because these methods return null for input they cannot classify.
 */
package ru.lorvibex.sber_acquiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.lorvibex.sber_acquiring.upos.TransactionSessionResult;

/** The plug-in's decision rules, on the values a terminal can send. */
@RunWith(RobolectricTestRunner.class)
public class SberAcquiringRulesTest {
  private final SberAcquiringPlugin plugin = new SberAcquiringPlugin();

  /**
   * getDeclaredMethod matches the exact declared parameter type, so callers pass Object.class or
   * String.class as the method declares it, not the argument's class. An exception thrown inside
   * the method reaches the test wrapped in InvocationTargetException.
   */
  private Object rule(String name, Class<?> type, Object argument) throws Exception {
    Method method = SberAcquiringPlugin.class.getDeclaredMethod(name, type);
    method.setAccessible(true);
    return method.invoke(plugin, argument);
  }

  @Test
  public void approveFlagWords() throws Exception {
    // The flag has three outcomes: "Y" is true, "n", "No" and "0x00" are false, and an unknown
    // word such as "maybe" is null.
    assertEquals(true, rule("parseApproveFlag", Object.class, "Y"));
    assertEquals(false, rule("parseApproveFlag", Object.class, "n"));
    assertEquals(false, rule("parseApproveFlag", Object.class, "No"));
    assertEquals(false, rule("parseApproveFlag", Object.class, "0x00"));
    assertNull(rule("parseApproveFlag", Object.class, "maybe"));
  }

  @Test
  public void completionAndStatusCodes() throws Exception {
    // A 0x or 0X prefix makes the text hex, so "0x1101" gives 4353.
    assertEquals(4353, rule("parseNumericStatusCode", Object.class, "0x1101"));
    assertEquals(0, rule("parseNumericStatusCode", Object.class, "0X0"));
    // The NUL bytes around the digit are stripped before parsing, giving 7.
    assertEquals(7, rule("parseNumericStatusCode", Object.class, "\0" + "7\0"));
    assertNull(rule("parseNumericStatusCode", Object.class, "123456"));
    // Unprefixed "1a" is not read as hex, so it gives null.
    assertNull(rule("parseNumericStatusCode", Object.class, "1a"));
    // Only the number before the comma is returned, and a non-numeric part there gives null.
    assertEquals(0, rule("parseSbPilotStatusCode", String.class, "0,Одобрено"));
    assertEquals(12, rule("parseSbPilotStatusCode", String.class, "12,Отказ"));
    assertNull(rule("parseSbPilotStatusCode", String.class, "ab,cd"));
  }

  @Test
  public void knownTagValues() throws Exception {
    // Takes a tag number and its raw ASCII value. 0x9B accepts two digits but not "0A", 0x98
    // accepts twelve digits, and 0x89 accepts a masked number such as 220220******1234.
    Method valid = SberAcquiringPlugin.class.getDeclaredMethod("isValidKnownTag", int.class, byte[].class);
    valid.setAccessible(true);
    assertEquals(true, valid.invoke(plugin, 0x9B, ascii("00")));
    assertEquals(false, valid.invoke(plugin, 0x9B, ascii("0A")));
    assertEquals(true, valid.invoke(plugin, 0x98, ascii("123456789012")));
    assertEquals(false, valid.invoke(plugin, 0x98, ascii("12345678901X")));
    assertEquals(true, valid.invoke(plugin, 0x89, ascii("220220******1234")));
    assertEquals(false, valid.invoke(plugin, 0x89, ascii("22*0220221234")));
    assertEquals(true, valid.invoke(plugin, 0x5F06, ascii("12/27")));
  }

  @Test
  public void declineAndApprovalWords() throws Exception {
    for (String decline : new String[] {"НЕДОСТАТОЧНО СРЕДСТВ", "Отказ", "Ошибка связи", "declined"}) {
      assertEquals(decline, true, rule("containsDeclineText", String.class, decline));
    }
    assertEquals(false, rule("containsDeclineText", String.class, "ОДОБРЕНО"));

    // applyReceiptHeuristics writes flags into the map it is given instead of returning them.
    Method receipt = SberAcquiringPlugin.class.getDeclaredMethod(
        "applyReceiptHeuristics", Map.class, String.class);
    receipt.setAccessible(true);
    Map<String, Object> approved = new HashMap<>();
    receipt.invoke(plugin, approved, "ОПЛАТА\nОДОБРЕНО");
    assertEquals(true, approved.get("receiptApprovedTextSeen"));
    Map<String, Object> canceled = new HashMap<>();
    receipt.invoke(plugin, canceled, "ОПЕРАЦИЯ ОТМЕНЕНА");
    assertEquals(true, canceled.get("receiptDeclineTextSeen"));
    Map<String, Object> plain = new HashMap<>();
    receipt.invoke(plugin, plain, "СВЕРКА ИТОГОВ");
    // Text with neither approval nor decline wording adds no keys, not even false flags.
    assertTrue(plain.isEmpty());
  }

  @Test
  public void headerResponseFieldsAndTags() throws Exception {
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    // A ten-byte header comes first, and bytes 4 to 7 are little-endian: 78 56 34 12 reads as
    // 0x12345678, which becomes requestId "12345678".
    response.write(new byte[] {0x00, 0x5E, 0x00, 0x40, 0x78, 0x56, 0x34, 0x12, 0x00, 0x00});
    // After the header come NUL-terminated UTF-8 fields in order: status text, card text and RRN.
    for (String field : new String[] {"0,ОДОБРЕНО", "VISA 220220******1234", "123456789012"}) {
      response.write(field.getBytes(StandardCharsets.UTF_8));
      response.write(0);
    }
    // FF FE opens the tag block. Each tag is its number, a one-byte length and then the value;
    // here that is 0xA5 with four zero bytes.
    response.write(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xA5, 0x04, 0, 0, 0, 0});
    Method build = SberAcquiringPlugin.class.getDeclaredMethod(
        "buildTransactionResult", byte[].class, TransactionSessionResult.class);
    build.setAccessible(true);
    Map<?, ?> result = (Map<?, ?>) build.invoke(plugin, response.toByteArray(), null);

    assertEquals("12345678", result.get("requestId"));
    // Status code 0 is the number before the comma in the first field, and ОДОБРЕНО in that field
    // sets successTextDetected.
    assertEquals(0, result.get("statusCode"));
    assertEquals("VISA 220220******1234", result.get("cardNumber"));
    assertEquals("123456789012", result.get("rrn"));
    assertEquals(true, result.get("successTextDetected"));
    assertTrue(((Map<?, ?>) result.get("tags")).containsKey("0xA5"));
    assertEquals("approved", result.get("status"));
    assertFalse(result.containsKey("declineReason"));
  }

  @Test
  public void reversalAndAbortResponses() throws Exception {
    Method parse = SberAcquiringPlugin.class.getDeclaredMethod("parseResponse", byte[].class);
    parse.setAccessible(true);
    // Tag 0x98 with length 0x0C carries twelve RRN digits, and that alone is enough for success.
    Map<?, ?> ok = (Map<?, ?>) parse.invoke(plugin, (Object) new byte[] {
        (byte) 0xFF, (byte) 0xFE, (byte) 0x98, 0x0C, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1', '2'});
    assertEquals(true, ok.get("success"));
    assertEquals("123456789012", ok.get("rrn"));
    // No FF FE header, and a tag the parser does not know: neither is a success.
    assertEquals(false, ((Map<?, ?>) parse.invoke(plugin, (Object) new byte[] {0x15, 0x00})).get("success"));
    assertEquals(false, ((Map<?, ?>) parse.invoke(plugin, (Object) new byte[] {
        (byte) 0xFF, (byte) 0xFE, 0x01, 0x01, 0x00})).get("success"));
  }

  private static byte[] ascii(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }
}
