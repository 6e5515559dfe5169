// Stand-in for com.pixind.medialib.util.IFileStorage (the maker's media library, not served):
// a place where media files are created.
package com.pixind.medialib.util;

import java.io.File;
import java.io.IOException;

public interface IFileStorage {

  /**
   * Makes the folders and the empty file folder/name.extension under this storage's root for
   * mediaType (an Environment.DIRECTORY_* value) and returns it.
   */
  File createFile(String mediaType, String folder, String name, String extension) throws IOException;
}
