// Stand-in for the bank's processing host (a server, not here): a loopback TCP server. For each
// request line "AUTH op=.. amount=.. rid=.. pin=ok|bad" it answers "APPROVED <auth code>", the code
// computed from the request, or "DECLINED 55" when the PIN check failed.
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
    return String.format("APPROVED %06d", (request.hashCode() & 0x7FFFFFFF) % 1_000_000);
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
