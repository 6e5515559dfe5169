/*
 * Drives the post editor under Robolectric the way a user reaches it. Each test unlocks and taps
 * through the assistant selection via editor(), then works the editor's buttons, rows and child
 * screens. Screens started for a result are built by hand from the intent the editor recorded, and
 * their result is handed back with receiveResult, because Robolectric does not launch started
 * activities itself. The main looper is paused and image work runs on other threads, so most steps
 * end in settle(). Post files are read and written directly under posts/yyyyMMdd, so a test can
 * check what was saved and what a fresh ApplicationRepository reads back.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.syrevia.secretdiarylib.ApplicationRepository;
import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.data.StaticData;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemText;
import net.syrevia.secretdiarylib.service.BackgroundMusicService;
import net.syrevia.secretdiarylib.view.RenderPostForCurlEffectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the post editor does, reached from the start: unlock, pick an assistant, the editor. */
@RunWith(RobolectricTestRunner.class)
public class PostEditorActivityTest {

  /**
   * The application returned by Host.prepare and unlocked in setUp; postFile and restarted read
   * its files directory.
   */
  private SecretDiaryApplication app;
  /**
   * The latest dialog right after the editor appears, taken by pick before settling, so a test can
   * check that it showed and was gone afterwards.
   */
  private Dialog loading;
  /**
   * Whether that dialog was showing at the moment the editor appeared, before settle gave it time
   * to close.
   */
  private boolean loadingShown;

