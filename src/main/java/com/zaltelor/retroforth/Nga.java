/*
 * Interprets an Nga image: cells of memory whose 32-bit words each pack four 8-bit opcodes. `run`
 * calls `load` to fill memory from `Storage` and reset both stacks, then executes bundles until
 * `ip` reaches `IMAGE`, the return stack empties, or `stop` clears `running`. Opcode 29 exchanges
 * characters with `Terminal`, and reading can block the calling thread. Both `ip` and the stacks
 * are updated in place by each opcode, so jumps and calls store their target minus 1 to allow for
 * the increment in `run`.
 */
package com.zaltelor.retroforth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Nga VM that loads its image through injected storage. */
final class Nga {
  interface Storage {
    InputStream openImageForRead() throws IOException;
  }

  interface Terminal {
    void write(char value);

    int read() throws InterruptedException;

    void error(String message);
  }

  /**
   * Both stacks hold `STACK` cells. `CELL_MIN` and `CELL_MAX` are the values returned by query
   * codes -4 and -5.
   */
  private static final int STACK = 256, IMAGE = 65536, CELL_MAX = Integer.MAX_VALUE - 1,
      CELL_MIN = Integer.MIN_VALUE + 1;
  private final Storage storage;
  private final Terminal terminal;
  /**
   * Memory has one extra cell, so address `IMAGE` itself is valid for opcode 16.
   */
  private final int[] data = new int[STACK], address = new int[STACK], memory = new int[IMAGE + 1];
  private int ip, sp, rp;
  /**
   * Volatile because `stop` writes it from another thread. It is checked once per bundle.
   */
  private volatile boolean running = true;

  Nga(Storage storage, Terminal terminal) {
    this.storage = storage;
    this.terminal = terminal;
  }

  void stop() {
    running = false;
  }

  private int tos() {
    return data[sp];
  }

  private void tos(int value) {
    data[sp] = value;
  }

  private int nos() {
    return data[sp - 1];
  }

  private void nos(int value) {
    data[sp - 1] = value;
  }

  private int pop() {
    return data[sp--];
  }

  private void push(int value) {
    data[++sp] = value;
  }

  private int tors() {
    return address[rp];
  }

  private void tors(int value) {
    address[rp] = value;
  }

