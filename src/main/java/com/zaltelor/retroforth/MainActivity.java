/*
 * Hosts the RetroForth VM in an Android screen that is built in code. It asks for a folder through
 * the storage access framework and saves that folder in preferences. If the image document is
 * missing it offers to download it, and then runs `Nga` on a background thread. Text typed in the
 * input line becomes character codes on a blocking queue that the VM thread takes from. VM output
 * goes into `TerminalBuffer`, and redraws are batched onto the UI thread. The VM and the queue are
 * shared between threads: `start` always calls `stop` before a new VM is created, and it replaces
 * the queue each time.
 */
package com.zaltelor.retroforth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

public final class MainActivity extends Activity {
  /**
   * `IMAGE` is the display name searched for in the chosen folder, while `STORAGE`, `SIZE` and
   * `FACE` are the preference keys read by `tree`, `fontSize` and `face`.
   */
  private static final String URL = "https://downloads.example/ngaImage", IMAGE = "ngaImage", STORAGE = "storage_uri",
      SIZE = "terminal_size", FACE = "terminal_typeface";
  /**
   * `PICK` is the request code matched in `onActivityResult`. `MAX_IMAGE` is 262144 bytes, which
   * equals Nga's 65536 cells times 4 bytes and also the largest amount `Nga.load` reads.
   */
  private static final int PICK = 1, MAX_IMAGE = 256 * 1024;
  private final TerminalBuffer terminal = new TerminalBuffer(80);
  /**
   * Guards `scheduled`, because `append` is called from the UI, VM and download threads.
   */
  private final Object lock = new Object();
  private TextView output;
  private EditText input;
  private boolean scheduled;
  /**
   * Not final, because `start` swaps in a fresh queue so that leftover keystrokes and the -1
   * wake-up from `stop` never reach a new VM.
   */
  private LinkedBlockingQueue<Integer> keyboard = new LinkedBlockingQueue<>();
  /**
   * The running VM, or null. The VM thread compares itself against this field to tell a normal end
   * from a replacement.
   */
  private Nga vm;

