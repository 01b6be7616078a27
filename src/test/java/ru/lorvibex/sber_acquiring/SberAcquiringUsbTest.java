/*
 * Exercises the plug-in's USB and housekeeping calls through a ScriptPlayer, without the payment
 * tests' setup. Each test decides for itself whether a terminal or scanner is attached, whether
 * permission is granted and whether init runs. Calls give synchronous replies, while device
 * changes and permission results arrive as events. Each check takes a mark, the current event
 * count, before its step and waits from that index, so events from earlier steps never satisfy a
 * later wait.
 */
package ru.lorvibex.sber_acquiring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.lorvibex.rubik_retail_app_2025.example.DartSide;
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

/** The terminal's USB side and the housekeeping calls, through the plug-in as registered. */
@RunWith(RobolectricTestRunner.class)
public class SberAcquiringUsbTest {
  private static final String PORT = "/dev/bus/usb/002/001";
  private ScriptPlayer player;

  @Before
  public void boot() {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
  }

  private DartSide.Reply call(String methodAndArguments) throws Exception {
    return player.run("call ru.lorvibex/sber_acquiring " + methodAndArguments);
  }

  private int mark() {
    return player.dart().events().size();
  }

  /**
   * Waits three seconds and returns the event's arguments, or null if none came, leaving the
   * failure to the caller's assertion.
   */
  private Object event(String method, int from) {
    DartSide.Event event = player.dart().awaitEvent(method, from, 3000);
    return event == null ? null : event.arguments;
  }

  @Test
  public void usbEventsFollowAttachAndDetach() throws Exception {
    // Searched from index 0, the first onUsbDevicesChanged comes before any attach and reports no
    // ports, with changed false.
    assertEquals("{\"changed\":false,\"ports\":[]}",
        DartSide.toJson(event("onUsbDevicesChanged", 0)));
    int from = mark();
    // A granted scanner raises no event: after pumping, the event count still equals the mark.
    player.run("scanner attach 18D1:0009 granted");
    player.dart().pump(100);
    assertEquals(from, mark());

    player.run("terminal attach granted");
    // vid 1947 and pid 40 are 0x079B and 0x0028, the same values getStatus reports below.
    assertEquals("{\"device\":\"/dev/bus/usb/002/001\",\"event\":\"attached\",\"pid\":40,"
            + "\"supported\":true,\"terminalDisconnected\":false,\"vid\":1947}",
        DartSide.toJson(event("onUsbDeviceEvent", from)));
    assertEquals(List.of(PORT), ((Map<?, ?>) event("onUsbDevicesChanged", from)).get("ports"));

    assertEquals(true, call("init {\"port\":\"" + PORT + "\"}").value);
    from = mark();
    player.run("terminal detach");
    // After init, detaching reports terminalDisconnected true, and the port list is empty again.
    Map<?, ?> detached = (Map<?, ?>) event("onUsbDeviceEvent", from);
    assertEquals("detached", detached.get("event"));
    assertEquals(true, detached.get("terminalDisconnected"));
    assertEquals(List.of(), ((Map<?, ?>) event("onUsbDevicesChanged", from)).get("ports"));
  }

  @Test
  public void getAvailablePortsListsTheTerminal() throws Exception {
    assertEquals(List.of(), call("getAvailablePorts").value);
    player.run("scanner attach 18D1:0009");
    player.run("terminal attach");
    // Only the terminal is listed: it appears without permission, and the scanner never appears.
    assertEquals(List.of(PORT), call("getAvailablePorts").value);
  }

