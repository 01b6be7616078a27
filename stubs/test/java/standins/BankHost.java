// Stand-in for the bank's processing host (a server, not here): a loopback TCP server. For each
// request line "AUTH op=.. amount=.. rid=.. pin=ok|bad" it answers "APPROVED <auth code>", the code
// computed from the request, or "DECLINED 55" when the PIN check failed. A request that asks for
// "script=N" gets N bytes of issuer script data after the code, as long host answers carry.
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BankHost implements AutoCloseable {
  private final ServerSocket server;

  public BankHost() throws IOException {
    server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::acceptLoop, "bank-host");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  static String answer(String request) {
    if (request.contains("pin=bad")) {
      return "DECLINED 55";
    }
    String approved = String.format("APPROVED %06d", (request.hashCode() & 0x7FFFFFFF) % 1_000_000);
    java.util.regex.Matcher script = java.util.regex.Pattern.compile("script=(\\d+)").matcher(request);
    return script.find() ? approved + " " + "9F18".repeat(Integer.parseInt(script.group(1)) / 4)
        : approved;
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
          String request = new String(buffer, 0, read, StandardCharsets.US_ASCII);
          socket.getOutputStream().write(answer(request).getBytes(StandardCharsets.US_ASCII));
        }
      } catch (IOException e) {
        // The connection ended; wait for the next one.
      }
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}
