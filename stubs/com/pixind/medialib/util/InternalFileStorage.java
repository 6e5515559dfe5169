// Stand-in for com.pixind.medialib.util.InternalFileStorage (the maker's media library, not
// served): files under the app's own files folder; the media type does not change the place.
package com.pixind.medialib.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class InternalFileStorage implements IFileStorage {
  private final Context context;

  public InternalFileStorage(Context context) {
    this.context = context;
  }

  @Override
  public File createFile(String mediaType, String folder, String name, String extension) throws IOException {
    return ExternalFileStorage.create(new File(context.getFilesDir(), folder), name, extension);
  }
}
