/*
 * Runs hand-built programs through Nga and compares everything that reaches its terminal, with
 * each error message written in brackets. run(String, int...) turns a list of opcodes, one per
 * cell, into image bytes. run(Storage, String) feeds keys from a queue and collects both writes
 * and errors in one string.
 */
package com.zaltelor.retroforth;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import org.junit.Test;

/** The VM's rules, one opcode a cell; OUT stands for lit 0, io (write to port 0). */
public class NgaTest {
  private static final int LIT = 1, DUP = 2, DROP = 3, SWAP = 4, PUSH = 5, POP = 6, JUMP = 7,
      CALL = 8, CCALL = 9, RET = 10, EQ = 11, NEQ = 12, LT = 13, GT = 14, FETCH = 15, STORE = 16,
      ADD = 17, SUB = 18, MUL = 19, DIVMOD = 20, AND = 21, OR = 22, XOR = 23, SHIFT = 24,
      ZRET = 25, HALT = 26, IO = 29, OUT = 99;

  @Test public void stackArithmeticAndComparisons() {
    // bytes keeps each value's low eight bits, so -5 is expected as character 251. DIVMOD leaves
    // the quotient on top: -7 and 2 write -3 and then the remainder -1. A positive shift count
    // shifts right (-16 by 2 is -4), and a negative count shifts left (-1 by -3 is -8).
    assertEquals(bytes(10, -5, 42, -3, -1, -8, 8, 14, 6, -4, -8, 1, -1, 0, -1, 0), run("",
        LIT, 5, DUP, ADD, OUT, LIT, 7, LIT, 2, SWAP, SUB, OUT, LIT, 6, LIT, 7, MUL, OUT,
        LIT, -7, LIT, 2, DIVMOD, OUT, OUT, LIT, 9, PUSH, LIT, 1, POP, SUB, OUT,
        LIT, 12, LIT, 10, AND, OUT, LIT, 12, LIT, 10, OR, OUT, LIT, 12, LIT, 10, XOR, OUT,
        LIT, -16, LIT, 2, SHIFT, OUT, LIT, -1, LIT, -3, SHIFT, OUT, LIT, 1, LIT, 2, DROP, OUT,
        LIT, 1, LIT, 2, LT, OUT, LIT, 1, LIT, 2, GT, OUT, LIT, 3, LIT, 3, EQ, OUT,
        LIT, 3, LIT, 3, NEQ, OUT, HALT));
  }

  @Test public void jumpsCallsAndReturns() {
    // Each CCALL takes its flag from below the address, so of the two flagged calls only the one
    // with flag -1 runs S.
    assertEquals("SSN", run("",
        LIT, 16, CALL,                    // 0: call S
        LIT, 0, LIT, 22, CCALL,           // 3: flag 0: no call to the halt
        LIT, -1, LIT, 16, CCALL,          // 8: flag -1: call S
        LIT, 23, JUMP,                    // 13
        LIT, 'S', OUT, RET,               // 16: S writes S
        HALT,                             // 22
        LIT, 0, LIT, 34, CALL,            // 23: 0: Z returns at once
        LIT, 'N', LIT, 34, CALL,          // 28: else it writes the value
        HALT,                             // 33
        ZRET, OUT, RET));                 // 34: Z
  }

  @Test public void specialAddressesAndStores() {
    // Fetching from negative addresses gives the values checked here rather than memory cells. The
    // store to 65537 ends the run, since neither Y nor an error message follows M.
    assertEquals(bytes(1, 1, -1, -1, -1, 'M'), run("",
        LIT, 7, LIT, -1, FETCH, OUT, DROP, LIT, -2, FETCH, OUT,
        LIT, -3, FETCH, LIT, 65536, EQ, OUT, LIT, -4, FETCH, LIT, -2147483647, EQ, OUT,
        LIT, -5, FETCH, LIT, 2147483646, EQ, OUT,
        LIT, 'M', LIT, 100, STORE, LIT, 100, FETCH, OUT,
        LIT, 'X', LIT, 65537, STORE, LIT, 'Y', OUT));
  }

  @Test public void portsReadKeysAndWriteCharacters() {
    // The first key read ends up below the second, so SWAP puts h on top and the two OUTs write h,
    // then i.
    assertEquals("hi", run("hi", LIT, 1, IO, LIT, 1, IO, SWAP, OUT, OUT, HALT));
    // Without a key the read is interrupted, and the VM stops.
    assertEquals("", run("", LIT, 1, IO, LIT, 'x', OUT));
  }

  @Test public void errorsReachTheTerminal() {
    assertEquals("[Could not load ngaImage: gone]", run(() -> {
      throw new IOException("gone");
    }, ""));
    // Integer division by zero reaches the terminal as the JVM's own message, after "VM stopped:".
    assertEquals("[VM stopped: / by zero]", run("", LIT, 1, LIT, 0, DIVMOD));
  }

  private static String bytes(int... values) {
    StringBuilder text = new StringBuilder();
    for (int value : values) text.append((char) (value & 255));
    return text.toString();
  }

  private static String run(String keys, int... program) {
    List<Integer> cells = new ArrayList<>();
    for (int i = 0; i < program.length; i++) {
      if (program[i] == OUT) cells.addAll(List.of(LIT, 0, IO));
      else cells.add(program[i]);
      // An operand after LIT is copied without the OUT check, so LIT, 99 stays the number 99.
      if (program[i] == LIT) cells.add(program[++i]);
    }
    byte[] image = DownloadServer.cells(cells.stream().mapToInt(Integer::intValue).toArray());
    return run(() -> new ByteArrayInputStream(image), keys);
  }

  private static String run(Nga.Storage storage, String keys) {
    StringBuilder out = new StringBuilder();
    Queue<Integer> input = new ArrayDeque<>();
    keys.chars().forEach(input::add);
    new Nga(storage, new Nga.Terminal() {
      @Override public void write(char c) {
        out.append(c);
      }

      @Override public int read() throws InterruptedException {
        // An empty queue raises InterruptedException, which ends the run silently, as the second
        // read test shows.
        if (input.isEmpty()) throw new InterruptedException();
        return input.remove();
      }

      @Override public void error(String message) {
        out.append('[').append(message).append(']');
      }
    }).run();
    return out.toString();
  }
}
