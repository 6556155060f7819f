package ru.dramevia.launcher.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import ru.dramevia.launcher.serverlist.ServerEntry;

/**
 * Опрос по протоколу Server List Ping: пинг по времени TCP connect, затем запрос статуса
 * для числа игроков.
 */
final class SlpProbe implements ServerProbe {

  private final int connectTimeoutMs;
  private final int queryTimeoutMs;
  private final int maxResponseBytes;

  SlpProbe(int connectTimeoutMs, int queryTimeoutMs, int maxResponseBytes) {
    this.connectTimeoutMs = connectTimeoutMs;
    this.queryTimeoutMs = queryTimeoutMs;
    this.maxResponseBytes = maxResponseBytes;
  }

  @Override
  public Result check(ServerEntry server) {
    long start = System.nanoTime();
    // The start time is taken before connecting, so the ping covers the TCP connect alone.
    try (Socket socket = ServerProbe.connect(server, connectTimeoutMs, start)) {
      // A null socket is reported as DOWN.
      if (socket == null) {
        return Result.down();
      }
      // Ping is fixed before the status exchange, so a slow status reply does not change it.
      int ping = ServerProbe.pingSince(start);
      try {
        SlpCodec.Players players = query(socket, server);
        return new Result(true, ping, players.online(), players.max());
      } catch (IOException | RuntimeException statusFailure) {
        return new Result(true, ping);
      }
    } catch (IOException | RuntimeException e) {
      // Любой сбой опроса одного сервера означает DOWN.
      return Result.down();
    }
  }

  /** Обмен рукопожатием и запросом статуса под одним общим сроком опроса. */
  private SlpCodec.Players query(Socket socket, ServerEntry server) throws IOException {
    // The deadline is computed once for the whole exchange. The long multiplier keeps a large
    // timeout from overflowing int.
    long deadline = System.nanoTime() + queryTimeoutMs * 1_000_000L;
    // Disables Nagle so the small request is sent at once.
    socket.setTcpNoDelay(true);
    OutputStream out = socket.getOutputStream();
    out.write(SlpCodec.requestBytes(server.address(), server.port()));
    out.flush();
    return SlpCodec.readResponse(new DeadlineInput(socket, deadline), maxResponseBytes);
  }

  /**
   * Входной поток, который перед каждым чтением выставляет {@code SO_TIMEOUT} по остатку
   * общего срока: опрос целиком не длится дольше {@code queryTimeout}.
   */
  private static final class DeadlineInput extends InputStream {
    private final Socket socket;
    private final InputStream in;
    private final long deadlineNanos;

    DeadlineInput(Socket socket, long deadlineNanos) throws IOException {
      this.socket = socket;
      this.in = socket.getInputStream();
      this.deadlineNanos = deadlineNanos;
    }

    private void arm() throws IOException {
      long leftMs = (deadlineNanos - System.nanoTime()) / 1_000_000L;
      // Stopping at zero is needed because setSoTimeout(0) would mean waiting forever. A remainder
      // under one millisecond also lands here.
      if (leftMs <= 0) {
        throw new SocketTimeoutException("Срок опроса вышел");
      }
      // Clamped so the cast to int cannot wrap to a negative value.
      socket.setSoTimeout((int) Math.min(leftMs, Integer.MAX_VALUE));
    }

    /**
     * Both read paths re-arm the timeout, so no read can outlast the shared deadline.
     */
    @Override
    public int read() throws IOException {
      arm();
      return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      arm();
      return in.read(b, off, len);
    }
  }
}
