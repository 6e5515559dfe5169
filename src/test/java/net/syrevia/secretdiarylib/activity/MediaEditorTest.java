package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** The post editor's media tools: drawing, photo, dress and audio, from the editor as the selection opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaEditorTest {

  private SecretDiaryApplication app;
  private PostEditorActivity editor;

  /** A first run done (code set), the default assistant picked: the selection screen opens the editor so. */
  @Before
  public void openEditor() {
    // The gadget's microphone hears silence: each read takes as long as its buffer lasts, as a real one does.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        try {
          Thread.sleep(1 + size * 1000L / 88200);
        } catch (InterruptedException e) {
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
        java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
        return size;
      }
    });
    app = Host.prepare();
    app.unlock("1234");
    app.setCurrentAssistant(app.getAssistants().get(0));
    editor = Host.start(PostEditorActivity.class,
        new Intent(app, PostEditorActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    settle(40);
  }

  /** The gadget's listening thread ends while the microphone is still there. */
  @After
  public void stopListening() {
    Host.close();
  }

  /** Lets the page captures, Picasso's threads and delayed posts run: n steps of 100 ms. */
  static void settle(int n) {
    for (int i = 0; i < n; i++) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  /** Lets the app's threads and the main looper run until the condition holds (at most ten seconds). */
  static void until(BooleanSupplier condition) {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      settle(1);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Clicks the view and starts the screen it opens. */
  @SuppressWarnings("unchecked")
  static <T extends Activity> T open(Activity from, int button, Class<T> type) {
    from.findViewById(button).performClick();
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Host.start(type, intent);
  }

  /** Hands the finished screen's answer back to the one that started it. */
  static void answer(Activity from, Activity done) {
    assertTrue(done.isFinishing());
    shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    settle(30);
  }

  private ListView list() {
    return editor.findViewById(R.id.editor_edit_view);
  }

  /** The post file of today as saved. */
  private String saved() throws Exception {
    File posts = new File(app.getFilesDir(), "posts");
    File[] files = posts.listFiles();
    return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
  }

  /** Asserts that the post shows and saved the picture the screen returned, as a file of its own. */
  private void assertPictureAdded(Activity done) throws Exception {
    Uri uri = shadowOf(done).getResultIntent().getData();
    assertTrue(new File(uri.getPath()).length() > 0);
    answer(editor, done);
    int at = -1;
    for (int i = 0; i < list().getCount(); i++) {
      if (list().getItemAtPosition(i) instanceof PostBeanItemUri) {
        assertEquals(uri, ((PostBeanItemUri) list().getItemAtPosition(i)).getUri());
        at = i;
      }
    }
    assertTrue("picture item in the post", at >= 0);
    ImageView row = list().getChildAt(at - list().getFirstVisiblePosition()).findViewById(R.id.post_item_image);
    until(() -> row.getDrawable() != null);
    assertTrue(saved().contains("{D:" + uri + "}"));
  }

  private static File picture(File file, int width) throws Exception {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Plays the camera app (it writes a picture this wide where it is told) or, with no width, the gallery's pick; the width shown. */
  private int pick(Activity screen, int button, int width) throws Exception {
    ImageView shown = screen.findViewById(R.id.photoview);
    shown.setImageDrawable(null);
    screen.findViewById(button).performClick();
    Intent asked = shadowOf(screen).getNextStartedActivity();
    Intent answer = null;
    if (button == R.id.button_cam) {
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
      picture(new File(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath()), width);
    } else {
      assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
      answer = new Intent().setData(Uri.fromFile(picture(new File(app.getCacheDir(), width + ".png"), width)));
    }
    shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, answer);
    until(() -> shown.getDrawable() != null);
    return shown.getDrawable().getIntrinsicWidth();
  }

  @Test
  public void drawing() throws Exception {
    HandDrawPhotoActivity draw = open(editor, R.id.button_pen, HandDrawPhotoActivity.class);
    assertEquals(View.GONE, draw.findViewById(R.id.button_cam).getVisibility());
    // the editor gives a new file of the day's post folder, named by the time
    String day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault()).format(new java.util.Date());
    assertTrue(draw.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath().matches(
        app.getFilesDir() + "/data/" + day + "/" + day + "_\\d{6}\\.png"));
    ((ViewGroup) draw.findViewById(R.id.color_bar)).getChildAt(1).performClick();
    ((ViewGroup) draw.findViewById(R.id.brush_bar)).getChildAt(3).performClick();
    View board = draw.findViewById(R.id.whiteboard);
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0));
    draw.findViewById(R.id.button_erase).performClick();
    assertTrue(draw.findViewById(R.id.button_erase).isPressed());
    board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
    draw.findViewById(R.id.button_clear).performClick();
    // a sticker: picked with a long press, moved, deleted; then another one stays
    draw.findViewById(R.id.button_emo).performClick();
    AdapterView<?> stickers = draw.findViewById(R.id.sticker_thumbnail_list);
    assertEquals(View.VISIBLE, stickers.getVisibility());
    stickers.getOnItemLongClickListener().onItemLongClick(stickers, null, 0, 0);
    assertEquals(View.VISIBLE, draw.findViewById(R.id.stickers_menu).getVisibility());
    View holder = draw.findViewById(R.id.stickers_holder);
    float x = holder.getWidth() / 2f;
    float y = holder.getHeight() / 2f;
    assertTrue(holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
    assertTrue(holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 30, y, 0)));
    draw.findViewById(R.id.sticker_delete).performClick();
    assertEquals(View.VISIBLE, draw.findViewById(R.id.palette).getVisibility());
    assertFalse(holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 30, y, 0)));
    draw.findViewById(R.id.button_emo).performClick();
    stickers.getOnItemLongClickListener().onItemLongClick(stickers, null, 1, 1);
    // a frame, then none, then a frame again
    AdapterView<?> frames = draw.findViewById(R.id.frame_thumbnail_list);
    draw.findViewById(R.id.button_frame).performClick();
    frames.performItemClick(null, 1, 1);
    until(() -> draw.findViewById(R.id.frame).getBackground() != null);
    draw.findViewById(R.id.button_frame).performClick();
    frames.performItemClick(null, 0, 0);
    assertNull(draw.findViewById(R.id.frame).getBackground());
    draw.findViewById(R.id.button_frame).performClick();
    frames.performItemClick(null, 1, 1);
    settle(5);
    draw.findViewById(R.id.accept).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
    assertEquals(draw.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class),
        shadowOf(draw).getResultIntent().getData());
    assertPictureAdded(draw);
    // cancel adds nothing
    int count = list().getCount();
    HandDrawPhotoActivity again = open(editor, R.id.button_pen, HandDrawPhotoActivity.class);
    again.findViewById(R.id.cancel).performClick();
    answer(editor, again);
    assertEquals(count, list().getCount());
  }

  @Test
  public void photo() throws Exception {
    HandDrawPhotoActivity photo = open(editor, R.id.button_cam, HandDrawPhotoActivity.class);
    assertEquals(View.VISIBLE, photo.findViewById(R.id.button_folder).getVisibility());
    assertEquals(40, pick(photo, R.id.button_cam, 40));
    assertEquals(50, pick(photo, R.id.button_folder, 50));
    photo.findViewById(R.id.accept).performClick();
    assertPictureAdded(photo);
  }

  @Test
  public void dress() throws Exception {
    CharacterDressActivity dress = open(editor, R.id.button_dress, CharacterDressActivity.class);
    assertEquals(50, pick(dress, R.id.button_folder, 50));
    dress.findViewById(R.id.button_diadem).performClick();
    AdapterView<?> dresses = dress.findViewById(R.id.dress_thumbnail_list);
    // the default assistant's two dresses; the unbought assistant's dress is not offered
    assertEquals(2, dresses.getCount());
    dresses.performItemClick(null, 1, 1);
    until(() -> dress.findViewById(R.id.dressview).getBackground() != null);
    dress.findViewById(R.id.accept).performClick();
    assertEquals(255, dress.findViewById(R.id.dressview).getBackground().getAlpha());
    assertPictureAdded(dress);
  }

  @Test
  public void audio() throws Exception {
    PopupConfirmationActivity ask = open(editor, R.id.button_micro, PopupConfirmationActivity.class);
    assertEquals(app.getString(R.string.record_confirmation), ((TextView) ask.findViewById(R.id.popup_title)).getText().toString());
    ask.findViewById(R.id.accept).performClick();
    answer(editor, ask);
    Intent recording = shadowOf(editor).getNextStartedActivity();
    TimeoutActivity countdown = Host.start(TimeoutActivity.class, recording);
    assertEquals(app.getString(R.string.recording_audio),
        ((TextView) countdown.findViewById(R.id.notification_message)).getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    answer(editor, countdown);
    int at = -1;
    for (int i = 0; i < list().getCount(); i++) {
      if (list().getItemAtPosition(i) instanceof PostBeanItemUri) {
        at = i;
      }
    }
    assertTrue("audio item", at >= 0);
    PostBeanItemUri audio = (PostBeanItemUri) list().getItemAtPosition(at);
    assertEquals("A", audio.getType());
    assertTrue(audio.getUri().getPath().endsWith(".3gp"));
    assertTrue(saved().contains("{A:" + audio.getUri() + "}"));
    // it plays back at once, with the countdown screen
    Intent playing = shadowOf(editor).getNextStartedActivity();
    assertEquals(app.getString(R.string.playing_audio), playing.getStringExtra(TimeoutActivity.TIMEOUT_TEXT_ID));
    settle(20);
    // a long press offers play and delete
    list().getOnItemLongClickListener().onItemLongClick(list(), null, at, at);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(2, menu.getListView().getCount());
    shadowOf(menu).clickOnItem(0);
    playing = shadowOf(editor).getNextStartedActivity();
    assertEquals(app.getString(R.string.playing_audio), playing.getStringExtra(TimeoutActivity.TIMEOUT_TEXT_ID));
    settle(20);
    list().getOnItemLongClickListener().onItemLongClick(list(), null, at, at);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    settle(5);
    assertFalse(saved().contains("{A:"));
  }

  @Test
  public void drawingTools() {
    HandDrawPhotoActivity draw = open(editor, R.id.button_pen, HandDrawPhotoActivity.class);
    View erase = draw.findViewById(R.id.button_erase);
    View palette = draw.findViewById(R.id.palette);
    View toolbar = draw.findViewById(R.id.stickers_menu);
    View holder = draw.findViewById(R.id.stickers_holder);
    // the eraser stays chosen until a colour is
    erase.performClick();
    assertEquals(R.drawable.eraser_btn_selected, shadowOf(erase.getBackground()).getCreatedFromResId());
    ((ViewGroup) draw.findViewById(R.id.color_bar)).getChildAt(2).performClick();
    assertFalse(erase.isPressed());
    assertEquals(R.drawable.eraser_btn, shadowOf(erase.getBackground()).getCreatedFromResId());
    // the sticker button opens and closes the list, back to the palette
    AdapterView<?> stickers = draw.findViewById(R.id.sticker_thumbnail_list);
    draw.findViewById(R.id.button_emo).performClick();
    assertEquals(View.VISIBLE, draw.findViewById(R.id.hold_sticker_text).getVisibility());
    draw.findViewById(R.id.button_emo).performClick();
    assertEquals(View.GONE, stickers.getVisibility());
    assertEquals(View.VISIBLE, palette.getVisibility());
    // the frame list dims and locks the stickers while open
    draw.findViewById(R.id.button_frame).performClick();
    assertFalse(holder.isEnabled());
    assertEquals(0.3f, holder.getAlpha(), 0.01f);
    draw.findViewById(R.id.button_frame).performClick();
    assertEquals(View.GONE, draw.findViewById(R.id.frame_thumbnail_list).getVisibility());
    assertTrue(holder.isEnabled());
    assertEquals(1f, holder.getAlpha(), 0.01f);
    // a picked sticker brings its toolbar; a touch beside it brings the palette back
    draw.findViewById(R.id.button_emo).performClick();
    stickers.getOnItemLongClickListener().onItemLongClick(stickers, null, 0, 0);
    assertEquals(View.VISIBLE, toolbar.getVisibility());
    assertEquals(View.GONE, palette.getVisibility());
    draw.findViewById(R.id.under_stickers).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    assertEquals(View.GONE, toolbar.getVisibility());
    assertEquals(View.VISIBLE, palette.getVisibility());
  }

  /**
   * The screen goes off in the photo editor: it ends, the post editor locks the app; not while the gallery app is used,
   * and a screen off and on then leaves no lock for a later focus loss.
   */
  @Test
  public void lockWhileDrawing() {
    editor.findViewById(R.id.button_cam).performClick();
    org.robolectric.android.controller.ActivityController<HandDrawPhotoActivity> drawing =
        Robolectric.buildActivity(HandDrawPhotoActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
    HandDrawPhotoActivity draw = drawing.get();
    draw.findViewById(R.id.button_folder).performClick();
    Host.turnScreen(false);
    draw.onWindowFocusChanged(false);
    Host.turnScreen(true);
    drawing.pause().resume();
    assertFalse(draw.isFinishing());
    draw.onWindowFocusChanged(false);
    drawing.pause().resume();
    assertFalse(draw.isFinishing());
    Host.turnScreen(false);
    draw.onWindowFocusChanged(false);
    Host.turnScreen(true);
    drawing.pause().resume();
    assertEquals(HandDrawPhotoActivity.RESULT_LOCK_APP, shadowOf(draw).getResultCode());
    answer(editor, draw);
    assertTrue(editor.isFinishing());
    assertEquals(UnlockActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void deletePicture() throws Exception {
    editor.findViewById(R.id.button_pen).performClick();
    Intent drawing = shadowOf(editor).getNextStartedActivity();
    Uri uri = Uri.fromFile(picture(new File(drawing.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath()), 40));
    shadowOf(editor).receiveResult(drawing, Activity.RESULT_OK, new Intent().setData(uri));
    settle(30);
    assertEquals(3, list().getCount());
    assertTrue(saved().contains(uri.toString()));
    list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.delete), menu.getListView().getItemAtPosition(0));
    shadowOf(menu).clickOnItem(0);
    // the texts on both sides join again
    assertEquals(1, list().getCount());
    assertFalse(saved().contains(uri.toString()));
  }

  /** The camera app writes to the same file each time: each new picture is the one shown, in either editor. */
  @Test
  public void newCameraPictureShown() throws Exception {
    HandDrawPhotoActivity photo = open(editor, R.id.button_cam, HandDrawPhotoActivity.class);
    assertEquals(40, pick(photo, R.id.button_cam, 40));
    assertEquals(90, pick(photo, R.id.button_cam, 90));
    photo.findViewById(R.id.cancel).performClick();
    CharacterDressActivity dress = open(editor, R.id.button_dress, CharacterDressActivity.class);
    assertEquals(60, pick(dress, R.id.button_cam, 60));
  }
}
