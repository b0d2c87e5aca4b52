/*
 * Serves local folders as document trees whose ids are absolute paths: query lists children, call
 * creates, renames or deletes files, openFile opens paths.
 */
package com.zaltelor.retroforth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for Android's document storage provider behind the folder picker: serves real local
 * folders as document trees. A document id is the file's absolute path.
 */
public final class FolderProvider extends ContentProvider {
  static final String AUTHORITY = "com.zaltelor.retroforth.folders";

  /** The tree URI that the picker hands back for this folder. */
  static Uri tree(File folder) {
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    MatrixCursor cursor = new MatrixCursor(projection);
    File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
    if (children == null) return null;
    for (File child : children) {
      MatrixCursor.RowBuilder row = cursor.newRow();
      row.add(Document.COLUMN_DOCUMENT_ID, child.getAbsolutePath());
      row.add(Document.COLUMN_DISPLAY_NAME, child.getName());
    }
    return cursor;
  }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    Uri uri = extras.getParcelable("uri");
    File file = new File(DocumentsContract.getDocumentId(uri));
    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
    File result = null;
    try {
      if (method.equals("android:createDocument")) {
        result = new File(file, name);
        if (!result.createNewFile()) throw new IOException(result + " exists");
      } else if (method.equals("android:renameDocument")) {
        result = new File(file.getParentFile(), name);
        if (result.exists() || !file.renameTo(result)) throw new IOException("Cannot rename");
      } else if (method.equals("android:deleteDocument")) {
        if (!file.delete()) throw new IOException("Cannot delete " + file);
      } else {
        return super.call(method, arg, extras);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Bundle out = new Bundle();
    if (result != null) {
      out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, result.getPath()));
    }
    return out;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
        ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  /**
   * insert, update and delete return null or 0 here, whereas Android's DocumentsProvider throws
   * UnsupportedOperationException.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }
}
