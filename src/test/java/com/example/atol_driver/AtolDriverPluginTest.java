package com.example.atol_driver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtolDriverPluginTest {
  private ScriptPlayer player;

  @Before
  public void boot() {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
  }

  private String call(String methodAndArguments) throws Exception {
    return player.run("call atol_driver " + methodAndArguments).toString();
  }

  private void bind() throws Exception {
    player.run("atol install");
    assertEquals("true", call("bindService"));
    player.run("wait 50");
  }

  @Test
  public void bindServiceConnectsToTheInstalledDriver() throws Exception {
    bind();
    assertEquals("true", call("isServiceBound"));
  }

  @Test
  public void processJsonPassesTheDriversAnswersBackUnchanged() throws Exception {
    bind();
    JSONObject first = new JSONObject((String) player.run(
        "call atol_driver processJson {\"json\":\"{\\\"type\\\":\\\"openShift\\\"}\"}").value);
    JSONObject second = new JSONObject((String) player.run("call atol_driver processJson "
        + "{\"json\":\"{\\\"type\\\":\\\"sell\\\",\\\"items\\\":[{\\\"price\\\":2.5,\\\"quantity\\\":4}]}\"}").value);

    assertEquals("openShift", first.getString("type"));
    assertEquals("sell", second.getString("type"));
    assertEquals(10.0, second.getJSONObject("result").getDouble("total"), 0.001);
    // A missing argument sends an empty task.
    JSONObject empty = new JSONObject((String) player.run("call atol_driver processJson").value);
    assertEquals(0, empty.getJSONObject("result").getJSONArray("fields").length());
  }

  @Test
  public void unbindServiceReleasesTheDriver() throws Exception {
    bind();
    assertEquals("null", call("unbindService"));
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    assertEquals("false", call("isServiceBound"));
    // A second unbind, as the engine's detach makes, releases nothing more.
    assertEquals("null", call("unbindService"));
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void fixedAnswersAndErrorPaths() throws Exception {
    assertEquals("\"{\\\"error\\\":\\\"Service not bound\\\"}\"", call("processJson {\"json\":\"{}\"}"));
    assertEquals("false", call("bindService"));
    assertEquals("false", call("isServiceBound"));
    assertEquals("true", call("connect"));
    assertEquals("true", call("disconnect"));
    assertEquals("null", call("getLastError"));
    assertEquals("notImplemented", call("printReceipt"));
  }
}
