package ru.lorvibex.rubik_retail_app_2025.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.lorvibex.rubik_retail_app_2025.ILogcatService;
import ru.lorvibex.rubik_retail_app_2025.MainActivity;
import standins.BarcodeScanner;
import standins.FiscalDriverService;
import standins.BankHost;
import standins.MarkingService;
import standins.PaymentTerminal;
import standins.UsbStandIn;

/**
 * The start: boots MainActivity under Robolectric and plays the Dart side from a script, one line a
 * call or a stand-in verb, printing every reply and every event as a line. See the README.
 */
public final class ScriptPlayer {
  public static final String ATOL_ACTION = "ru.atol.drivers10.service.SERVICE";
  public static final String ATOL_PACKAGE = "ru.atol.drivers10.service";
  public static final String ESM_ACTION = "ru.esp.esm.action.ACTION_ESM_SERVICE";
  private static final long CALL_TIMEOUT_MS = 60_000;

  private final PrintStream out;
  private final Application app = RuntimeEnvironment.getApplication();
  private final MainActivity activity;
  private final DartSide dart;
  private BarcodeScanner scanner;
  private BankHost bankHost;
  private PaymentTerminal terminal;

  public ScriptPlayer(PrintStream out) {
    this.out = out;
    // Nothing answers the outside services' intents until a script installs them.
    shadowOf(app).declareActionUnbindable(ATOL_ACTION);
    shadowOf(app).declareActionUnbindable(ESM_ACTION);
    installLogcat();
    // Robolectric's process id is 0; this JVM's own id is the one whose log lines logcat shows.
    org.robolectric.shadows.ShadowProcess.setPid((int) ProcessHandle.current().pid());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine().getDartExecutor(), out::println);
  }

  public DartSide dart() {
    return dart;
  }

  /** Runs one script line and returns the reply of a call, or null for other verbs. */
  public DartSide.Reply run(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 4);
    if (words[0].isEmpty() || words[0].startsWith("#")) {
      return null;
    }
    switch (words[0]) {
      case "call": {
        String[] parts = withLastEventValues(line).trim().split("\\s+", 4);
        Object arguments = parts.length > 3 ? DartSide.fromJson(parts[3]) : null;
        DartSide.Reply reply = dart.call(parts[1], parts[2], arguments, CALL_TIMEOUT_MS);
        out.println("<- " + parts[1] + " " + parts[2] + " " + reply);
        return reply;
      }
      case "wait":
        dart.pump(Long.parseLong(words[1]));
        return null;
      case "atol":
        installService(ATOL_ACTION, ATOL_PACKAGE, Robolectric.setupService(FiscalDriverService.class));
        out.println("# fiscal driver service installed");
        return null;
      case "esm": {
        String packageName = words.length > 2 ? words[2] : "ru.esp.tspiot";
        MarkingService service = Robolectric.setupService(MarkingService.class);
        if (words.length > 3) {
          service.setAidlVersion(Integer.parseInt(words[3]));
        }
        installService(ESM_ACTION, packageName, service);
        out.println("# marking service installed in " + packageName);
        return null;
      }
      case "usb":
        UsbStandIn.setAnswer(UsbStandIn.Answer.valueOf(words[2].toUpperCase()));
        return null;
      case "scanner":
        scanner(line.trim().split("\\s+", 3));
        return null;
      case "terminal":
        terminal(words);
        return null;
      case "upload-context":
        app.getSharedPreferences("rubik_upload_context", Context.MODE_PRIVATE).edit()
            .putString("json", line.trim().split("\\s+", 2)[1]).commit();
        return null;
      case "logcat":
        logcat(words);
        return null;
      default:
        throw new IllegalArgumentException("Unknown script line: " + line);
    }
  }

  /** Replaces each {last:KEY} with the value under KEY in the last event that has one. */
  private String withLastEventValues(String line) {
    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\{last:(\\w+)}").matcher(line);
    StringBuffer out = new StringBuffer();
    while (matcher.find()) {
      Object value = null;
      for (DartSide.Event event : dart.events()) {
        if (event.arguments instanceof java.util.Map
            && ((java.util.Map<?, ?>) event.arguments).get(matcher.group(1)) != null) {
          value = ((java.util.Map<?, ?>) event.arguments).get(matcher.group(1));
        }
      }
      matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(String.valueOf(value)));
    }
    return matcher.appendTail(out).toString();
  }

  private void scanner(String[] words) {
    switch (words[1]) {
      case "attach": {
        String[] vidPid = words[2].split("\\s+")[0].split(":");
        scanner = new BarcodeScanner(Integer.parseInt(vidPid[0], 16), Integer.parseInt(vidPid[1], 16));
        UsbStandIn.attach(scanner, words[2].endsWith("granted"));
        break;
      }
      case "send":
        scanner.send(words[2].replace("\\r", "\r").replace("\\n", "\n")
            .getBytes(StandardCharsets.UTF_8));
        break;
      case "detach":
        UsbStandIn.detach(scanner);
        break;
      default:
        throw new IllegalArgumentException("Unknown scanner verb: " + words[1]);
    }
    dart.pump(20);
  }

  private void terminal(String[] words) throws java.io.IOException {
    if (terminal == null) {
      bankHost = new BankHost();
      terminal = new PaymentTerminal(bankHost.getPort());
    }
    switch (words[1]) {
      case "attach":
        UsbStandIn.attach(terminal, words.length > 2 && words[2].equals("granted"));
        break;
      case "detach":
        UsbStandIn.detach(terminal);
        break;
      case "next":
        terminal.setNext(PaymentTerminal.Next.valueOf(words[2].toUpperCase()));
        break;
      default:
        throw new IllegalArgumentException("Unknown terminal verb: " + words[1]);
    }
    dart.pump(20);
  }

  /** Makes the service answer the intent that the app binds, as an installed app would. */
  private void installService(String action, String packageName, android.app.Service service) {
    Intent intent = new Intent(action).setPackage(packageName);
    ComponentName component = new ComponentName(packageName, service.getClass().getName());
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
    shadowOf(app.getPackageManager()).addIntentFilterForService(component,
        new android.content.IntentFilter(action));
    shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation())
        .getUnbindableActions().remove(action);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, component, service.onBind(intent));
  }

  /** Binds LogcatBridgeService through an explicit intent, as a client app does. */
  private void logcat(String[] words) throws Exception {
    ILogcatService[] service = new ILogcatService[1];
    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service[0] = ILogcatService.Stub.asInterface(binder);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        service[0] = null;
      }
    };
    Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
        "ru.lorvibex.rubik_retail_app_2025.LogcatBridgeService"));
    if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      out.println("<- logcat bind failed");
      return;
    }
    for (int i = 0; i < 100 && service[0] == null; i++) {
      dart.pump(10);
    }
    try {
      switch (words[1]) {
        case "getTargetPid":
          out.println("<- logcat getTargetPid " + service[0].getTargetPid());
          break;
        case "getLogcatTail":
          try (ParcelFileDescriptor descriptor =
              service[0].getLogcatTail(Integer.parseInt(words[2]))) {
            out.println("<- logcat getLogcatTail " + describeTail(descriptor));
          }
          break;
        case "getUploadContextJson":
          out.println("<- logcat getUploadContextJson " + service[0].getUploadContextJson());
          break;
        default:
          throw new IllegalArgumentException("Unknown logcat verb: " + words[1]);
      }
    } finally {
      app.unbindService(connection);
    }
  }

  /** The number of lines in the file the descriptor opens, and its last line. */
  public static String describeTail(ParcelFileDescriptor descriptor) throws Exception {
    if (descriptor == null) {
      return "null";
    }
    List<String> lines;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(descriptor.getFileDescriptor()), StandardCharsets.UTF_8))) {
      lines = reader.lines().collect(java.util.stream.Collectors.toList());
    }
    return lines.size() + " lines, last: " + (lines.isEmpty() ? "" : lines.get(lines.size() - 1));
  }

  /** Puts the logcat stand-in at /system/bin/logcat where that path is absent. */
  private static void installLogcat() {
    Path target = Paths.get("/system/bin/logcat");
    if (Files.exists(target)) {
      return;
    }
    try {
      Files.createDirectories(target.getParent());
      Files.copy(Paths.get("stubs", "logcat"), target);
      Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"));
    } catch (java.io.IOException e) {
      throw new IllegalStateException("Cannot install the logcat stand-in at " + target, e);
    }
  }

  public void playFile(String path) throws Exception {
    for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
      run(line);
    }
    activity.finish();
    if (bankHost != null) {
      bankHost.close();
    }
  }

  /** The Robolectric run that plays the script named by the system property "script". */
  @RunWith(RobolectricTestRunner.class)
  public static class Run {
    @Test
    public void play() throws Exception {
      // Only the script's lines go to standard output; main drops everything else's prints.
      PrintStream out = new PrintStream(
          new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
      new ScriptPlayer(out).playFile(System.getProperty("script"));
    }
  }

  public static void main(String[] args) {
    System.setProperty("script", new File(args[0]).getAbsolutePath());
    PrintStream err = System.err;
    System.setOut(new PrintStream(java.io.OutputStream.nullOutputStream()));
    System.setErr(new PrintStream(java.io.OutputStream.nullOutputStream()));
    org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
    for (Failure failure : result.getFailures()) {
      err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
