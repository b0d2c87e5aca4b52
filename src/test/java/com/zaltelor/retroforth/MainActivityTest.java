/*
 * Drives MainActivity under Robolectric through Phone, tapping buttons and dialog items by their
 * text, serving images through DownloadServer and picking folders from a TemporaryFolder. Most
 * tests begin with running, which writes a greeter image into a new folder and waits for its first
 * character. They then read the terminal back as text with waitFor, which polls for up to five
 * seconds.
 */
package com.zaltelor.retroforth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the app, tapped through the start's Phone with the storage and download stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public TemporaryFolder temporary = new TemporaryFolder();
  private final Phone phone = new Phone();

  @After public void close() {
    phone.close();
  }

  /** An image that writes c, then writes back each key. */
  private static byte[] greeter(char c) {
    // Cell 0 packs lit, lit, io, so its two lits take cells 1 and 2 as values. Cell 5 packs four
    // opcodes whose two lits take cells 6 and 7, and the jump back to cell 3 keeps the image
    // reading keys without end.
    return DownloadServer.cells(1 | 1 << 8 | 29 << 16, c, 0, // lit c, lit 0, io
        1 | 29 << 8, 1,                                       // 3: lit 1, io: read a key
        1 | 29 << 8 | 1 << 16 | 7 << 24, 0, 3);               // write it, jump to cell 3
  }

  /** A first run in a folder holding greeter(c), once it has written c. */
  private File running(char c) throws Exception {
    File folder = temporary.newFolder();
    // With ngaImage already in the folder, the pick goes straight to running it, without the
    // missing-image dialog.
    Files.write(new File(folder, "ngaImage").toPath(), greeter(c));
    phone.launch().tap("Open picker");
    phone.pick(folder);
    phone.waitFor(String.valueOf(c));
    return folder;
  }

  private static byte[] image(File folder) throws IOException {
    return Files.readAllBytes(new File(folder, "ngaImage").toPath());
  }

  @Test public void firstRunAsksForAFolder() {
    phone.launch();
    assertEquals("Select storage folder", Phone.dialog());
    ApplicationInfo application = phone.activity.getApplicationInfo();
    assertEquals("icon", phone.activity.getResources().getResourceEntryName(application.icon));
    assertEquals("AppTheme", phone.activity.getResources().getResourceEntryName(application.theme));
  }

  @Test public void firstRunDownloadsTheImageAndRunsTypedLines() throws Exception {
    // The served file and the empty folder are kept apart, so the image can reach the folder only
    // through the Download button.
    File served = temporary.newFile(), folder = temporary.newFolder();
    Files.write(served.toPath(), greeter('G'));
    DownloadServer.serve(served);
    phone.launch().tap("Open picker");
    phone.pick(folder);
    assertEquals("Missing ngaImage", Phone.dialog());
    phone.tap("Download");
    assertEquals("G", phone.waitFor("G"));
    assertArrayEquals(greeter('G'), image(folder));
    phone.type("hello");
    phone.waitFor("hello\nhello");
    phone.type("forth");
    // The expected text shows each typed line echoed after "> " with its newline, followed by the
    // image's echo of the same keys.
    assertEquals("G> hello\nhello\n> forth\nforth\n", phone.waitFor("forth\nforth"));
  }

  @Test public void cancelledPickerRunsNoVm() {
    phone.launch().tap("Open picker");
    phone.pick(null);
    phone.type("words");
    // Without a folder the screen keeps only the prompt line, and typing adds nothing to it.
    assertEquals("Select a storage folder to start RetroForth.\n", phone.screen());
  }

  @Test public void emptyEvaluateSendsNothing() throws Exception {
    running('G');
    // An empty line adds neither an echo nor a key, so the screen goes straight from G to the echo
    // of a.
    phone.type("");
    phone.type("a");
    assertEquals("G> a\na\n", phone.waitFor("a\na"));
  }

  @Test public void clearEmptiesTheTerminal() throws Exception {
    running('G');
    phone.tap("CLEAR");
    assertEquals("", phone.screen());
    phone.type("b");
    // Cleared text does not come back: after clearing, the screen starts with the next echo and
    // has no G.
    assertEquals("> b\nb\n", phone.waitFor("b\nb"));
  }

  @Test public void restartRunsTheImageAgain() throws Exception {
    running('G');
    phone.tap("RESTART");
    assertEquals("Restart VM? Unsaved memory changes will be discarded.", Phone.dialog());
    phone.tap("Cancel");
    phone.type("a");
    assertEquals("G> a\na\n", phone.waitFor("a\na"));
    phone.tap("RESTART");
    phone.tap("Restart");
    // The screen equals just G, so a restart empties the terminal before the image writes again.
    assertEquals("G", phone.waitFor("G"));
    phone.type("b");
    assertEquals("G> b\nb\n", phone.waitFor("b\nb"));
  }

  @Test public void exitStopsTheVmAndFinishes() throws Exception {
    running('G');
    assertTrue(vmRunning());
    phone.tap("EXIT");
    assertEquals("Exit RetroForth?", Phone.dialog());
    phone.tap("Exit");
    assertTrue(phone.activity.isFinishing());
    // The VM thread may end after the activity finishes, so this polls up to 100 times at 50 ms,
    // five seconds in all.
    for (int polls = 0; polls < 100 && vmRunning(); polls++) Thread.sleep(50);
    assertFalse(vmRunning());
  }

  private static boolean vmRunning() {
    // Finds the VM by the name of its thread, among every live thread of the JVM.
    return Thread.getAllStackTraces().keySet().stream()
        .anyMatch(thread -> thread.getName().equals("RetroForth Nga VM"));
  }

  @Test public void storageLocationChangesTheFolder() throws Exception {
    running('A');
    phone.tap("FILES");
    Phone.choose("Storage location");
    assertEquals("Change storage folder?", Phone.dialog());
    phone.tap("Cancel");
    phone.type("a");
    assertEquals("A> a\na\n", phone.waitFor("a\na"));
    File second = temporary.newFolder();
    Files.write(new File(second, "ngaImage").toPath(), greeter('B'));
    phone.tap("FILES");
    Phone.choose("Storage location");
    phone.tap("Open picker");
    phone.pick(second);
    assertEquals("B", phone.waitFor("B"));
    // After recreating the activity, B starts again, so the chosen folder outlives the activity.
    phone.recreate();
    assertEquals("B", phone.waitFor("B"));
  }

  @Test public void updateReplacesTheImage() throws Exception {
    File folder = running('A'), served = temporary.newFile();
    // A file that does not exist is served as a 404, which the terminal reports after the text
    // already shown.
    DownloadServer.serve(new File(folder, "missing"));
    assertTrue(update("HTTP").endsWith("[Download failed: HTTP 404]\n"));
    Files.write(served.toPath(), new byte[6]);
    DownloadServer.serve(served);
    assertTrue(update("size").endsWith("[Download failed: Invalid ngaImage size 6]\n"));
    assertArrayEquals(greeter('A'), image(folder));
    Files.write(served.toPath(), greeter('B'));
    assertEquals("B", update("B"));
    assertArrayEquals(greeter('B'), image(folder));
    // Only ngaImage remains, so the successful and failed downloads leave no other file in the
    // folder.
    assertEquals(List.of("ngaImage"), List.of(folder.list()));
  }

  /** Taps FILES, then the update, and waits for the terminal to show this text. */
  private String update(String shows) throws InterruptedException {
    phone.tap("FILES");
    Phone.choose("Download / update ngaImage");
    assertEquals("Update ngaImage", Phone.dialog());
    phone.tap("Update");
    return phone.waitFor(shows);
  }

  @Test public void terminalSettingsApplyAndHold() throws Exception {
    running('A');
    phone.tap("FILES");
    Phone.choose("Terminal settings");
    assertEquals(List.of("Font size: 16sp", "Typeface: Monospace"), Phone.items());
    Phone.choose("Font size: 16sp");
    Phone.choose("20sp");
    assertSettings(20, Typeface.MONOSPACE);
    phone.tap("FILES");
    Phone.choose("Terminal settings");
    Phone.choose("Typeface: Monospace");
    Phone.choose("Serif");
    assertSettings(20, Typeface.SERIF);
    // The chosen size and typeface survive recreating the activity, and the menu labels show them
    // afterwards.
    phone.recreate();
    assertSettings(20, Typeface.SERIF);
    phone.tap("FILES");
    Phone.choose("Terminal settings");
    assertEquals(List.of("Font size: 20sp", "Typeface: Serif"), Phone.items());
  }

  private void assertSettings(int size, Typeface face) {
    // Sizes are given in sp, so the expected pixels scale by scaledDensity: 20sp at a scaled
    // density of 1.5 is 30 pixels, compared within 0.01.
    float pixels = size * phone.activity.getResources().getDisplayMetrics().scaledDensity;
    for (TextView view : List.of(phone.output(), phone.input())) {
      assertEquals(pixels, view.getTextSize(), 0.01);
      assertSame(face, view.getTypeface());
    }
  }
}
