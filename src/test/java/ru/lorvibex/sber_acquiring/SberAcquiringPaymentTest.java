/*
 * Drives the plug-in's payment calls through a ScriptPlayer. Each call is one script line on the
 * ru.lorvibex/sber_acquiring channel, and its result comes back either as the call's reply or as
 * an event recorded on the player's Dart side. Setup attaches a terminal with permission and
 * requires init to answer true, so every test starts connected. Some tests first run a "terminal
 * next" line, which shapes the exchange of the payment that follows it.
 */
package ru.lorvibex.sber_acquiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.lorvibex.rubik_retail_app_2025.example.DartSide;
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

/** Payment jobs and their result maps, against the terminal and bank host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SberAcquiringPaymentTest {
  private ScriptPlayer player;

  @Before
  public void bootAndInit() throws Exception {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
    player.run("terminal attach granted");
    // Every test depends on this init: if it answers anything but true, setup fails and no test
    // body runs.
    assertEquals(true, call("init {\"port\":\"/dev/bus/usb/002/001\"}").value);
  }

  private DartSide.Reply call(String methodAndArguments) throws Exception {
    return player.run("call ru.lorvibex/sber_acquiring " + methodAndArguments);
  }

  /** Runs a call that answers true, then waits for the event it leads to. */
  private Map<?, ?> run(String methodAndArguments, String event) throws Exception {
    // The event count is taken before the call, and the wait looks only at events from that index
    // on. So after one purchase, a second pay cannot be satisfied by the first
    // onTransactionComplete.
    int from = player.dart().events().size();
    assertEquals(true, call(methodAndArguments).value);
    // Waits up to 30 seconds; a null here means the event never came.
    DartSide.Event done = player.dart().awaitEvent(event, from, 30_000);
    assertNotNull(event + " did not come", done);
    return (Map<?, ?>) done.arguments;
  }

  /**
   * The JSON is built by concatenation, so operation must contain no quotes. Amounts are in
   * hundredths, as the receipts show: 2500 prints as 25.00 RUB.
   */
  private Map<?, ?> pay(String operation, int amount) throws Exception {
    return run("transaction {\"operation\":\"" + operation + "\",\"amount\":" + amount + "}",
        "onTransactionComplete");
  }

  @Test
  public void purchaseApprovedCarriesTheTerminalsResult() throws Exception {
    Map<?, ?> result = pay("Purchase", 12345);
    // Result fields copy tag values from a map keyed by hex strings: card number from 0x89, auth
    // code from 0x8C, request id from 0x5F0A and amount from 0x5F34. An approved purchase carries
    // exactly seven tags.
    Map<?, ?> tags = (Map<?, ?>) result.get("tags");

    assertEquals("approved", result.get("status"));
    assertEquals(0, ((Number) result.get("completionCode")).intValue());
    assertEquals(tags.get("0x89"), result.get("cardNumber"));
    assertTrue(((String) result.get("cardNumber")).contains("******"));
    assertEquals(tags.get("0x8C"), result.get("authCode"));
    assertTrue(((String) result.get("rrn")).matches("\\d{12}"));
    assertEquals(tags.get("0x5F0A"), result.get("requestId"));
    assertTrue(((String) result.get("requestId")).matches("[0-9A-F]{8}"));
    assertEquals(tags.get("0x5F34"), result.get("amount"));
    assertEquals(12345L, ((Number) result.get("amount")).longValue());
    assertEquals(7, tags.size());
    assertTrue(((String) result.get("receipt")).contains("ОДОБРЕНО"));
  }

  @Test
  public void purchaseDeclinedCarriesTheCompletionCode() throws Exception {
    player.run("terminal next decline");
    Map<?, ?> result = pay("Purchase", 500);
    assertEquals("declined", result.get("status"));
    // 4353 is 0x1101, and the name is built from the decimal value as ERR_4353.
    assertEquals(4353, ((Number) result.get("completionCode")).intValue());
    assertEquals("ERR_4353", result.get("completionCodeName"));
    assertEquals(true, result.get("receiptDeclineTextSeen"));
  }

  @Test
  public void otherPaymentsComplete() throws Exception {
    assertTrue(((String) pay("Refund", 200).get("receipt")).startsWith("REFUND"));
    assertTrue(((String) pay("Cash", 700).get("receipt")).startsWith("CASH"));
    // A purchase of 1000 plus a cashback of 300 gives 1300 hundredths, which the receipt prints as
    // 13.00.
    Map<?, ?> cashback = run("transaction {\"operation\":\"PurchaseWithCashback\",\"amount\":1000,"
        + "\"cashback\":300}", "onTransactionComplete");
    assertTrue(((String) cashback.get("receipt")).contains("СУММА: 13.00 RUB"));
  }

  @Test
  public void linkFaultsOnTheWayAreHandled() throws Exception {
    // The long bank answer goes back in three blocks; the terminal confirms block 0x81 with BEL.
    player.run("terminal next long");
    assertEquals("approved", pay("Purchase", 100).get("status"));
    // A lone NAK byte in a frame is skipped.
    player.run("terminal next nak");
    assertEquals("approved", pay("Purchase", 200).get("status"));
    // An answer frame whose ETX never comes ends the wait after the frame's own timeout.
    player.run("terminal next cut");
    // After a cut frame the transaction call still answers true; the failure arrives later as
    // onTransactionError with success false.
    assertEquals(false, run("transaction {\"operation\":\"Refund\",\"amount\":300}",
        "onTransactionError").get("success"));
    // The next payment, made at once, is not lost while the cut frame's leftovers are discarded.
    assertEquals("approved", pay("Purchase", 400).get("status"));
  }

  @Test
  public void cancelPurchaseNeedsTheLinkNumber() throws Exception {
    String rrn = (String) pay("Purchase", 1000).get("rrn");
    Map<?, ?> canceled = run("transaction {\"operation\":\"CancelPurchase\",\"amount\":1000,"
        + "\"linkNumberOperation\":\"" + rrn + "\"}", "onTransactionComplete");
    assertEquals("approved", canceled.get("status"));
    // Without the purchase's RRN as linkNumberOperation, the call is refused in its reply with
    // TRANSACTION_ERROR, not through an event.
    assertEquals("TRANSACTION_ERROR",
        call("transaction {\"operation\":\"CancelPurchase\",\"amount\":1000}").code);
  }

  @Test
  public void settlementReportsThePrintedTotals() throws Exception {
    pay("Purchase", 2500);
    Map<?, ?> report = run("settlement", "onSettlementComplete");
    assertEquals("settlement", report.get("operation"));
    assertEquals(true, report.get("financialApproved"));
    assertTrue(((String) report.get("receipt")).contains("ИТОГО: 25.00 RUB"));
  }

  @Test
  public void reversalReturnsTheReversedPayment() throws Exception {
    Map<?, ?> payment = pay("Purchase", 1500);
    // The reversal repeats the card number, auth code and RRN of the purchase made just before it.
    Map<?, ?> reversal = run("reversal", "onReversalComplete");
    assertEquals("reversal", reversal.get("operation"));
    assertEquals(payment.get("cardNumber"), reversal.get("cardNumber"));
    assertEquals(payment.get("authCode"), reversal.get("authCode"));
    assertEquals(payment.get("rrn"), reversal.get("rrn"));
  }

  @Test
  public void cancelEndsAHeldPaymentAndTheQueueGoesOn() throws Exception {
    player.run("terminal next hold");
    // The mark is taken before the held payment starts, so the onTransactionCanceled check below
    // can find that event.
    int from = player.dart().events().size();
    call("transaction {\"operation\":\"Purchase\",\"amount\":300}");
    player.dart().pump(1000);
    // getStatus still answers while the payment is held, and it reports isBusy.
    assertEquals(true, ((Map<?, ?>) call("getStatus").value).get("isBusy"));
    Map<?, ?> canceled = run("cancel", "onCancelComplete");
    assertEquals(true, canceled.get("canceled"));
    // Two sources are reported: the cancel result names the terminal, and the canceled transaction
    // names the app.
    assertEquals("terminal", canceled.get("cancelSource"));
    // A timeout of 0 means this event must already be recorded by the time onCancelComplete
    // arrives.
    assertEquals("app", ((Map<?, ?>) player.dart().awaitEvent("onTransactionCanceled", from, 0)
        .arguments).get("cancelSource"));
    // A purchase right after the cancel is approved, so the canceled job does not block the queue.
    assertEquals("approved", pay("Purchase", 400).get("status"));
  }

  @Test
  public void detachEndsAHeldPayment() throws Exception {
    player.run("terminal next hold");
    int from = player.dart().events().size();
    call("transaction {\"operation\":\"Purchase\",\"amount\":300}");
    player.dart().pump(1000);
    player.run("terminal detach");
    // Detaching mid-payment reports terminalDisconnected within 3 seconds, then
    // onTransactionCanceled within 5.
    assertEquals(true, ((Map<?, ?>) player.dart().awaitEvent("onUsbDeviceEvent", from, 3000)
        .arguments).get("terminalDisconnected"));
    assertNotNull(player.dart().awaitEvent("onTransactionCanceled", from, 5000));
  }

  @Test
  public void tracesAreWrittenToTheCache() throws Exception {
    pay("Purchase", 900);
    pay("Cash", 100);
    // The reply is a file path, and the last trace is of the Cash payment, the second of the two.
    String last = (String) call("writeLastTraceToCache").value;
    assertTrue(new String(Files.readAllBytes(new File(last).toPath()), StandardCharsets.UTF_8)
        .contains("Cash"));
    // With maxCount 1, the returned directory holds one file even though two payments were traced.
    File recent = new File((String) call("writeRecentTracesToCache {\"maxCount\":1}").value);
    assertEquals(1, recent.listFiles().length);
  }

  @Test
  public void paymentStatusAsksTheTerminalsRecord() throws Exception {
    Map<?, ?> payment = pay("Purchase", 4200);
    String requestId = (String) payment.get("requestId");

    Map<?, ?> status = (Map<?, ?>) call("paymentStatus {\"requestId\":\"" + requestId + "\"}").value;
    assertEquals("paymentStatus", status.get("operation"));
    assertEquals(requestId, status.get("queriedRequestId"));
    assertEquals("approved", status.get("status"));
    assertEquals(payment.get("rrn"), status.get("rrn"));

    // A 0x prefix and lower case are accepted, and queriedRequestId comes back in the uppercase
    // form the payment gave.
    Map<?, ?> prefixed = (Map<?, ?>) call(
        "paymentStatus {\"requestId\":\"0x" + requestId.toLowerCase() + "\"}").value;
    assertEquals(requestId, prefixed.get("queriedRequestId"));
    // A non-hex id and a missing argument both give STATUS_REQUEST_ERROR.
    assertEquals("STATUS_REQUEST_ERROR", call("paymentStatus {\"requestId\":\"XYZ\"}").code);
    assertEquals("STATUS_REQUEST_ERROR", call("paymentStatus").code);
  }
}