  @Test
  public void requestPermissionFollowsTheDialog() throws Exception {
    int from = mark();
    // Asking for a port with no device behind it answers false and raises onUsbPermissionDenied
    // with a String argument.
    assertEquals(false, call("requestPermission {\"port\":\"" + PORT + "\"}").value);
    assertTrue(event("onUsbPermissionDenied", from) instanceof String);

    player.run("terminal attach");
    player.run("usb answer deny");
    from = mark();
    // The dialog's answer is set before the request. The call answers true, then two events
    // follow: requested, and at the next index the outcome.
    assertEquals(true, call("requestPermission {\"port\":\"" + PORT + "\"}").value);
    assertEquals("requested", ((Map<?, ?>) event("onUsbPermissionResult", from)).get("status"));
    assertEquals("denied", ((Map<?, ?>) event("onUsbPermissionResult", from + 1)).get("status"));

    player.run("usb answer grant");
    from = mark();
    call("requestPermission {\"port\":\"" + PORT + "\"}");
    // Waiting from from + 1 skips the requested event and lands on granted.
    assertEquals("granted", ((Map<?, ?>) event("onUsbPermissionResult", from + 1)).get("status"));
    from = mark();
    call("requestPermission {\"port\":\"" + PORT + "\"}");
    // Once permission is held, the first event is already_granted.
    assertEquals("already_granted", ((Map<?, ?>) event("onUsbPermissionResult", from)).get("status"));
  }

  @Test
  public void initOpensTheTerminalOnce() throws Exception {
    assertEquals("PORT_ERROR", call("init {\"port\":\"" + PORT + "\"}").code);
    player.run("terminal attach granted");
    assertEquals(true, call("init {\"port\":\"" + PORT + "\"}").value);
    // A repeated init on the open port answers true again, while a different port gets
    // ALREADY_CONNECTED.
    assertEquals(true, call("init {\"port\":\"" + PORT + "\"}").value);
    assertEquals("ALREADY_CONNECTED", call("init {\"port\":\"/dev/bus/usb/009/009\"}").code);
  }

  @Test
  public void initWithoutPermissionWaitsForTheDialog() throws Exception {
    player.run("terminal attach");
    player.run("usb answer deny");
    // With the dialog set to deny, init fails with PORT_ERROR. Once the answer is grant, the same
    // init succeeds with no requestPermission call in between.
    assertEquals("PORT_ERROR", call("init {\"port\":\"" + PORT + "\"}").code);
    player.run("usb answer grant");
    assertEquals(true, call("init {\"port\":\"" + PORT + "\"}").value);
  }

  @Test
  public void getStatusReportsConnectionAndDevices() throws Exception {
    player.run("terminal attach granted");
    call("init {\"port\":\"" + PORT + "\"}");
    Map<?, ?> status = (Map<?, ?>) call("getStatus").value;
    assertEquals(true, status.get("isConnected"));
    assertEquals(false, status.get("isBusy"));
    Map<?, ?> device = (Map<?, ?>) ((List<?>) ((Map<?, ?>) status.get("usb")).get("devices")).get(0);
    assertEquals(0x079B, device.get("vid"));
    assertEquals(0x0028, device.get("pid"));
    assertEquals(true, device.get("hasPermission"));
  }

  @Test
  public void testInvokeCallsBack() throws Exception {
    int from = mark();
    assertEquals(true, call("testInvoke").value);
    assertEquals("Hello from Java", ((Map<?, ?>) event("onTest", from)).get("test"));
  }

  @Test
  public void disposeEndsTheSession() throws Exception {
    player.run("terminal attach granted");
    call("init {\"port\":\"" + PORT + "\"}");
    assertEquals(true, call("dispose").value);
    // After dispose, payments are refused exactly as they are before init.
    assertEquals("NOT_INITIALIZED",
        call("transaction {\"operation\":\"Purchase\",\"amount\":100}").code);
  }

  @Test
  public void callsBeforeInitAreRefused() throws Exception {
    assertEquals("NOT_INITIALIZED",
        call("transaction {\"operation\":\"Purchase\",\"amount\":100}").code);
    assertEquals("NOT_INITIALIZED", call("settlement").code);
    assertEquals("NOT_INITIALIZED", call("reversal").code);
    assertEquals("NOT_INITIALIZED", call("paymentStatus {\"requestId\":\"12AB\"}").code);
    // refund is not a method of the channel, and the reply's text is notImplemented.
    assertEquals("notImplemented", call("refund").toString());
    // A timeout of 0 checks only events already recorded: none of the refused calls started a
    // payment.
    assertNull(player.dart().awaitEvent("onTransactionComplete", 0, 0));
  }
}
