// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served by any registry).
// It carries method calls as objects instead of encoded bytes: handlers are kept by channel name,
// and calls that the platform side makes to Dart go to one listener.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Receives the calls that the platform side makes on a channel (the Dart side's view). */
  interface DartListener {
    void onPlatformCall(String channel, MethodCall call);
  }

  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call);
}
