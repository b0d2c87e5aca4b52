/*
 * Checks that the 81st character wraps to a new line, that "\r" goes back to overwrite ("abc\rZ"
 * gives "Zbc"), and that clear starts again from one empty line.
 */
package com.zaltelor.retroforth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalBufferTest {
  @Test public void wrapsReturnsAndClears() {
    TerminalBuffer terminal = new TerminalBuffer(80);
    terminal.write("x".repeat(81));
    assertEquals("x".repeat(80) + "\nx", terminal.render());
    terminal.write("\nabc\rZ\n> line\r\n");
    assertEquals("x".repeat(80) + "\nx\nZbc\n> line\n", terminal.render());
    terminal.clear();
    terminal.write("ok");
    assertEquals("ok", terminal.render());
  }
}
