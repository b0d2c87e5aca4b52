package com.zaltelor.retroforth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Stand-in for the server behind MainActivity.URL: serves one image file over loopback, and routes
 * every https URL of this JVM to it (the app still gets an HttpURLConnection).
 */
final class DownloadServer {
  /**
   * The stand-in image served when no image file is given: it reads each key and writes it back.
   * A cell packs four opcodes, low byte first; each lit (1) takes the next cell as its value.
   */
  static final byte[] SAMPLE = cells(
      1 | 29 << 8,                     // 0: lit, io: read a key from port 1
      1,                               // 1: the port
      1 | 29 << 8 | 1 << 16 | 7 << 24, // 2: lit, io: write it to port 0; lit, jump
      0,                               // 3: the port
      0);                              // 4: where to jump: cell 0

  private static HttpServer server;
  private static volatile File image;

  /** Serves this file from now on (404 while it does not exist); null serves SAMPLE. */
  static synchronized void serve(File file) throws IOException {
    image = file;
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", DownloadServer::answer);
    server.start();
    int port = server.getAddress().getPort();
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
        : new URLStreamHandler() {
          @Override protected java.net.URLConnection openConnection(URL url) throws IOException {
            return new URL("http://127.0.0.1:" + port + url.getPath()).openConnection();
          }
        });
  }

  private static void answer(HttpExchange exchange) throws IOException {
    File file = image;
    byte[] body = file == null ? SAMPLE : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body != null) out.write(body);
    }
  }

  /** An image's bytes: little-endian 32-bit cells. */
  static byte[] cells(int... cells) {
    ByteBuffer bytes = ByteBuffer.allocate(cells.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int cell : cells) bytes.putInt(cell);
    return bytes.array();
  }
}