  /**
   * `ui` runs before any start path, so that `append` and the dialogs always have views to use.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setWindowAnimations(0);
    ui();
    if (tree() == null) chooseStorage();
    else start();
  }

  private void ui() {
    int pad = dp(8);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(Color.WHITE);
    TextView title = new TextView(this);
    title.setText("RETROFORTH");
    title.setTextSize(20);
    title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    title.setTextColor(Color.BLACK);
    root.addView(title);
    output = new TextView(this);
    output.setTextColor(Color.BLACK);
    output.setGravity(Gravity.TOP | Gravity.START);
    output.setTextIsSelectable(true);
    final ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(output);
    // Height 0 with weight 1 makes the output scroll area take all the vertical space the other
    // rows leave over.
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        0, 1));
    LinearLayout command = new LinearLayout(this);
    command.setGravity(Gravity.CENTER_VERTICAL);
    input = new EditText(this);
    input.setSingleLine(true);
    input.setHint("Forth input");
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The keyboard's Done action evaluates the line just like the button, and returning true
    // consumes the event.
    input.setOnEditorActionListener((v, a, k) -> {
      evaluate();
      return true;
    });
    command.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    command.addView(button("EVALUATE", v -> evaluate()));
    root.addView(command);
    LinearLayout controls = new LinearLayout(this);
    controls.addView(button("CLEAR", v -> clear()), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    controls.addView(button("RESTART", v -> restart()), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    controls.addView(button("FILES", v -> files()), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    controls.addView(button("EXIT", v -> exit()), new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(controls);
    // Must run after `output` and `input` are assigned, because it sets text size and typeface on
    // both.
    applySettings();
    setContentView(root);
  }

  private Button button(String text, View.OnClickListener action) {
    Button b = new Button(this);
    b.setText(text);
    b.setTextSize(13);
    b.setTextColor(Color.BLACK);
    b.setAllCaps(false);
    b.setOnClickListener(action);
    return b;
  }

  private void files() {
    new AlertDialog.Builder(this).setTitle("Files").setItems(new String[] {
        "Storage location", "Download / update ngaImage", "Terminal settings"
    }, (d, i) -> {
      // Item indices follow the array order: 0 opens the folder picker, 1 downloads the image, and
      // anything else opens the settings.
      if (i == 0) chooseStorage();
      else if (i == 1) update();
      else settings();
    }).show();
  }

  private void settings() {
    new AlertDialog.Builder(this).setTitle("Terminal settings").setItems(new String[] {
        "Font size: " + fontSize() + "sp", "Typeface: " + faceName()
    }, (d, i) -> {
      if (i == 0) sizes();
      else faces();
    }).show();
  }

  private void sizes() {
    final int[] sizes = {12, 14, 16, 18, 20, 22};
    String[] labels = {"12sp", "14sp", "16sp", "18sp", "20sp", "22sp"};
    int selected = 0;
    // Preselects the stored size. A stored value that is not in the list leaves index 0 (12sp)
    // checked.
    for (int i = 0; i < sizes.length; i++) if (sizes[i] == fontSize()) selected = i;
    new AlertDialog.Builder(this).setTitle("Terminal font size").setSingleChoiceItems(labels,
        selected, (dialog, which) -> {
          // Picking an option saves it and applies it at once, and the dialog closes without an OK
          // step.
          getPreferences(MODE_PRIVATE).edit().putInt(SIZE, sizes[which]).apply();
          applySettings();
          dialog.dismiss();
        }).show();
  }

  private void faces() {
    final String[] values = {"mono", "sans", "serif"};
    String[] labels = {"Monospace", "Sans serif", "Serif"};
    int selected = 0;
    // Unknown stored values fall back to index 0, which is Monospace, matching `faceName` and
    // `applySettings`.
    for (int i = 0; i < values.length; i++) if (values[i].equals(face())) selected = i;
    new AlertDialog.Builder(this).setTitle("Terminal typeface").setSingleChoiceItems(labels,
        selected, (dialog, which) -> {
          getPreferences(MODE_PRIVATE).edit().putString(FACE, values[which]).apply();
          applySettings();
          dialog.dismiss();
        }).show();
  }

  private String face() {
    return getPreferences(MODE_PRIVATE).getString(FACE, "mono");
  }

  private String faceName() {
    return "sans".equals(face()) ? "Sans serif" : "serif".equals(face()) ? "Serif" : "Monospace";
  }

  private int fontSize() {
    return getPreferences(MODE_PRIVATE).getInt(SIZE, 16);
  }

  private void applySettings() {
    // Any stored value other than "sans" or "serif" gives monospace.
    Typeface typeface = "sans".equals(face()) ? Typeface.SANS_SERIF : "serif".equals(face())
        ? Typeface.SERIF : Typeface.MONOSPACE;
    output.setTextSize(fontSize());
    output.setTypeface(typeface);
    input.setTextSize(fontSize());
    input.setTypeface(typeface);
  }

  private void chooseStorage() {
    // When a folder is already saved, cancelling leaves the running VM alone, because only a
    // picker result triggers `start`.
    boolean change = tree() != null;
    new AlertDialog.Builder(this).setTitle(change ? "Change storage folder?"
        : "Select storage folder")
        .setMessage(change ? "The VM will continue running unless you choose a new folder."
            : "RetroForth needs a folder for ngaImage.")
        .setNegativeButton("Cancel", null).setPositiveButton("Open picker", (d, i) -> picker())
        .show();
  }

  private void picker() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // The persistable flag is what allows `onActivityResult` to keep access to the folder after
    // the app restarts.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    startActivityForResult(intent, PICK);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK) return;
    if (result == RESULT_OK && data != null && data.getData() != null) {
      Uri tree = data.getData();
      // Only the read and write bits of the returned flags are kept, since those are the grants
      // being persisted.
      getContentResolver().takePersistableUriPermission(tree,
          data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
      getPreferences(MODE_PRIVATE).edit().putString(STORAGE, tree.toString()).apply();
      // Saving the folder before `start` matters, because `start` reads it back through `tree`.
      start();
    } else if (tree() == null) {
      append("Select a storage folder to start RetroForth.\n");
    }
  }

  private Uri tree() {
    String value = getPreferences(MODE_PRIVATE).getString(STORAGE, null);
    return value == null ? null : Uri.parse(value);
  }

  /**
   * Stops the old VM first, so that its thread wakes from a blocked read. It then either launches
   * from the saved folder or prompts for a download or a folder.
   */
  private void start() {
    stop();
    keyboard = new LinkedBlockingQueue<>();
    Uri tree = tree();
    if (tree == null) {
      chooseStorage();
      return;
    }
    Store store = new Store(tree);
    try {
      if (!store.exists(IMAGE)) missing(store);
      else launch(store);
    } catch (IOException e) {
      append("Cannot access storage: " + e.getMessage() + "\n");
    }
  }

