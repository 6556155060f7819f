/*
 * Encodes a status query and decodes the reply into online and maximum player counts. requestBytes
 * frames a handshake and an empty status request as VarInt-length-prefixed packets. readResponse
 * reads one such packet, checks its id and that the string fills it, then passes the JSON to
 * parsePlayers, which takes both numbers through count. Bad framing and malformed JSON both
 * surface as ProtocolException.
 */
package ru.dramevia.launcher.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

/** Кодек Server List Ping: пакет рукопожатия, пакет запроса и разбор ответа. */
final class SlpCodec {

  /** Версия протокола в рукопожатии; -1 — версия не заявлена. */
  static final int PROTOCOL_VERSION = -1;

  private static final int PACKET_HANDSHAKE = 0x00;
  private static final int PACKET_STATUS_REQUEST = 0x00;
  private static final int PACKET_STATUS_RESPONSE = 0x00;
  /**
   * A next-state value of 1 makes the handshake switch the connection to status mode.
   */
  private static final int NEXT_STATE_STATUS = 1;

  record Players(int online, int max) {}

  private SlpCodec() {}

  /** Байты первого запроса: пакет рукопожатия и пустой пакет запроса статуса. */
  static byte[] requestBytes(String host, int port) {
    var body = new ByteArrayOutputStream();
    VarInt.write(body, PACKET_HANDSHAKE);
    VarInt.write(body, PROTOCOL_VERSION);
    byte[] h = host.getBytes(StandardCharsets.UTF_8);
    VarInt.write(body, h.length);
    body.writeBytes(h);
    // The port goes out as two big-endian bytes, keeping only its low 16 bits; for example 25565
    // is written as 0x63, 0xDD.
    body.write((port >>> 8) & 0xFF);
    body.write(port & 0xFF);
    VarInt.write(body, NEXT_STATE_STATUS);

    var out = new ByteArrayOutputStream();
    // The handshake body is built first so that its byte count can be written in front of it as
    // the packet length.
    VarInt.write(out, body.size());
    out.writeBytes(body.toByteArray());
    // A status request carries only its one-byte packet id, so its length prefix is 1.
    VarInt.write(out, 1); // длина пакета запроса статуса
    VarInt.write(out, PACKET_STATUS_REQUEST);
    return out.toByteArray();
  }

  /** Читает ответ о состоянии; ограничения — граница недоверенных данных. */
  static Players readResponse(InputStream in, int maxBytes) throws IOException {
    int length = VarInt.read(in);
    // The upper bound is checked before readNBytes allocates, so a huge declared length is
    // rejected without reading. The lower bound of 2 leaves room for the packet id and the string
    // length.
    if (length < 2 || length > maxBytes) {
      throw new ProtocolException("Недопустимая длина пакета ответа: " + length);
    }
    byte[] packet = in.readNBytes(length);
    // readNBytes returns fewer bytes when the stream ends early.
    if (packet.length != length) {
      throw new ProtocolException(
          "Ответ оборвался: получено " + packet.length + " из " + length);
    }
    var p = new ByteArrayInputStream(packet);
    if (VarInt.read(p) != PACKET_STATUS_RESPONSE) {
      throw new ProtocolException("В ответе не статус сервера");
    }
    int stringLength = VarInt.read(p);
    // The string must fill the rest of the packet exactly, so trailing bytes are rejected.
    if (stringLength < 2 || stringLength != p.available()) {
      throw new ProtocolException("Длина строки статуса не совпадает с пакетом");
    }
    String json = new String(p.readNBytes(stringLength), StandardCharsets.UTF_8);
    return parsePlayers(json);
  }

  /** Разбирает JSON-статус и достаёт из него число игроков онлайн и предел. */
  static Players parsePlayers(String json) throws IOException {
    try {
      JsonElement root = JsonParser.parseString(json);
      if (!root.isJsonObject()) {
        throw new ProtocolException("Статус не объект");
      }
      JsonElement playersElement = root.getAsJsonObject().get("players");
      if (playersElement == null || !playersElement.isJsonObject()) {
        throw new ProtocolException("В статусе нет players");
      }
      JsonObject players = playersElement.getAsJsonObject();
      // A missing field yields null, which count rejects.
      return new Players(count(players.get("online")), count(players.get("max")));
    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
        | ArithmeticException | NumberFormatException e) {
      // Любой сбой разбора испорченного ответа сводится к ProtocolException.
      throw new ProtocolException("Статус не разобран");
    }
  }

  private static int count(JsonElement e) throws IOException {
    if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
      throw new ProtocolException("Число игроков не число");
    }
    // Ограничение длины не даёт разбирать в BigDecimal огромные числа из ответа.
    String text = e.getAsString();
    if (text.length() > 12) {
      throw new ProtocolException("Число игроков слишком длинное");
    }
    // intValueExact throws ArithmeticException on a nonzero fraction or on int overflow. For
    // example, "1.5" fails, while "1.0" gives 1.
    int value = new BigDecimal(text).intValueExact();
    if (value < 0 || value > ServerStatusLimits.MAX_PLAYERS) {
      throw new ProtocolException("Число игроков вне допустимых границ");
    }
    return value;
  }
}
