// Stand-in for com.google.android.gms.appstate.AppStateManager (Google Play services' cloud save,
// a sign-in cloud service, not served). A plain local stand-in: one slot of bytes kept in a file on
// the device's shared storage, standing for the account's cloud, so a new install (with wiped app
// data) can still load what an earlier one saved. The slot file holds the saved bytes as they are.
// Each install remembers (in its own SharedPreferences) a digest of the copy it last loaded or
// saved; saving over a different copy gives a conflict to resolve.
package com.google.android.gms.appstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppStateManager {

  /** The copy read from the cloud slot. */
  public static class StateLoadedResult {
    private final byte[] localData;

    StateLoadedResult(byte[] localData) {
      this.localData = localData;
    }

    public byte[] getLocalData() {
      return localData;
    }
  }

  /** A save met another copy in the slot: the slot's copy and the one being saved. */
  public static class StateConflictResult {
    private final byte[] serverData;
    private final byte[] localData;

    StateConflictResult(byte[] serverData, byte[] localData) {
      this.serverData = serverData;
      this.localData = localData;
    }

    public byte[] getServerData() {
      return serverData;
    }

    public byte[] getLocalData() {
      return localData;
    }
  }

  private static final String PREFS = "AppStateManager";
  private static final String LAST_SEEN = "lastSeenCopy";

  private final SharedPreferences prefs;

  public AppStateManager(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** The file that holds the cloud slot. */
  public static File getSlotFile() {
    return new File(Environment.getExternalStorageDirectory(), "AppState/slot0");
  }

  public boolean hasData() {
    return getSlotFile().length() > 0;
  }

  /** The slot's copy, or null when the slot is empty. */
  public StateLoadedResult load() throws IOException {
    byte[] data = read();
    if (data == null) {
      return null;
    }
    remember(data);
    return new StateLoadedResult(data);
  }

  /**
   * Stores data in the slot and returns null, unless the slot holds another copy than this install
   * last loaded or saved: then nothing is stored and the conflict is returned.
   */
  public StateConflictResult update(byte[] data) throws IOException {
    byte[] current = read();
    if (current != null && !digest(current).equals(prefs.getString(LAST_SEEN, null))) {
      return new StateConflictResult(current, data);
    }
    write(data);
    return null;
  }

  /**
   * Stores the copy that settles a conflict and returns null, unless the slot changed again since
   * the conflict was reported: then nothing is stored and the new conflict is returned.
   */
  public StateConflictResult resolve(StateConflictResult conflict, byte[] resolvedData) throws IOException {
    byte[] current = read();
    if (current != null && !digest(current).equals(digest(conflict.getServerData()))) {
      return new StateConflictResult(current, resolvedData);
    }
    write(resolvedData);
    return null;
  }

  private byte[] read() throws IOException {
    File file = getSlotFile();
    if (file.length() == 0) {
      return null;
    }
    byte[] data = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try {
      int off = 0;
      while (off < data.length) {
        int n = in.read(data, off, data.length - off);
        if (n < 0) throw new IOException("Slot file shrank while reading");
        off += n;
      }
    } finally {
      in.close();
    }
    return data;
  }

  private void write(byte[] data) throws IOException {
    File file = getSlotFile();
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    remember(data);
  }

  private void remember(byte[] data) {
    prefs.edit().putString(LAST_SEEN, digest(data)).commit();
  }

  private static String digest(byte[] data) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
