package ru.lorvibex.rubik_retail_app_2025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.lorvibex.rubik_retail_app_2025.example.ScriptPlayer;

@RunWith(RobolectricTestRunner.class)
public class LogcatBridgeServiceTest {
  private ScriptPlayer player;
  private ILogcatService service;

  @Before
  public void bindAsAClientApp() {
    player = new ScriptPlayer(new PrintStream(new ByteArrayOutputStream()));
    Context client = RuntimeEnvironment.getApplication();
    Intent intent = new Intent().setComponent(new ComponentName(
        "ru.lorvibex.rubik_retail_app_2025", "ru.lorvibex.rubik_retail_app_2025.LogcatBridgeService"));
    assertTrue(client.bindService(intent, new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ILogcatService.Stub.asInterface(binder);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE));
    player.dart().pump(50);
  }

  @Test
  public void getTargetPidIsThisProcess() throws Exception {
    assertEquals(ProcessHandle.current().pid(), service.getTargetPid());
  }

  @Test
  public void getLogcatTailHoldsThisProcessesLogLines() throws Exception {
    for (int i = 0; i < 150; i++) {
      Log.i("LogcatBridgeServiceTest", "line " + i);
    }
    assertEquals("150 lines, last: I/LogcatBridgeServiceTest: line 149",
        ScriptPlayer.describeTail(service.getLogcatTail(150)));
    // Fewer than 100 lines are never asked for.
    assertEquals("100 lines, last: I/LogcatBridgeServiceTest: line 149",
        ScriptPlayer.describeTail(service.getLogcatTail(10)));
  }

  @Test
  public void getUploadContextJsonReadsTheStoredJson() throws Exception {
    assertEquals("{}", service.getUploadContextJson());
    player.run("upload-context {\"shop\":\"42\"}");
    assertEquals("{\"shop\":\"42\"}", service.getUploadContextJson());
  }
}
