/*
 * Encodes and decodes the protocol's variable-length ints: write appends 7-bit groups with
 * continuation bits, and read gathers them back into an int, stopping at five bytes.
 */
package ru.dramevia.launcher.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * Целое переменной длины протокола Server List Ping: по 7 бит в байте, младшие первыми, старший
 * бит байта — «дальше есть ещё». Отрицательные числа пишутся как 32-битные без знака, поэтому
 * {@code -1} занимает пять байт.
 */
public final class VarInt {

  /** Больше пяти байт 32-битное число не занимает. */
  static final int MAX_BYTES = 5;

  private VarInt() {}

  /** Дописывает {@code value} в буфер. */
  public static void write(ByteArrayOutputStream out, int value) {
    // The unsigned shift lets a negative value end after five bytes instead of looping forever.
    while ((value & ~0x7F) != 0) {
      // Example: 300 writes 0xAC (low bits 0x2C plus the continuation bit) and then 0x02.
      out.write((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.write(value);
  }

  /** Читает одно число; конец потока — {@link EOFException}, шестой байт — {@link ProtocolException}. */
  public static int read(InputStream in) throws IOException {
    int value = 0;
    for (int i = 0; i < MAX_BYTES; i++) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException("Поток оборвался посреди числа");
      }
      // On the fifth byte the shift is 28, so only its low four bits land in the int and the rest
      // fall off.
      value |= (b & 0x7F) << (7 * i);
      if ((b & 0x80) == 0) {
        return value;
      }
    }
    throw new ProtocolException("Число длиннее " + MAX_BYTES + " байт");
  }
}