  private void missing(final Store store) {
    new AlertDialog.Builder(this).setTitle("Missing ngaImage")
        .setMessage("Download the current RetroForth image from downloads.example?")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Download", (dialog, which) -> download(store)).show();
  }

  private void update() {
    Uri tree = tree();
    if (tree == null) {
      chooseStorage();
      return;
    }
    new AlertDialog.Builder(this).setTitle("Update ngaImage")
        .setMessage("Download and replace ngaImage? Any in-image changes will be replaced.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Update", (dialog, which) -> download(new Store(tree))).show();
  }

  /**
   * Writes to a separate temporary document and installs it only after its size passes the checks.
   * A failed or bad download therefore leaves the existing image in place.
   */
  private void download(final Store store) {
    stop();
    append("[Downloading ngaImage...]\n");
    new Thread(() -> {
      try {
        String temporary = IMAGE + ".download";
        // Clears any temporary document left by an earlier failed attempt.
        store.delete(temporary);
        int size;
        try (final OutputStream out = store.write(temporary)) {
          HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(30000);
          try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
              throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The byte count is kept for the size check below. For example, 262148 bytes is
            // rejected for exceeding `MAX_IMAGE`, and 1002 bytes is rejected because it is not a
            // multiple of 4.
            size = copy(connection.getInputStream(), out);
          } finally {
            connection.disconnect();
          }
        }
        // The image must be a whole number of 32-bit cells that fits in VM memory.
        if (size <= 0 || size > MAX_IMAGE || size % 4 != 0) {
          throw new IOException("Invalid ngaImage size " + size);
        }
        store.replace(temporary, IMAGE);
        // `start` can show dialogs, so it is posted back to the UI thread.
        runOnUiThread(() -> start());
      } catch (IOException e) {
        // This runs on the download thread, which is fine because `append` only touches the view
        // through `postDelayed`.
        append("[Download failed: " + e.getMessage() + "]\n");
      }
    }, "RetroForth image download").start();
  }

  /**
   * Closes only the input stream; the caller's try block closes the output. It returns the total
   * number of bytes copied.
   */
  private int copy(InputStream from, OutputStream to) throws IOException {
    try (InputStream in = from) {
      byte[] buffer = new byte[32768];
      int size = 0, count;
      while ((count = in.read(buffer)) != -1) {
        to.write(buffer, 0, count);
        size += count;
      }
      return size;
    }
  }

  private void launch(final Store store) {
    // Clears the old screen text before the new VM starts writing.
    clear();
    final Nga current =
        new Nga(store, new Nga.Terminal() {
          @Override public void write(char c) {
            append(String.valueOf(c));
          }

          // Blocks the VM thread until `evaluate` or `stop` offers a value.
          @Override public int read() throws InterruptedException {
            return keyboard.take();
          }

          @Override public void error(String message) {
            append("\n[" + message + "]\n");
          }
        });
    vm = current;
    new Thread(() -> {
      current.run();
      // Prints the stop notice only when this VM ended by itself, not when `stop` or `start`
      // replaced it.
      if (vm == current) append("\n[VM stopped]\n");
    }, "RetroForth Nga VM").start();
  }

  private void evaluate() {
    String value = input.getText().toString();
    // Does nothing for an empty line or when no VM is running, so typed text is never queued
    // without a reader.
    if (value.isEmpty() || vm == null) return;
    append("> " + value + "\r\n");
    input.setText("");
    // Each UTF-16 char is queued as its code, followed by a newline to end the line. For example,
    // "1 2" is queued as 49, 32, 50, 10.
    for (int i = 0; i < value.length(); i++) keyboard.offer((int) value.charAt(i));
    keyboard.offer((int) '\n');
  }

  private void exit() {
    new AlertDialog.Builder(this).setMessage("Exit RetroForth?").setNegativeButton("Cancel", null)
        .setPositiveButton("Exit", (dialog, which) -> {
          stop();
          finishAndRemoveTask();
        }).show();
  }

  private void restart() {
    new AlertDialog.Builder(this).setMessage("Restart VM? Unsaved memory changes will be discarded.")
        .setNegativeButton("Cancel", null).setPositiveButton("Restart", (dialog, which) -> start())
        .show();
  }

  /**
   * Sets the VM's running flag to false, then offers -1 so that a VM blocked in `take` wakes up.
   * Clearing `vm` suppresses the "[VM stopped]" notice.
   */
  private void stop() {
    if (vm != null) {
      vm.stop();
      keyboard.offer(-1);
      vm = null;
    }
  }

  @Override protected void onDestroy() {
    stop();
    super.onDestroy();
  }

  /**
   * Text is added to the buffer at once on the calling thread, but at most one redraw is pending
   * at a time. Later calls within the 80 ms just add text that the pending redraw will show.
   */
  private void append(String value) {
    terminal.write(value);
    // Batch screen updates so a burst of output triggers a single redraw.
    synchronized (lock) {
      if (scheduled) return;
      scheduled = true;
    }
    // The flag is reset before rendering, so output that arrives during or after the render
    // schedules another redraw.
    output.postDelayed(() -> {
      synchronized (lock) {
        scheduled = false;
      }
      output.setText(terminal.render());
    }, 80);
  }

  private void clear() {
    terminal.clear();
    output.setText("");
  }

  private int dp(int value) {
    // Converts dp to pixels, rounding to nearest. For example, 8 dp at density 1.3125 gives 10.5 +
    // 0.5, which becomes 11 px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Wraps the chosen folder tree and finds documents by display name among the root's direct
   * children. It also supplies the image to the VM as `Nga.Storage`.
   */
  private final class Store implements Nga.Storage {
    final Uri tree;
    final ContentResolver resolver = getContentResolver();

    Store(Uri tree) {
      this.tree = tree;
    }

    void delete(String name) throws IOException {
      Uri document = doc(name, false);
      if (document != null && !DocumentsContract.deleteDocument(resolver, document)) {
        throw new IOException("Cannot delete " + name);
      }
    }

    /**
     * Scans the child list in cursor order and returns the first document whose display name
     * matches. A revoked permission shows up as `SecurityException` and is turned into an
     * IOException.
     */
    Uri doc(String name, boolean create) throws IOException {
      String root = DocumentsContract.getTreeDocumentId(tree);
      Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, root);
      String[] columns = {
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME};
      try (Cursor cursor = resolver.query(children, columns, null, null, null)) {
        if (cursor == null) throw new IOException("Cannot access selected folder");
        int idColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        int nameColumn = cursor.getColumnIndexOrThrow(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        while (cursor.moveToNext()) {
          if (name.equals(cursor.getString(nameColumn))) {
            return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(idColumn));
          }
        }
      } catch (SecurityException e) {
        throw new IOException("Storage permission was revoked", e);
      }
      // Without `create`, a missing name gives null, which `exists` and `delete` treat as "absent"
      // rather than as an error.
      if (!create) return null;
      Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, root);
      Uri created = DocumentsContract.createDocument(resolver, parent,
          "application/octet-stream", name);
      if (created == null) throw new IOException("Cannot create " + name);
      return created;
    }

    boolean exists(String name) throws IOException {
      return doc(name, false) != null;
    }

    Uri need(String name, boolean create) throws IOException {
      Uri document = doc(name, create);
      if (document == null) throw new IOException(name + " does not exist");
      return document;
    }

    @Override public InputStream openImageForRead() throws IOException {
      return read(IMAGE);
    }

    InputStream read(String name) throws IOException {
      InputStream input = resolver.openInputStream(need(name, false));
      if (input == null) throw new IOException("Cannot open " + name);
      return input;
    }

    /**
     * With no existing target, the source is just renamed. Otherwise the target becomes
     * ".previous", the source is renamed into place, and the backup is deleted. If the second
     * rename fails, the backup is renamed back and the call throws.
     */
    void replace(String source, String target) throws IOException {
      Uri from = need(source, false);
      Uri old = doc(target, false);
      if (old == null) {
        if (DocumentsContract.renameDocument(resolver, from, target) == null) {
          throw new IOException("Cannot install " + target);
        }
        return;
      }
      String backup = target + ".previous";
      // Deletes any stale backup first, so that the backup name is free for the rename.
      delete(backup);
      Uri renamed = DocumentsContract.renameDocument(resolver, old, backup);
      if (renamed == null) throw new IOException("Cannot prepare " + target);
      if (DocumentsContract.renameDocument(resolver, from, target) == null) {
        DocumentsContract.renameDocument(resolver, renamed, target);
        throw new IOException("Cannot install " + target);
      }
      delete(backup);
    }

    OutputStream write(String name) throws IOException {
      // Mode "wt" truncates an existing document. Passing true to `need` creates the document when
      // it is absent.
      OutputStream output = resolver.openOutputStream(need(name, true), "wt");
      if (output == null) throw new IOException("Cannot write " + name);
      return output;
    }
  }
}
