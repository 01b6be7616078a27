// Stand-in for Flutter's DartExecutor: the engine's messenger. There is no Dart VM; whoever plays
// the Dart side calls invokeFromDart and listens for the platform's calls. Calls made before a
// listener is set wait for it, as Dart's channel buffers hold messages until a handler comes.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final List<Object[]> buffered = new ArrayList<>();
  private DartListener listener;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public synchronized void send(String channel, MethodCall call) {
    if (listener != null) {
      listener.onPlatformCall(channel, call);
    } else {
      buffered.add(new Object[] {channel, call});
    }
  }

  public synchronized void setDartListener(DartListener listener) {
    this.listener = listener;
    for (Object[] message : buffered) {
      listener.onPlatformCall((String) message[0], (MethodCall) message[1]);
    }
    buffered.clear();
  }

  /** A call from Dart; a channel without a handler answers notImplemented, as Flutter does. */
  public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
