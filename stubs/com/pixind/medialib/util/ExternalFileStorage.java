// Stand-in for com.pixind.medialib.util.ExternalFileStorage (the maker's media library, not
// served): files under the shared storage folder for the media type.
package com.pixind.medialib.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class ExternalFileStorage implements IFileStorage {

  @Override
  public File createFile(String mediaType, String folder, String name, String extension) throws IOException {
    File root = mediaType != null
        ? Environment.getExternalStoragePublicDirectory(mediaType)
        : Environment.getExternalStorageDirectory();
    return create(new File(root, folder), name, extension);
  }

  static File create(File dir, String name, String extension) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Can not make folder " + dir);
    }
    File file = new File(dir, extension != null ? name + "." + extension : name);
    file.createNewFile();
    return file;
  }
}