  @Before
  public void setUp() {
    // With the choreographer paused, frames (and with them layout and animation) run only when a
    // test idles the main looper, so idle and settle decide when screens are drawn.
    ShadowChoreographer.setPaused(true);
    // Page image tasks run when the main looper runs, so a test can wait for them.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = Host.prepare();
    // As Host.prepare, but with hour-long media: Robolectric's looping player doubles its queued events each round.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    // A real music service is created and its binder registered, so when the app binds to
    // BackgroundMusicService, Robolectric answers with this instance's binder.
    BackgroundMusicService music = Robolectric.buildService(BackgroundMusicService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BackgroundMusicService.class), music.onBind(null));
    // Unlocks the application with 1234 before any screen starts; in UnlockTest the same call
    // returns whether the code matched.
    app.unlock("1234");
  }

  @After
  public void tearDown() {
    // Runs after every test, so each one starts again from Host.prepare.
    Host.close();
  }

  @Test
  public void writeSavesTheDaysPostFileAndShowsTheDate() throws Exception {
    PostEditorActivity editor = editor();
    // The expected label comes from StaticData.getParsedDate for today in the default locale, so
    // the check does not depend on the machine's language.
    assertEquals(StaticData.getParsedDate(new Date(), Locale.getDefault()), text(editor, R.id.editor_date));
    row(editor, 0).setText("Dear diary");
    assertTrue(Files.readString(postFile(new Date()).toPath()).endsWith("Dear diary"));
    assertEquals("Dear diary", text(restarted().getPost(new Date()), 0));
  }

  @Test
  public void daysTurnByButtonsAndByCurl() throws Exception {
    writePost(day(-1), "Yesterday text");
    PostEditorActivity editor = editor();
    // The dialog must have been showing when the editor appeared and dismissed once settle let the
    // page images load.
    assertTrue(loadingShown);
    assertFalse(loading.isShowing());
    click(editor, R.id.prev_day);
    assertEquals(StaticData.getParsedDate(day(-1), Locale.getDefault()), text(editor, R.id.editor_date));
    assertEquals("Yesterday text", row(editor, 0).getText().toString());
    click(editor, R.id.next_day);
    click(editor, R.id.next_day);
    assertEquals(StaticData.getParsedDate(day(1), Locale.getDefault()), text(editor, R.id.editor_date));
    // Two taps of next from yesterday lead to tomorrow, which has no file, so the list holds one
    // empty text row.
    assertEquals(1, list(editor).getCount());
    assertEquals("", row(editor, 0).getText().toString());
    // A drag over the page from its left half to the right turns back a day.
    int[] at = new int[2];
    View date = editor.findViewById(R.id.editor_date);
    date.getLocationInWindow(at);
    // The drag runs at the vertical middle of the date label, from 4 pixels inside its left edge
    // to x 300 in two moves; the four events share down time t and are 50 ms apart.
    float y = at[1] + date.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 4, y, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
    editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, y, 0));
    settle();
    // One day back from tomorrow lands on today.
    assertEquals(StaticData.getParsedDate(new Date(), Locale.getDefault()), text(editor, R.id.editor_date));
    // A page whose pictures are all in the memory cache already is reported ready once.
    RenderPostForCurlEffectView page = editor.findViewById(R.id.tmp_post_view);
    PostBean stickers = new PostBean();
    stickers.addItem(new PostBeanItemSticker(0, app.getStickers().get(0)));
    stickers.addItem(new PostBeanItemSticker(0, app.getStickers().get(1)));
    page.setPost(stickers);
    // The first setPost with two stickers starts loading their pictures; settle lets that finish
    // so they are in the memory cache before the counted run.
    settle();
    // A one-element array lets the lambda count calls, since a local captured by a lambda must be
    // effectively final.
    int[] ready = {0};
    page.setDelegate(() -> ready[0]++);
    page.setPost(stickers);
    // The second setPost is not followed by settle, so a count of exactly 1 shows the cached page
    // reports ready at once, and only once.
    assertEquals(1, ready[0]);
  }

  @Test
  public void calendarOpensTheDayPickedOnWheelsOrFromPostDates() throws Exception {
    // The digits-only pattern parses to 4 May 2021 at midnight in the default time zone, the same
    // day postFile formats for the file name.
    writePost(new SimpleDateFormat("yyyyMMdd").parse("20210504"), "May post");
    PostEditorActivity editor = editor();
    CalendarActivity calendar = calendar(editor);
    assertEquals(View.VISIBLE, calendar.findViewById(R.id.wheel_layout).getVisibility());
    assertEquals(View.GONE, calendar.findViewById(R.id.wheel_posts).getVisibility());
    for (int wheel : new int[] {R.id.wheel_day, R.id.wheel_month, R.id.wheel_year}) {
      assertDrawsItsValue(calendar.findViewById(wheel));
    }
    ((WheelView) calendar.findViewById(R.id.wheel_month)).setCurrentItem(1);
    ((WheelView) calendar.findViewById(R.id.wheel_day)).setCurrentItem(2);
    // Wheel items count from zero, so month item 1 and day item 2 give 3 February; the year wheel
    // is left alone, and the check below expects the current year.
    answer(editor, calendar, R.id.button_accept);
    Calendar c = Calendar.getInstance();
    // set changes only year, month and day, keeping the current time of day.
    c.set(c.get(Calendar.YEAR), Calendar.FEBRUARY, 3);
    assertEquals(StaticData.getParsedDate(c.getTime(), Locale.getDefault()), text(editor, R.id.editor_date));

    // A new calendar screen is opened, because accepting finished the first one.
    calendar = calendar(editor);
    calendar.findViewById(R.id.calendar_checkBox).performClick();
    assertEquals(View.VISIBLE, calendar.findViewById(R.id.wheel_posts).getVisibility());
    assertDrawsItsValue(calendar.findViewById(R.id.wheel_posts));
    answer(editor, calendar, R.id.button_accept);
    // Accepting on the post-date wheel moves the editor to the chosen day, whose first row holds
    // the seeded May text.
    assertEquals("May post", row(editor, 0).getText().toString());
  }

  @Test
  public void deleteAsksAndYesRemovesThePostAndItsFiles() throws Exception {
    File picture = new File(app.getFilesDir(), "data/pic.png");
    picture.getParentFile().mkdirs();
    Files.write(picture.toPath(), new byte[] {1});
    // A line of the form {D:uri} marks a drawing in the post text; the trailing newline leaves an
    // empty text row after it, which gives the three items checked below.
    writePost(new Date(), "Hello\n{D:" + android.net.Uri.fromFile(picture) + "}\n");
    PostEditorActivity editor = editor();
    assertEquals(3, list(editor).getCount());
    PopupConfirmationActivity popup = confirmDelete(editor);
    // The confirmation is its own activity started for a result; its title must be the delete
    // confirmation string.
    assertEquals(app.getString(R.string.delete_confirmation), text(popup, R.id.popup_title));
    answer(editor, popup, R.id.cancel);
    assertTrue(postFile(new Date()).exists());
    answer(editor, confirmDelete(editor), R.id.accept);
    assertFalse(postFile(new Date()).exists());
    assertFalse(picture.exists());
    assertEquals(1, list(editor).getCount());
    // the emptied page is the day's post: what is typed there is saved and comes back with the day
    row(editor, 0).setText("New start");
    assertTrue(Files.readString(postFile(new Date()).toPath()).endsWith("New start"));
    // Going a day back and forward reloads today, so finding the text again shows it was stored
    // with the day and not only kept in the view.
    click(editor, R.id.prev_day);
    click(editor, R.id.next_day);
    assertEquals("New start", row(editor, 0).getText().toString());
  }

  @Test
  public void saveShowsTheSavedPopupWhichClosesByItself() throws Exception {
    PostEditorActivity editor = editor();
    row(editor, 0).setText("Saved words");
    click(editor, R.id.button_save);
    assertTrue(Files.readString(postFile(new Date()).toPath()).endsWith("Saved words"));
    Intent saved = shadowOf(editor).getNextStartedActivity();
    assertEquals(PopupPostSaveActivity.class.getName(), saved.getComponent().getClassName());
    // Focus comes, as on a phone, once the window is laid out.
    Activity popup = Robolectric.buildActivity(PopupPostSaveActivity.class, saved).setup().get();
    idle(100);
    popup.onWindowFocusChanged(true);
    View parchment = popup.findViewById(R.id.parchment);
    // The parchment unrolls down to the bottom, rolls back up, and the popup closes.
    int longest = 0;
    // Stops as soon as the popup finishes, or after 20 steps (10 seconds of virtual time) if it
    // never does.
    for (int i = 0; i < 20 && !popup.isFinishing(); i++) {
      idle(500);
      longest = Math.max(longest, parchment.getLayoutParams().height);
    }
    // The tallest height reaching the root view's bottom means the parchment unrolled all the way
    // down.
    assertEquals(popup.findViewById(R.id.root_view).getBottom(), longest);
    assertTrue(popup.isFinishing());
  }

  @Test
  public void stickerGoesIntoTheTextAtTheCursorAndLongPressDeletesIt() throws Exception {
    PostEditorActivity editor = editor();
    EditText row = row(editor, 0);
    row.setText("Hello world");
    row.setSelection(5);
    click(editor, R.id.button_emo);
    AdapterView<?> stickers = editor.findViewById(R.id.sticker_thumbnail_list);
    assertEquals(View.VISIBLE, stickers.getVisibility());
    assertEquals(3, stickers.getCount());
    // Item 0 is the sticker whose resource id is compared with the second list item below.
    stickers.performItemClick(stickers.getChildAt(0), 0, 0);
    settle();
    assertEquals(View.GONE, stickers.getVisibility());
    ListView list = list(editor);
    assertEquals("Hello", ((PostBeanItemText) list.getItemAtPosition(0)).getText());
    assertEquals(app.getStickers().get(0).getResId(),
        ((PostBeanItemSticker) list.getItemAtPosition(1)).getResourceId());
    assertEquals(" world", ((PostBeanItemText) list.getItemAtPosition(2)).getText());
    assertTrue(Files.readString(postFile(new Date()).toPath()).contains("{S:"));

    // The long-click listener is called directly with position 1, the sticker's row.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.delete), shadowOf(menu).getItems()[0].toString());
    shadowOf(menu).clickOnItem(0);
    assertEquals(1, list.getCount());
    assertEquals("Hello world", ((PostBeanItemText) list.getItemAtPosition(0)).getText());
  }

  @Test
  public void pickedAssistantBecomesTheDaysAssistantWithItsBackground() throws Exception {
    app.purchaseAssistant("ariel");
    PostEditorActivity editor = editor();
    click(editor, R.id.button_princess);
    ActivityController<AssistantSelectionActivity> selection = selection(editor);
    ViewGroup pager = selection.get().findViewById(R.id.viewpager);
    // getChildAt(1) is the second page the pager created, which the test expects to be ariel's.
    editor = pick(selection, pager.getChildAt(1).findViewById(R.id.assistant));
    assertEquals("ariel", app.getCurrentAssistant().getId());
    assertEquals("ariel", restarted().getPost(new Date()).getAssistantId());
    Bitmap shown = ((BitmapDrawable) editor.findViewById(R.id.diary_layout).getBackground()).getBitmap();
    Bitmap ariel = BitmapFactory.decodeResource(app.getResources(), R.drawable.diary_ariel);
    // Only the centre pixel is compared, so the check still holds if the shown bitmap's size
    // differs from the decoded resource's.
    assertEquals(ariel.getPixel(ariel.getWidth() / 2, ariel.getHeight() / 2),
        shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
  }

  /** Unlocks with the pass code, picks the assistant shown first and waits for the editor's page images. */
  private PostEditorActivity editor() throws Exception {
    // The unlock button starts the pass code screen for a result; RESULT_OK is handed back without
    // running that screen, as though the right code had been typed.
    UnlockActivity unlock = Host.start(UnlockActivity.class, null);
    unlock.findViewById(R.id.unlock_button).performClick();
    shadowOf(unlock).receiveResult(shadowOf(unlock).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    ActivityController<AssistantSelectionActivity> selection = selection(unlock);
    // On that result the unlock screen starts the assistant selection, and the first assistant
    // view found there is tapped.
    return pick(selection, selection.get().findViewById(R.id.assistant));
  }

  /**
   * Takes the next activity the given screen started, checks that it is the assistant selection,
   * builds it, gives it window focus and runs a second of frames, so its pages are laid out before
   * a tap.
   */
  private static ActivityController<AssistantSelectionActivity> selection(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(AssistantSelectionActivity.class.getName(), intent.getComponent().getClassName());
    ActivityController<AssistantSelectionActivity> selection =
        Robolectric.buildActivity(AssistantSelectionActivity.class, intent).setup();
    selection.get().onWindowFocusChanged(true);
    idle(1000);
    return selection;
  }

  /** Taps the assistant; the selection, finished, ends as Android ends it once the editor shows. */
  private PostEditorActivity pick(ActivityController<AssistantSelectionActivity> selection, View assistant)
      throws Exception {
    assistant.performClick();
    // Host.next returns the activity the selection started, which here is the editor.
    PostEditorActivity editor = (PostEditorActivity) Host.next(selection.get());
    assertTrue(selection.get().isFinishing());
    // The controller drives the finished selection through its remaining lifecycle, which
    // Robolectric does not do by itself.
    selection.pause().stop().destroy();
    // Taken before settle, while the editor's loading dialog is still the newest dialog.
    loading = ShadowDialog.getLatestDialog();
    loadingShown = loading.isShowing();
    settle();
    return editor;
  }

  /** Lets delayed posts, page image tasks and image loads on other threads finish. */
  private static void settle() throws InterruptedException {
    // Twelve rounds of 500 ms virtual time (6 seconds in all) alternate with 40 ms real sleeps, so
    // work posted to the main looper from other threads in one round runs in the next idle.
    for (int i = 0; i < 12; i++) {
      idle(500);
      Thread.sleep(40);
    }
  }

  private static void idle(long ms) {
    // Advances the paused main looper's clock by ms and runs everything due by then, including
    // choreographer frames.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static void click(Activity activity, int id) throws InterruptedException {
    // Each click is followed by settle, so the screen has reacted before the test checks it.
    activity.findViewById(id).performClick();
    settle();
  }

  private static CalendarActivity calendar(PostEditorActivity editor) throws InterruptedException {
    click(editor, R.id.diary_calendar);
    // The calendar button starts CalendarActivity for a result; building the screen from that same
    // intent lets answer return its result to the editor.
    return Host.start(CalendarActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
  }

  /** The wheel draws its current item's text inside its own width (the legacy canvas records each text's place). */
  private static void assertDrawsItsValue(WheelView wheel) {
    idle(100); // a frame lays the screen out
    // Drawing into a canvas the wheel's size makes the shadow canvas record each text call.
    Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
    wheel.draw(canvas);
    String value = ((AbstractWheelTextAdapter) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem()).toString();
    ShadowCanvas drawn = shadowOf(canvas);
    boolean inside = false;
    for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
      ShadowCanvas.TextHistoryEvent text = drawn.getDrawnTextEvent(i);
      // Passes if any recorded text call drew the current item's text at an x from 0 up to, but
      // not including, the wheel's width.
      inside |= text.text.equals(value) && text.x >= 0 && text.x < wheel.getWidth();
    }
    assertTrue(value + " shown", inside);
  }

  private static PopupConfirmationActivity confirmDelete(PostEditorActivity editor) throws InterruptedException {
    click(editor, R.id.button_delete);
    // Delete starts the confirmation popup for a result, which is built from that intent just as
    // the calendar is.
    return Host.start(PopupConfirmationActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
  }

  /** Presses the answer button of a screen started for a result and hands the result to the editor. */
  private static void answer(PostEditorActivity editor, Activity screen, int button) throws InterruptedException {
    screen.findViewById(button).performClick();
    // The button must have finished the screen before its result code and data are read.
    assertTrue(screen.isFinishing());
    shadowOf(editor).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
        shadowOf(screen).getResultIntent());
    settle();
  }

  private static ListView list(Activity editor) {
    // The editor's post items are the rows of this ListView.
    return editor.findViewById(R.id.editor_edit_view);
  }

  private static EditText row(Activity editor, int position) {
    // getChildAt counts laid-out child views, not adapter items, so this reaches only rows on
    // screen; assertNotNull fails plainly when the row is not there.
    EditText row = (EditText) list(editor).getChildAt(position);
    assertNotNull(row);
    return row;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static String text(PostBean post, int item) {
    // The cast fails if the item at that position is not text.
    return ((PostBeanItemText) post.getItems().get(item)).getText();
  }

  private static Date day(int offset) {
    Calendar c = Calendar.getInstance();
    // add on DAY_OF_YEAR rolls across month and year ends, so -1 on 1 January gives 31 December of
    // the year before.
    c.add(Calendar.DAY_OF_YEAR, offset);
    return c.getTime();
  }

  private File postFile(Date date) {
    // One file per day, named in yyyyMMdd form under posts in the files directory, for example
    // posts/20210504 for 4 May 2021.
    return new File(app.getFilesDir(), "posts/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date));
  }

  private void writePost(Date date, String text) throws Exception {
    // Creates the posts directory if needed, then writes the text as the whole file.
    postFile(date).getParentFile().mkdirs();
    Files.writeString(postFile(date).toPath(), text);
  }

  /** The posts as a new start of the app reads them from the files. */
  private ApplicationRepository restarted() {
    // A new repository over the same application reads the files afresh, apart from the posts the
    // editor holds in memory.
    return new ApplicationRepository(app);
  }
}