  private void load() throws IOException {
    Arrays.fill(memory, 0);
    try (InputStream input = storage.openImageForRead()) {
      byte[] buffer = new byte[IMAGE * 4];
      int length = 0, count;
      // Reads until the stream ends or 262144 bytes (`IMAGE` cells) are read. A trailing 1 to 3
      // bytes after the last whole cell are ignored.
      while (length < buffer.length
          && (count = input.read(buffer, length, buffer.length - length)) != -1) {
        length += count;
      }
      ByteBuffer bytes =
          ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; bytes.remaining() >= 4; i++) memory[i] = bytes.getInt();
    }
    sp = ip = 0;
    // `rp` starts at 1, so a return made at the outermost level drops it to 0, and `run` treats
    // that as the end.
    rp = 1;
    Arrays.fill(data, 0);
    Arrays.fill(address, 0);
  }

  void run() {
    try {
      load();
      while (running && ip < IMAGE) {
        bundle(memory[ip]);
        ip++;
        // Forcing `ip` to `IMAGE` makes the loop condition end execution.
        if (rp == 0) ip = IMAGE;
      }
    } catch (IOException e) {
      terminal.error("Could not load ngaImage: " + e.getMessage());
    } catch (RuntimeException e) {
      if (running) terminal.error("VM stopped: " + e.getMessage());
    }
  }

  /**
   * Runs the low byte first. For example, 0x00000201 runs opcode 1, then 2, then opcode 0 twice. A
   * literal opcode advances `ip`, so its value comes from the cell after the bundle.
   */
  private void bundle(int packed) {
    inst(packed & 255);
    inst((packed >>> 8) & 255);
    inst((packed >>> 16) & 255);
    inst((packed >>> 24) & 255);
  }

  private void inst(int opcode) {
    int a;
    switch (opcode) {
      case 0:
        return;
      case 1:
        push(memory[++ip]);
        return;
      case 2:
        push(tos());
        return;
      case 3:
        data[sp--] = 0;
        if (sp < 0) ip = IMAGE;
        return;
      case 4:
        a = tos();
        tos(nos());
        nos(a);
        return;
      case 5:
        rp++;
        tors(tos());
        data[sp--] = 0;
        return;
      case 6:
        push(tors());
        rp--;
        return;
      case 7:
        // Stores target - 1, because `run` adds 1 after the bundle finishes.
        ip = pop() - 1;
        return;
      case 8:
        rp++;
        tors(ip);
        ip = pop() - 1;
        return;
      case 9:
        // Pops the address, then the flag, and calls only when the flag is non-zero. A zero flag
        // discards both values.
        a = pop();
        int b = pop();
        if (b != 0) {
          rp++;
          tors(ip);
          ip = a - 1;
        }
        return;
      case 10:
        ip = tors();
        rp--;
        return;
      case 11:
        nos(nos() == tos() ? -1 : 0);
        sp--;
        return;
      case 12:
        nos(nos() != tos() ? -1 : 0);
        sp--;
        return;
      case 13:
        nos(nos() < tos() ? -1 : 0);
        sp--;
        return;
      case 14:
        nos(nos() > tos() ? -1 : 0);
        sp--;
        return;
      case 15:
        // Negative values -1 to -5 return stack depth, `rp`, memory size, and the minimum and
        // maximum cell. Any other value is fetched as a memory address.
        switch (tos()) {
          case -1:
            tos(sp - 1);
            break;
          case -2:
            tos(rp);
            break;
          case -3:
            tos(IMAGE);
            break;
          case -4:
            tos(CELL_MIN);
            break;
          case -5:
            tos(CELL_MAX);
            break;
          default:
            tos(memory[tos()]);
        }
        return;
      case 16:
        a = tos();
        // An address outside 0..`IMAGE` halts the VM instead of storing.
        if (a < 0 || a > IMAGE) {
          ip = IMAGE;
          return;
        }
        memory[a] = nos();
        sp -= 2;
        return;
      case 17:
        nos(nos() + tos());
        sp--;
        return;
      case 18:
        nos(nos() - tos());
        sp--;
        return;
      case 19:
        nos(nos() * tos());
        sp--;
        return;
      case 20:
        a = tos();
        b = nos();
        // Leaves the remainder below the quotient. For example, 7 2 becomes 1 3.
        tos(b / a);
        nos(b % a);
        return;
      case 21:
        nos(nos() & tos());
        sp--;
        return;
      case 22:
        nos(nos() | tos());
        sp--;
        return;
      case 23:
        nos(nos() ^ tos());
        sp--;
        return;
      case 24:
        a = tos();
        b = nos();
        // A negative count shifts left and a positive count shifts right with sign fill. For
        // example, 1 -2 gives 4, and -8 1 gives -4.
        nos(a < 0 ? (b << -a)
            : (b < 0 && a > 0) ? (~(-1 >>> a) | (b >> a)) : (b >> a));
        sp--;
        return;
      case 25:
        // Returns only when the top is zero, dropping it. A non-zero top stays on the stack and
        // execution continues.
        if (tos() == 0) {
          sp--;
          ip = tors();
          rp--;
        }
        return;
      case 26:
        ip = IMAGE;
        return;
      case 27:
        push(2);
        return;
      case 28:
        // Replaces a top of 0 with 0 0 and a top of 1 with 1 1. Other values are left unchanged.
        if (tos() == 0) {
          sp--;
          push(0);
          push(0);
        } else if (tos() == 1) {
          sp--;
          push(1);
          push(1);
        }
        return;
      case 29:
        io();
        return;
      default:
    }
  }

  private void io() {
    int port = pop();
    if (port == 0) {
      // Port 0 sends the low 8 bits as a char, and port 1 blocks for input. Other ports only
      // consume the port number.
      terminal.write((char) (pop() & 255));
    } else if (port == 1) {
      try {
        push(terminal.read());
      } catch (InterruptedException e) {
        // An interrupt ends the run loop and hands the VM -1 as its input.
        running = false;
        push(-1);
      }
    }
  }
}
