// Stand-in for the card-payment terminal (a device, not here), written from the protocol that the
// app's upos/ code speaks: link frames 02 '#' Base64(id, len, data, CRC-16/CCITT-FALSE) 03, each
// confirmed as its own transfer (EOT for the last block, ACK/BEL otherwise), and UPOS messages
// cmd(1) len(2 LE) id(4 LE) body. It answers GetReady, payments (a LAN exchange with the bank host
// through the app, printed receipt lines, then a Response FF FE + TLV computed from the request),
// Suspend/Commit, settlement, reversal, Abort (completion code D007) and the 96 F2 status request
// from its own record of the payments it made. "next" chooses how the next payment goes, including
// link faults: a lone NAK byte sent as a frame, an answer frame whose ETX never comes, and a bank
// answer long enough that the app relays it in three blocks.
package standins;

import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PaymentTerminal extends FakeUsbDevice {
  public enum Next { APPROVE, DECLINE, HOLD, NAK, CUT, LONG }

  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  private static final int LAN = 0x19;
  private static final int PRINTER = 0x03;
  private static final int OPEN = 1;
  private static final int READ = 2;
  private static final int WRITE = 3;
  private static final int CLOSE = 4;
  private static final int CANCELED = 0xD007;
  private static final int DECLINED = 4353;
  private static final int NOT_FOUND = 4120;
  private static final Charset CP866 = Charset.forName("Cp866");

  /** What the terminal recorded of one payment. */
  private static final class Payment {
    final long requestId;
    final String operation;
    final long amount;
    final int code;
    final String card;
    final String authCode;
    final String rrn;

    Payment(long requestId, String operation, long amount, int code, String card, String authCode,
        String rrn) {
      this.requestId = requestId;
      this.operation = operation;
      this.amount = amount;
      this.code = code;
      this.card = card;
      this.authCode = authCode;
      this.rrn = rrn;
    }

    byte[] tlv() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTlv(out, 0xA5, le(code));
      writeTlv(out, 0x89, ascii(card));
      writeTlv(out, 0x8C, ascii(authCode));
      writeTlv(out, 0x98, ascii(rrn));
      writeTlv(out, 0x5F0A, le(requestId));
      writeTlv(out, 0x5F34, le(amount));
      writeTlv(out, 0x9D, ascii(TERMINAL_ID));
      return out.toByteArray();
    }
  }

  private static final String TERMINAL_ID = "00850123";

  private final int bankPort;
  private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
  private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
  private final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
  private final Map<Long, Payment> payments = new LinkedHashMap<>();
  private volatile Next next = Next.APPROVE;
  private boolean cutNextFrame;
  private long ownMessageId = 0x100;
  private int cardSequence = 4242;

  public PaymentTerminal(int bankPort) {
    // Every instance reports the same fixed device path, vendor and product ids, names and serial,
    // so two terminals attached at once share one device name.
    super("/dev/bus/usb/002/001", 0x079B, 0x0028, "PAX Computer Technology", "A35 Terminal",
        "PAXA35000123");
    this.bankPort = bankPort;
    Thread worker = new Thread(this::work, "payment-terminal");
    worker.setDaemon(true);
    worker.start();
  }

  public void setNext(Next next) {
    this.next = next;
  }

  @Override
  protected void onDetached() {
    inbox.clear();
    synchronized (this) {
      rx.reset();
      blocks.reset();
    }
  }

  // ---- link layer ----

  @Override
  protected synchronized void onHostWrite(byte[] data) {
    if (data.length == 1 && (data[0] == 0x04 || data[0] == 0x06 || data[0] == 0x07 || data[0] == 0x15)) {
      return; // the app confirms one of our frames
    }
    rx.write(data, 0, data.length);
    byte[] all = rx.toByteArray();
    int start = 0;
    while (true) {
      int stx = indexOf(all, STX, start);
      int etx = stx < 0 ? -1 : indexOf(all, ETX, stx + 1);
      if (etx < 0) {
        break;
      }
      receiveFrame(Arrays.copyOfRange(all, stx + 2, etx));
      start = etx + 1;
    }
    rx.reset();
    rx.write(all, start, all.length - start);
  }

  private void receiveFrame(byte[] base64) {
    byte[] raw = Base64.decode(base64, Base64.DEFAULT);
    int length = raw[1] & 0xFF;
    if (raw.length != length + 4 || crc(raw, length + 2) != ((raw[raw.length - 2] & 0xFF)
        | (raw[raw.length - 1] & 0xFF) << 8)) {
      send(new byte[] {0x15});
      return;
    }
    int id = raw[0] & 0xFF;
    boolean last = (id & 0x80) == 0;
    send(new byte[] {(byte) (last ? 0x04 : (id % 2 == 1 ? 0x07 : 0x06))});
    blocks.write(raw, 2, length);
    if (last) {
      inbox.add(blocks.toByteArray());
      blocks.reset();
    }
  }

  private void sendFrames(byte[] message) {
    int count = Math.max(1, (message.length + 179) / 180);
    for (int i = 0; i < count; i++) {
      byte[] data = Arrays.copyOfRange(message, i * 180, Math.min(message.length, (i + 1) * 180));
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      raw.write(i == count - 1 ? i : i | 0x80);
      raw.write(data.length);
      raw.write(data, 0, data.length);
      int crc = crc(raw.toByteArray(), raw.size());
      raw.write(crc & 0xFF);
      raw.write(crc >> 8);
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(STX);
      frame.write('#');
      byte[] encoded = Base64.encode(raw.toByteArray(), Base64.NO_WRAP);
      frame.write(encoded, 0, encoded.length);
      frame.write(ETX);
      byte[] bytes = frame.toByteArray();
      send(cutNextFrame ? Arrays.copyOf(bytes, bytes.length - 1) : bytes);
      cutNextFrame = false;
    }
  }

  /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF. */
  static int crc(byte[] data, int length) {
    int crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
      crc ^= (data[i] & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return crc & 0xFFFF;
  }

  // ---- messages ----

  private void sendMessage(int command, long messageId, byte[] body) {
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    message.write(command);
    message.write(body.length & 0xFF);
    message.write(body.length >> 8);
    message.write(le(messageId), 0, 4);
    message.write(body, 0, body.length);
    sendFrames(message.toByteArray());
  }

  private void respond(long appMessageId, byte[] tlv) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(0xFF);
    body.write(0xFE);
    body.write(tlv, 0, tlv.length);
    sendMessage(0x00, appMessageId | 0x80000000L, body.toByteArray());
  }

  /** A MasterCall to the app; returns the body of the app's Response to it. */
  private byte[] masterCall(byte... body) throws InterruptedException {
    long id = ownMessageId++;
    sendMessage(0xA0, id, body);
    while (true) {
      byte[] message = inbox.poll(30, TimeUnit.SECONDS);
      if (message == null) {
        throw new InterruptedException("no answer to MasterCall");
      }
      if (message[0] == 0x00 && readLe(message, 3) == (id | 0x80000000L)) {
        return Arrays.copyOfRange(message, 7, message.length);
      }
      handle(message);
    }
  }

  private void work() {
    while (true) {
      try {
        handle(inbox.take());
      } catch (InterruptedException e) {
        // A dialog broke off (the app went away); wait for the next message.
      }
    }
  }

  private void handle(byte[] message) throws InterruptedException {
    if ((message[0] & 0xFF) == 0x96 && (message[1] & 0xFF) == 0xF2) {
      status(Arrays.copyOfRange(message, 2, message.length));
      return;
    }
    if (message.length < 7) {
      return;
    }
    long appMessageId = readLe(message, 3);
    byte[] body = Arrays.copyOfRange(message, 7, message.length);
    switch (message[0] & 0xFF) {
      case 0x50: // GetReady
        sendMessage(0x00, appMessageId | 0x80000000L, new byte[0]);
        break;
      // An Abort is answered with the cancel code at once, whether or not a HOLD payment is
      // waiting, and the held payment itself never gets an answer.
      case 0x5B: // Abort
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        writeTlv(tlv, 0xA5, le(CANCELED));
        respond(appMessageId, tlv.toByteArray());
        break;
      case 0x6D:
        transaction(appMessageId, body);
        break;
      default:
        break; // a stray Response to a MasterCall that is over
    }
  }

  private void transaction(long appMessageId, byte[] body) throws InterruptedException {
    if (body.length >= 4 && (body[0] & 0xFF) == 0xFA && (body[1] & 0xFF) == 0xFA) {
      Map<Integer, byte[]> tags = parseTlv(Arrays.copyOfRange(body, 4, body.length));
      pay(appMessageId, "cancel", readLe(tags.get(0x5F34), 0), readLe(tags.get(0x5F0A), 0),
          new String(tags.get(0x18), StandardCharsets.US_ASCII));
      return;
    }
    long amount = readLe(body, 0);
    int operation = body[6] & 0xFF;
    long requestId = readLe(body, 47);
    String link = new String(body, 51, 12, StandardCharsets.US_ASCII).replace("\0", "").trim();
    switch (operation) {
      case 0x01: pay(appMessageId, "purchase", amount, requestId, link); break;
      case 0x02: pay(appMessageId, "cash", amount, requestId, link); break;
      case 0x03: pay(appMessageId, "refund", amount, requestId, link); break;
      case 0x3D:
        long cashback = body.length >= 75 && (body[67] & 0xFF) == 0x07 ? readLe(body, 71) : 0;
        pay(appMessageId, "purchase+cashback " + cashback, amount + cashback, requestId, link);
        break;
      case 0x07: settlement(appMessageId); break;
      case 0x0D: reversal(appMessageId); break;
      default: // Suspend, Commit
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        writeTlv(tlv, 0xA5, le(0));
        respond(appMessageId, tlv.toByteArray());
        break;
    }
  }

  private void pay(long appMessageId, String operation, long amount, long requestId, String link)
      throws InterruptedException {
    Next how = next;
    next = Next.APPROVE;
    if (how == Next.HOLD) {
      return; // waits for a card until an Abort comes
    }
    if (how == Next.NAK) {
      sendFrames(new byte[] {0x15});
    }
    Payment original = null;
    if (operation.equals("cancel")) {
      for (Payment payment : payments.values()) {
        if (payment.rrn.equals(link) && payment.code == 0) {
          original = payment;
        }
      }
    }
    // No card is read: a cancel reuses the card of the last approved payment whose RRN equals the
    // link, and any other payment gets a fixed masked prefix plus a counter that starts at 4242
    // and rises by one per such payment.
    String card = original != null ? original.card : "220220******" + (cardSequence++);
    // No PIN is entered; the request only carries "ok" or "bad" as chosen by Next, and LONG adds "
    // script=400" to the text sent to the bank.
    String request = String.format(Locale.US, "AUTH op=%s amount=%d rid=%08X pin=%s%s",
        operation, amount, requestId, how == Next.DECLINE ? "bad" : "ok",
        how == Next.LONG ? " script=400" : "");
    String answer = bank(request);
    boolean approved = answer.startsWith("APPROVED")
        && (!operation.equals("cancel") || original != null);
    // The authorization code is cut from characters 9 to 14 of the bank answer, and a refused
    // payment gets six zeros instead.
    String authCode = approved ? answer.substring(9, 15) : "000000";
    // The RRN does not come from the bank host; it is the request text's hash reduced to twelve
    // decimal digits, so an identical request text gives an identical RRN.
    String rrn = String.format(Locale.US, "%012d", Math.abs(request.hashCode()) % 1_000_000_000_000L);
    int code = approved ? 0 : (operation.equals("cancel") ? NOT_FOUND : DECLINED);
    Payment payment = new Payment(requestId, operation, amount, code, card, authCode, rrn);
    payments.put(requestId, payment);
    print(operation.toUpperCase(Locale.ROOT),
        String.format(Locale.US, "СУММА: %d.%02d RUB", amount / 100, amount % 100),
        "КАРТА: " + card, "КОД АВТ.: " + authCode, "RRN: " + rrn,
        approved ? "ОДОБРЕНО" : "ОТКАЗ");
    cutNextFrame = how == Next.CUT;
    respond(appMessageId, payment.tlv());
  }

  private String bank(String request) throws InterruptedException {
    byte[] open = new byte[17];
    open[0] = OPEN;
    open[1] = LAN;
    open[3] = 12;
    open[7] = 127;
    open[10] = 1;
    open[11] = (byte) bankPort;
    open[12] = (byte) (bankPort >> 8);
    System.arraycopy(le(5000), 0, open, 13, 4);
    byte[] opened = masterCall(open);
    if (opened.length < 4 || opened[3] == 0) {
      return "DECLINED 91";
    }
    byte[] data = ascii(request);
    ByteArrayOutputStream write = new ByteArrayOutputStream();
    write.write(WRITE);
    write.write(LAN);
    write.write(0);
    write.write(data.length);
    write.write(0);
    write.write(data, 0, data.length);
    masterCall(write.toByteArray());
    byte[] read = new byte[] {READ, LAN, 0, 7, 0, 0, 4, 0, 0, 0, 0, 0};
    System.arraycopy(le(5000), 0, read, 7, 4);
    byte[] answer = masterCall(read);
    masterCall(new byte[] {CLOSE, LAN, 0});
    int length = answer.length >= 5 ? (answer[3] & 0xFF) | (answer[4] & 0xFF) << 8 : 0;
    return new String(answer, 5, Math.min(length, answer.length - 5), StandardCharsets.US_ASCII);
  }

  private void print(String... lines) throws InterruptedException {
    masterCall((byte) OPEN, (byte) PRINTER);
    for (String line : lines) {
      byte[] text = line.getBytes(CP866);
      byte[] body = new byte[text.length + 2];
      body[0] = WRITE;
      body[1] = PRINTER;
      System.arraycopy(text, 0, body, 2, text.length);
      masterCall(body);
    }
    masterCall((byte) CLOSE, (byte) PRINTER);
  }

  private void settlement(long appMessageId) throws InterruptedException {
    long total = 0;
    int count = 0;
    for (Payment payment : payments.values()) {
      if (payment.code == 0 && !payment.operation.equals("refund")
          && !payment.operation.equals("cancel")) {
        total += payment.amount;
        count++;
      }
    }
    // The report prints that the totals matched without comparing anything, and every recorded
    // payment is then forgotten, so a later status request for one of them answers not found.
    print("СВЕРКА ИТОГОВ", "ТЕРМИНАЛ: " + TERMINAL_ID, "ОПЕРАЦИЙ: " + count,
        String.format(Locale.US, "ИТОГО: %d.%02d RUB", total / 100, total % 100), "ИТОГИ СОВПАЛИ");
    payments.clear();
    ByteArrayOutputStream tlv = new ByteArrayOutputStream();
    writeTlv(tlv, 0xA5, le(0));
    writeTlv(tlv, 0x5F34, le(total));
    writeTlv(tlv, 0x9D, ascii(TERMINAL_ID));
    respond(appMessageId, tlv.toByteArray());
  }

  private void reversal(long appMessageId) {
    Payment last = null;
    for (Payment payment : payments.values()) {
      if (payment.code == 0) {
        last = payment;
      }
    }
    ByteArrayOutputStream tlv = new ByteArrayOutputStream();
    if (last == null) {
      writeTlv(tlv, 0xA5, le(NOT_FOUND));
    } else {
      payments.remove(last.requestId);
      writeTlv(tlv, 0xA5, le(0));
      writeTlv(tlv, 0x89, ascii(last.card));
      writeTlv(tlv, 0x8C, ascii(last.authCode));
      writeTlv(tlv, 0x98, ascii(last.rrn));
    }
    respond(appMessageId, tlv.toByteArray());
  }

  private void status(byte[] request) {
    Map<Integer, byte[]> tags = parseTlv(request);
    long queried = Long.parseLong(new String(tags.get(0x17), StandardCharsets.US_ASCII), 16);
    Payment payment = payments.get(queried);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    reply.write(0x96);
    reply.write(0xF2);
    if (payment == null) {
      writeTlv(reply, 0xA5, le(NOT_FOUND));
      writeTlv(reply, 0x5F0A, le(queried));
    } else {
      byte[] tlv = payment.tlv();
      reply.write(tlv, 0, tlv.length);
    }
    sendFrames(reply.toByteArray());
  }

  // ---- encoding ----

  private static int indexOf(byte[] data, byte value, int from) {
    for (int i = from; i < data.length; i++) {
      if (data[i] == value) {
        return i;
      }
    }
    return -1;
  }

  static byte[] le(long value) {
    return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
  }

  static long readLe(byte[] data, int offset) {
    long value = 0;
    for (int i = 3; i >= 0; i--) {
      value = value << 8 | (data[offset + i] & 0xFF);
    }
    return value;
  }

  private static byte[] ascii(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
    if (tag > 0xFF) {
      out.write(tag >> 8);
    }
    out.write(tag & 0xFF);
    out.write(value.length);
    out.write(value, 0, value.length);
  }

  /** BER-TLV with one- or two-byte tags and one-byte lengths, as the app sends them. */
  static Map<Integer, byte[]> parseTlv(byte[] data) {
    Map<Integer, byte[]> tags = new LinkedHashMap<>();
    int i = 0;
    while (i + 1 < data.length) {
      int tag = data[i++] & 0xFF;
      if ((tag & 0x1F) == 0x1F) {
        tag = tag << 8 | (data[i++] & 0xFF);
      }
      int length = data[i++] & 0xFF;
      tags.put(tag, Arrays.copyOfRange(data, i, i + length));
      i += length;
    }
    return tags;
  }
}
