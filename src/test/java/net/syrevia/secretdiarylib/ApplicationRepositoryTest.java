/*
 * Checks the whole life of a post on disk. A media file is made under the post's day folder, the
 * post is saved as its toString text in files/posts/<day>, read back by a new repository, then
 * deleted together with its media.
 */
package net.syrevia.secretdiarylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Post files: one per day under files/posts, its media under files/data/<day>. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRepositoryTest {

  @Test
  public void postFilesAreWrittenReadAndDeletedWithTheirMedia() throws Exception {
    SecretDiaryApplication app = Host.app();
    ApplicationRepository repository = new ApplicationRepository(app);
    PostBean post = new PostBean("20240305", "words");
    // The returned Uri points under files/data/20240305 and ends in the given extension.
    Uri media = repository.createPostFile(post, Environment.DIRECTORY_PICTURES, "png");
    assertTrue(media.getPath().startsWith(new File(app.getFilesDir(), "data/20240305").getPath()));
    assertTrue(media.getPath().endsWith(".png"));
    // One byte makes the media a real file, so its removal by deletePost can be checked.
    Files.write(new File(media.getPath()).toPath(), new byte[] {1});
    post.addItem(new PostBeanItemUri(PostBeanItemUri.TYPE_DRAWING, media));
    repository.savePost(post);
    File file = new File(app.getFilesDir(), "posts/20240305");
    // The saved file holds exactly the post's toString text.
    assertEquals(post.toString(), Files.readString(file.toPath()));

    // A new repository makes the read come from the file; the day is parsed in the default time
    // zone.
    PostBean read = new ApplicationRepository(app).getPost(new java.text.SimpleDateFormat("yyyyMMdd").parse("20240305"));
    // The added drawing comes back at index 1 with its Uri unchanged.
    assertEquals(media, ((PostBeanItemUri) read.getItems().get(1)).getUri());

    repository.deletePost(post);
    assertFalse(file.exists());
    assertFalse(new File(media.getPath()).exists());
    // After deletion, a lookup by day string gives null rather than an empty post.
    assertNull(repository.getPost("20240305"));
  }
}
