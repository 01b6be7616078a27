package com.example.rubik_scanner;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class RubikScannerPluginTest {
  private ScriptPlayer player;

  @Before
  public void boot() {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
  }

  private Object call(String methodAndArguments) throws Exception {
    return player.run("call rubik_scanner " + methodAndArguments).value;
  }

  private Object message(String methodAndArguments) throws Exception {
    return ((Map<?, ?>) call(methodAndArguments)).get("message");
  }

  /** The barcodes that arrive within half a second after the first {@code from} events. */
  private List<Object> barcodesAfter(int from) {
    player.dart().pump(500);
    List<Object> barcodes = new java.util.ArrayList<>();
    for (DartSide.Event event : player.dart().events().subList(from, player.dart().events().size())) {
      if (event.method.equals("onBarcode")) {
        barcodes.add(((Map<?, ?>) event.arguments).get("barcode"));
      }
    }
    return barcodes;
  }

  @Test
  public void getUsbDevicesListsAttachedDevices() throws Exception {
    assertEquals(0, ((List<?>) call("getUsbDevices")).size());
    player.run("scanner attach 1EAB:3806 granted");
    Map<?, ?> device = (Map<?, ?>) ((List<?>) call("getUsbDevices")).get(0);
    assertEquals(0x1EAB, device.get("vendorId"));
    assertEquals(0x3806, device.get("productId"));
    assertEquals("USB CDC Barcode Scanner", device.get("productName"));
    assertEquals("SCN14342", device.get("serialNumber"));
    assertEquals(true, device.get("hasPermission"));
  }

  @Test
  public void requestUsbPermissionFollowsTheDialog() throws Exception {
    assertEquals("Устройство не найдено", message("requestUsbPermission"));
    player.run("scanner attach 18D1:0009");
    player.run("usb answer deny");
    assertEquals(false, ((Map<?, ?>) call("requestUsbPermission")).get("granted"));
    player.run("usb answer grant");
    assertEquals(true, ((Map<?, ?>) call("requestUsbPermission")).get("granted"));
    assertEquals("Permission уже выдан", message("requestUsbPermission"));
  }

  @Test
  public void startUsbCdcReadNeedsAKnownScannerWithPermission() throws Exception {
    assertEquals("Известный USB CDC сканер не найден", message("startUsbCdcRead"));
    player.run("scanner attach 0C2E:1014");
    assertEquals("Нет USB permission", message("startUsbCdcRead"));
    player.run("usb answer grant");
    call("requestUsbPermission");
    Map<?, ?> started = (Map<?, ?>) call("startUsbCdcRead");
    assertEquals(true, started.get("started"));
    assertTrue(started.get("logLines").toString().contains("native read thread started"));
  }

  @Test
  public void terminatorModeSplitsCodesAtTheTerminalByte() throws Exception {
    player.run("scanner attach 28E9:018A granted");
    call("startUsbCdcRead {\"useTerminalBytes\":true,\"terminalByte\":13}");
    int from = player.dart().events().size();
    player.run("scanner send 4600000000008\\r\\n4601234567890\\r");
    assertEquals(List.of("4600000000008", "4601234567890"), barcodesAfter(from));
  }

  @Test
  public void idleModeFlushesACodeAfterTheGap() throws Exception {
    player.run("scanner attach 324F:0042 granted");
    call("startUsbCdcRead {\"assembleTimeoutMs\":150}");
    int from = player.dart().events().size();
    player.run("scanner send 0104600000000008215abc");
    assertEquals(List.of("0104600000000008215abc"), barcodesAfter(from));
  }

  @Test
  public void stopUsbCdcReadEndsTheEvents() throws Exception {
    assertEquals("native read was not active", message("stopUsbCdcRead"));
    player.run("scanner attach 24EA:0187 granted");
    call("startUsbCdcRead");
    assertEquals("native read stopped", message("stopUsbCdcRead"));
    int from = player.dart().events().size();
    player.run("scanner send 999");
    assertEquals(List.of(), barcodesAfter(from));
    assertEquals("notImplemented", player.run("call rubik_scanner scan").toString());
  }

  @Test
  public void unpluggingTheScannerEndsTheRead() throws Exception {
    player.run("scanner attach 18D1:0009 granted");
    call("startUsbCdcRead");
    player.run("scanner detach");
    player.dart().pump(300);
    assertEquals("native read was not active", message("stopUsbCdcRead"));
  }
}
