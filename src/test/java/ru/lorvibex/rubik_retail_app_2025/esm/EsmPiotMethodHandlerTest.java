package ru.lorvibex.rubik_retail_app_2025.esm;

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
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

@RunWith(RobolectricTestRunner.class)
public class EsmPiotMethodHandlerTest {
  private ScriptPlayer player;

  @Before
  public void boot() {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
  }

  private Map<?, ?> call(String methodAndArguments) throws Exception {
    return (Map<?, ?>) player.run(
        "call ru.lorvibex.rubik_retail_app_2025/esm_piot " + methodAndArguments).value;
  }

  private Map<?, ?> payload(String methodAndArguments) throws Exception {
    Map<?, ?> reply = call(methodAndArguments);
    assertEquals(reply.toString(), true, reply.get("ok"));
    return (Map<?, ?>) reply.get("payload");
  }

  @Test
  public void connectBindsTheDefaultAndANamedPackage() throws Exception {
    player.run("esm install");
    player.run("esm install ru.atol.os.tspiot 2");
    Map<?, ?> connected = call("connect");
    assertEquals(true, connected.get("connected"));
    assertEquals(3, connected.get("aidlVersion"));
    assertEquals("{connected=true, aidlVersion=3}", call("isConnected").toString());

    assertEquals(2, call("connect {\"packageName\":\"ru.atol.os.tspiot\"}").get("aidlVersion"));
    assertEquals(2, call("aidlVersion").get("aidlVersion"));
  }

  @Test
  public void getInfoMapsTheServiceInfo() throws Exception {
    player.run("esm install");
    call("connect");
    Map<?, ?> info = payload("getInfo");
    assertEquals("KKT-000123", info.get("kktSerial"));
    assertEquals("ready", ((Map<?, ?>) info.get("lm")).get("status"));
  }

  @Test
  public void codesCheckAnswersEveryCode() throws Exception {
    player.run("esm install");
    call("connect");
    Map<?, ?> payload = payload("codesCheck {\"codes\":[\"0104600000000008215abc\",\"X2\"],"
        + "\"clientInfo\":{\"name\":\"POS\",\"version\":\"2.0\"}}");
    Map<?, ?> response = (Map<?, ?>) ((List<?>) payload.get("codesResponse")).get(0);
    List<?> codes = (List<?>) response.get("codes");
    assertEquals(2, codes.size());
    assertEquals("04600000000008", ((Map<?, ?>) codes.get(0)).get("gtin"));
    assertEquals("OK (POS)", payload.get("message"));
  }

  @Test
  public void sellSoldAndReturnKeepTheServiceState() throws Exception {
    player.run("esm install");
    call("connect");
    assertEquals("{results=[{cis=A1, success=true}, {cis=A2, success=true}]}",
        payload("cisSell {\"codes\":[\"A1\",\"A2\"]}").toString());
    assertEquals("{results=[{cis=A1, success=false}]}",
        payload("cisSell {\"codes\":[\"A1\"]}").toString());
    assertEquals("{totalCount=2, cisList=[A2]}",
        payload("cisSold {\"skip\":1,\"limit\":5}").toString());
    assertEquals("{results=[{cis=A1, success=true}]}",
        payload("cisReturn {\"codes\":[\"A1\"]}").toString());
    assertEquals("{totalCount=1, cisList=[A2]}",
        payload("cisSold {\"skip\":0,\"limit\":5}").toString());
  }

  @Test
  public void errorPaths() throws Exception {
    assertEquals(500, call("getInfo").get("code"));
    assertEquals(500, call("cisSold").get("code"));
    assertEquals(false, call("connect {\"timeoutMs\":200}").get("connected"));

    player.run("esm install ru.atol.os.tspiot 2");
    assertEquals(false, call("connect {\"packageName\":\"com.example.none\",\"timeoutMs\":200}")
        .get("connected"));
    call("connect {\"packageName\":\"ru.atol.os.tspiot\"}");
    Map<?, ?> oldService = call("getInfo");
    assertEquals(-1, oldService.get("code"));
    assertTrue(((String) oldService.get("message")).contains("1.4.2+"));
    assertEquals(400, call("codesCheck {\"codes\":[]}").get("code"));
    assertEquals(400, call("cisSell {\"codes\":[]}").get("code"));
    Map<?, ?> serviceError = call("cisReturn {\"codes\":[\" \"]}");
    assertEquals(422, serviceError.get("code"));
    assertEquals("Некорректный код маркировки: ' '", serviceError.get("message"));

    assertEquals("{ok=true}", call("disconnect").toString());
    assertEquals(false, call("isConnected").get("connected"));
    assertEquals("notImplemented", player.run(
        "call ru.lorvibex.rubik_retail_app_2025/esm_piot registerCodes").toString());
  }
}
