/*
 * Holds terminal text as lines of at most columns characters, with a cursor column on the last
 * line. write overwrites or appends at the cursor and starts a new line once the limit is reached,
 * and render joins the lines with newlines. Each method locks the buffer, so writes and renders
 * can come from different threads.
 */
package com.zaltelor.retroforth;

import java.util.ArrayList;
import java.util.List;

/** Text of a terminal of fixed width, written by the VM thread and rendered on the UI thread. */
final class TerminalBuffer {
  private final int columns;
  private final List<StringBuilder> lines = new ArrayList<>();
  private int column;

  TerminalBuffer(int columns) {
    this.columns = columns;
    clear();
  }

  synchronized void write(String value) {
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\n') {
        lines.add(new StringBuilder());
        column = 0;
      } else if (c == '\r') {
        column = 0;
      } else {
        if (column == columns) {
          lines.add(new StringBuilder());
          column = 0;
        }
        StringBuilder line = lines.get(lines.size() - 1);
        // After a carriage return the column falls inside the line, so later characters overwrite
        // old ones: "ab\rc" leaves "cb".
        if (column < line.length()) line.setCharAt(column, c);
        else line.append(c);
        column++;
      }
    }
  }

  synchronized String render() {
    return String.join("\n", lines);
  }

  synchronized void clear() {
    lines.clear();
    lines.add(new StringBuilder());
    column = 0;
  }
}
