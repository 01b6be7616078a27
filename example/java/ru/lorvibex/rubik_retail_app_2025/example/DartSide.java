package ru.lorvibex.rubik_retail_app_2025.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the Dart side of the engine's channels on Robolectric's main thread: sends method calls,
 * collects replies and the calls that the app makes back into Dart. Waiting runs the main looper
 * with Robolectric's clock kept in step with real time, so worker threads and delays behave.
 */
public final class DartSide {
  /** A reply: kind is success, error or notImplemented. */
  public static final class Reply {
    public final String kind;
    public final Object value;
    public final String code;

    Reply(String kind, Object value, String code) {
      this.kind = kind;
      this.value = value;
      this.code = code;
    }

    @Override
    public String toString() {
      switch (kind) {
        case "success": return toJson(value);
        case "error": return "error " + code + " " + value;
        default: return kind;
      }
    }
  }

  /** A call that the app made into Dart. */
  public static final class Event {
    public final String channel;
    public final String method;
    public final Object arguments;

    Event(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return "-> " + channel + " " + method + " " + toJson(arguments);
    }
  }

  private final DartExecutor executor;
  private final List<Event> events = new ArrayList<>();
  private long lastPumpAt = System.nanoTime();

  public DartSide(DartExecutor executor, Consumer<Event> onEvent) {
    this.executor = executor;
    executor.setDartListener((channel, call) -> {
      Event event = new Event(channel, call.method, call.arguments);
      events.add(event);
      onEvent.accept(event);
    });
  }

  public List<Event> events() {
    return events;
  }

  public Reply call(String channel, String method, Object arguments, long timeoutMs) {
    Reply[] reply = new Reply[1];
    executor.invokeFromDart(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply[0] = new Reply("success", result, null);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply[0] = new Reply("error", errorMessage, errorCode);
      }

      @Override
      public void notImplemented() {
        reply[0] = new Reply("notImplemented", null, null);
      }
    });
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (reply[0] == null && System.currentTimeMillis() < deadline) {
      pump(10);
    }
    return reply[0] != null ? reply[0] : new Reply("timeout", null, null);
  }

  /** Waits for the next event with this method name after the first {@code from} events. */
  public Event awaitEvent(String method, int from, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (int i = from; i < events.size(); i++) {
        if (events.get(i).method.equals(method)) {
          return events.get(i);
        }
      }
      if (System.currentTimeMillis() >= deadline) {
        return null;
      }
      pump(10);
    }
  }

  /** Runs the main looper for about {@code ms} real milliseconds. */
  public void pump(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      long now = System.nanoTime();
      long elapsedMs = (now - lastPumpAt) / 1_000_000;
      if (elapsedMs > 0) {
        lastPumpAt += elapsedMs * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
      } else {
        shadowOf(Looper.getMainLooper()).idle();
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  /** JSON text as Flutter's codec would hand it over: maps, lists, numbers, strings, booleans. */
  public static Object fromJson(String text) throws org.json.JSONException {
    return fromJsonValue(new org.json.JSONTokener(text).nextValue());
  }

  private static Object fromJsonValue(Object value) throws org.json.JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new java.util.HashMap<>();
      for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJsonValue(object.get(key)));
      }
      return map;
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJsonValue(array.get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  /** JSON with sorted keys, so that lines read the same on every run. */
  public static String toJson(Object value) {
    if (value == null) {
      return "null";
    } else if (value instanceof Map) {
      StringBuilder out = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
        out.append(out.length() > 1 ? "," : "")
            .append(toJson(String.valueOf(entry.getKey()))).append(':')
            .append(toJson(entry.getValue()));
      }
      return out.append('}').toString();
    } else if (value instanceof Collection) {
      StringBuilder out = new StringBuilder("[");
      for (Object item : (Collection<?>) value) {
        out.append(out.length() > 1 ? "," : "").append(toJson(item));
      }
      return out.append(']').toString();
    } else if (value instanceof byte[]) {
      StringBuilder out = new StringBuilder("[");
      for (byte item : (byte[]) value) {
        out.append(out.length() > 1 ? "," : "").append(item & 0xFF);
      }
      return out.append(']').toString();
    } else if (value instanceof String) {
      return JSONObject.quote((String) value).replace("\\/", "/");
    }
    return String.valueOf(value);
  }
}
