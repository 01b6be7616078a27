package ru.lorvibex.rubik_retail_app_2025;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.lorvibex.rubik_retail_app_2025.example.DartSide;
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainActivityRegistersEveryChannel() throws Exception {
    ScriptPlayer player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));

    assertEquals("\"Android 15\"", player.run("call atol_driver getPlatformVersion").toString());
    assertEquals("\"Android 15\"", player.run("call rubik_scanner getPlatformVersion").toString());
    assertEquals(Collections.emptyList(),
        player.run("call ru.lorvibex/sber_acquiring getAvailablePorts").value);
    DartSide.Reply esm = player.run("call ru.lorvibex.rubik_retail_app_2025/esm_piot isConnected");
    assertEquals(false, ((Map<?, ?>) esm.value).get("connected"));
  }
}
