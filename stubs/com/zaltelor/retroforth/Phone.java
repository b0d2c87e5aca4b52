package com.zaltelor.retroforth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, a stand-in for the phone: runs MainActivity under Robolectric as a person uses it,
 * with the storage and download stand-ins. Arguments: [storage folder [ngaImage to serve]].
 * Its other methods are how the tests tap the app.
 */
@RunWith(RobolectricTestRunner.class)
public final class Phone {
  private ActivityController<MainActivity> controller;
  MainActivity activity;

  public static void main(String[] args) {
    System.setProperty("phone.folder", args.length > 0 ? args[0] : "target/storage");
    if (args.length > 1) System.setProperty("phone.image", args[1]);
    int failed = 0;
    for (Failure failure : new JUnitCore().run(Phone.class).getFailures()) {
      System.err.println(failure.getTrace());
      failed++;
    }
    System.exit(failed == 0 ? 0 : 1);
  }

  @Test public void use() throws Exception {
    File folder = new File(System.getProperty("phone.folder"));
    folder.mkdirs();
    String image = System.getProperty("phone.image");
    DownloadServer.serve(image == null ? null : new File(image));
    launch();
    tap("Open picker");
    pick(folder);
    if ("Missing ngaImage".equals(dialog())) tap("Download");
    String shown = show("");
    BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = lines.readLine()) != null; ) {
      type(line);
      shown = show(shown);
    }
    tap("EXIT");
    tap("Exit");
  }

  /** Prints the terminal's text as it changes, until it holds still for half a second. */
  private String show(String shown) throws InterruptedException {
    for (int still = 0, polls = 0; still < 10 && polls < 200; polls++) {
      String now = screen();
      if (now.equals(shown)) {
        still++;
        Thread.sleep(50);
        continue;
      }
      System.out.print(now.startsWith(shown) ? now.substring(shown.length()) : "\n" + now);
      System.out.flush();
      shown = now;
      still = 0;
    }
    return shown;
  }

  Phone launch() {
    Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    return this;
  }

  void recreate() {
    activity = controller.recreate().get();
    idle();
  }

  void close() {
    controller.pause().stop().destroy();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** Answers the folder picker with this folder, or cancels it when folder is null. */
  void pick(File folder) {
    Intent picker = shadowOf(activity).getNextStartedActivity();
    shadowOf(activity).receiveResult(picker, folder == null ? Activity.RESULT_CANCELED
        : Activity.RESULT_OK, folder == null ? null : new Intent().setData(FolderProvider.tree(folder))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    idle();
  }

  /** The dialog on screen, or null. */
  private static AlertDialog showing() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog == null || !dialog.isShowing() ? null : (AlertDialog) dialog;
  }

  /** The title of the dialog on screen, else its message; null when none is showing. */
  static String dialog() {
    if (showing() == null) return null;
    ShadowAlertDialog alert = shadowOf(showing());
    CharSequence text = alert.getTitle() != null && alert.getTitle().length() > 0 ? alert.getTitle()
        : alert.getMessage();
    return String.valueOf(text);
  }

  /** The list items of the dialog on screen. */
  static List<String> items() {
    List<String> items = new ArrayList<>();
    for (CharSequence item : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()) {
      items.add(item.toString());
    }
    return items;
  }

  /** Taps the list item of the dialog on screen with this text. */
  static void choose(String item) {
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(items().indexOf(item));
    idle();
  }

  /** Taps the button with this text, in the dialog on screen if one is showing. */
  void tap(String text) {
    Dialog dialog = showing();
    find(dialog == null ? activity.getWindow().getDecorView() : dialog.getWindow().getDecorView(),
        Button.class, text).performClick();
    idle();
  }

  void type(String line) {
    input().setText(line);
    tap("EVALUATE");
  }

  EditText input() {
    return find(activity.getWindow().getDecorView(), EditText.class, null);
  }

  TextView output() {
    return (TextView) find(activity.getWindow().getDecorView(), ScrollView.class, null)
        .getChildAt(0);
  }

  String screen() {
    idle();
    return output().getText().toString();
  }

  /** The terminal's text once it shows this text, or after five seconds without it. */
  String waitFor(String text) throws InterruptedException {
    for (int polls = 0; polls < 100 && !screen().contains(text); polls++) Thread.sleep(50);
    return screen();
  }

  private static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText()
        .toString()))) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }
}
