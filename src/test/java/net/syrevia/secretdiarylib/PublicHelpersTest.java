/*
 * Exercises three public helpers on their own under Robolectric, each test building its objects
 * from Host.app() and sharing nothing with the others. The page loader is given a saved post
 * holding a photo and a sticker, and must return a bitmap for each item plus an audio bitmap. The
 * sound pool wrapper must not play a sound until its shadow reports the resource loaded. The
 * sticker drag listener refuses an image/png drag, accepts a plain-text one, hides the dragged
 * view while it moves and centres it on the drop point.
 */
package net.syrevia.secretdiarylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import net.syrevia.secretdiarylib.listener.DragStickerEventListener;
import net.syrevia.secretdiarylib.loader.LoadPageAsyncTaskLoader;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;
import net.syrevia.secretdiarylib.music.SoundPoolHelper;
import net.syrevia.secretdiarylib.task.LoadPagePostData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

  @Test
  public void loaderLoadsASavedPostWithItsPicturesBitmaps() throws Exception {
    SecretDiaryApplication app = Host.app();
    File photo = new File(app.getFilesDir(), "photo.png");
    // Writes a real 30×20 PNG into the files directory so the loader decodes actual pixels; the
    // width and height asserted for the photo item come from this image.
    ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
    PostBean post = new PostBean(new Date());
    post.addItem(new PostBeanItemUri(0, PostBeanItemUri.TYPE_PHOTO, Uri.fromFile(photo)));
    post.addItem(new PostBeanItemSticker(0, app.getStickers().get(0)));
    // The post must be saved first because the loader is handed only the post's id, not the
    // object.
    app.savePost(post);

    // loadInBackground runs directly on the test thread, so no loader manager or executor is
    // involved; the page number 4 is expected back unchanged from getPage.
    LoadPagePostData page = new LoadPageAsyncTaskLoader(app, 4, post.getId()).loadInBackground();
    assertEquals(4, page.getPage());
    assertNotNull(page.getAudioBitmap());
    // Counts the items whose bitmap was checked; the expected total of 2 proves that both the
    // photo and the sticker were visited, so a skipped item fails the test instead of passing
    // silently.
    int pictures = 0;
    for (PostBeanItem item : page.getPostBean().getItems()) {
      Bitmap bitmap = page.getPostItemBitmap(item);
      if (item instanceof PostBeanItemUri) {
        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        pictures++;
      } else if (item instanceof PostBeanItemSticker) {
        assertNotNull(bitmap);
        pictures++;
      }
    }
    assertEquals(2, pictures);
  }

  @Test
  public void soundPoolHelperPlaysOnlyLoadedSounds() {
    SoundPoolHelper pool = new SoundPoolHelper(1, Host.app());
    int sound = pool.load(Host.app(), R.raw.button_sfx_01, 1);
    pool.play(sound);
    // Before the shadow reports the resource as loaded, play must not reach the pool, so nothing
    // is recorded as played.
    assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.button_sfx_01));
    shadowOf(pool).notifyResourceLoaded(R.raw.button_sfx_01, true);
    // Runs queued main-thread work so the load notification reaches the helper before the second
    // play.
    ShadowLooper.idleMainLooper();
    pool.play(sound);
    assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.button_sfx_01));
  }

  /**
   * The listener decides from the clip's single MIME type and moves the view carried as local
   * state, so these are the only parts of the event that need to vary.
   */
  private static DragEvent drag(int action, View sticker, String mimeType, float x, float y) {
    return DragEventBuilder.newBuilder().setAction(action).setLocalState(sticker).setX(x).setY(y)
        .setClipDescription(new ClipDescription("sticker", new String[] {mimeType})).build();
  }

  @Test
  public void dragListenerMovesTheDraggedViewToTheDropPointAndShowsItAgain() {
    FrameLayout page = new FrameLayout(Host.app());
    View sticker = new View(Host.app());
    page.addView(sticker);
    // Lays the sticker out at 40 by 20 so it has the size that the drop position is offset by.
    sticker.layout(0, 0, 40, 20);
    DragStickerEventListener listener = new DragStickerEventListener();

    // An image/png drag is refused at start and leaves the sticker visible.
    assertFalse(listener.onDrag(page, drag(DragEvent.ACTION_DRAG_STARTED, sticker, "image/png", 0, 0)));
    assertEquals(View.VISIBLE, sticker.getVisibility());
    String text = ClipDescription.MIMETYPE_TEXT_PLAIN;
    // A plain-text drag is accepted, and the sticker is hidden for as long as it is being dragged.
    assertTrue(listener.onDrag(page, drag(DragEvent.ACTION_DRAG_STARTED, sticker, text, 0, 0)));
    assertEquals(View.INVISIBLE, sticker.getVisibility());
    listener.onDrag(page, drag(DragEvent.ACTION_DROP, sticker, text, 100, 50));
    // The drop point becomes the sticker's centre: x = 100 − 40/2 = 80 and y = 50 − 20/2 = 40.
    assertEquals(80f, sticker.getX(), 0f);
    assertEquals(40f, sticker.getY(), 0f);
    // Ending the drag shows the sticker again at its new place.
    listener.onDrag(page, drag(DragEvent.ACTION_DRAG_ENDED, sticker, text, 0, 0));
    assertEquals(View.VISIBLE, sticker.getVisibility());
  }
}
