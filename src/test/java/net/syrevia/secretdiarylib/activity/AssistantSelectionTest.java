/*
 * Runs the selection, premium-code and purchase-update screens with the main looper driven by
 * hand. setUp prepares the application through Host and pauses the Choreographer, so animation
 * frames advance only when idle moves the clock; tearDown closes what Host started. Some effects
 * come from real timers or threads that post to the main thread, so waitFor mixes wall-clock
 * sleeps with looper idling. Pages are inspected through page and locked, which rely on the
 * pager's layout and not on child order.
 */
package net.syrevia.secretdiarylib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.pixind.core.inappbilling.InAppBillingHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.data.StaticData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Assistant selection, premium code, buy all and a recorded purchase, from the selection screen on. */
@RunWith(RobolectricTestRunner.class)
public class AssistantSelectionTest {

  /**
   * Assigned in setUp; tests read purchases, frames, dresses and the current assistant from it.
   */
  private SecretDiaryApplication app;

  @Before
  public void setUp() {
    app = Host.prepare();
    // The snow never stops: frames may only run when the test moves the clock.
    ShadowChoreographer.setPaused(true);
  }

  /** Resumed screens listen to the gadget; nothing pauses them at the end of a test. */
  @After
  public void tearDown() {
    Host.close();
  }

  /** Lets background work (timers, threads) post to the main thread until the condition holds. */
  private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    // The condition is checked before each pause, so one that already holds returns at once. Each
    // round sleeps 50 ms of wall time for other threads, then advances the looper 50 ms. With 4000
    // ms this gives at most about 80 rounds; on timeout it returns false instead of throwing, so
    // callers assert on the result.
    for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(50);
      idle(50);
    }
    return true;
  }

  private static void idle(long millis) {
    // Advances the paused looper's clock, running every task that falls due within that span,
    // delayed ones included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private AssistantSelectionActivity selection() {
    AssistantSelectionActivity screen = Host.start(AssistantSelectionActivity.class, null);
    // One second of looper time lets work the screen posts while starting run before a test
    // inspects it.
    idle(1000);
    return screen;
  }

  /** The laid-out page of the given position (pages are one pager width apart). */
  private static View page(ViewPager pager, int position) {
    // Jumping without smooth scrolling lets the target page be laid out after a short idle.
    pager.setCurrentItem(position, false);
    idle(100);
    for (int i = 0; i < pager.getChildCount(); i++) {
      // Pages are matched by their left edge, since a child's index need not equal its position:
      // page 2 in a 480-wide pager sits at left 960.
      if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
        return pager.getChildAt(i);
      }
    }
    throw new AssertionError("no page " + position);
  }

  private static boolean locked(View page) {
    // A visible lock overlay is what marks a page as locked.
    return page.findViewById(R.id.locked_assistant).getVisibility() == View.VISIBLE;
  }

  @Test
  public void pagerShowsAssistantsWithEffectsAndOpensEditorOrBuyPopup() throws Exception {
    AssistantSelectionActivity screen = selection();
    ViewPager pager = screen.findViewById(R.id.viewpager);
    assertEquals(3, pager.getAdapter().getCount());
    // Page 2 is visited first and page 0 last, which leaves the first assistant current for the
    // star and eye checks below.
    assertTrue(locked(page(pager, 2)));
    View second = page(pager, 1);
    View first = page(pager, 0);
    assertTrue(!locked(first) && locked(second));

    View snow = screen.findViewById(R.id.snow_fallen);
    assertEquals(View.VISIBLE, snow.getVisibility());
    // Clearing the flag first means the next assertion proves a redraw happened during these 100
    // ms, not earlier.
    shadowOf(snow).clearWasInvalidated();
    idle(100);
    assertTrue("snow falls", shadowOf(snow).wasInvalidated());
    // Real timers: a star shows every 2.2 s for 2.2 s; the eyes blink after 5 to 7 s.
    View star = first.findViewById(R.id.star);
    assertTrue("star shows", waitFor(() -> star.getVisibility() == View.VISIBLE, 4000));
    // One more second, still inside the 2.2 s show period, checks that the star stays up instead
    // of flickering off.
    Thread.sleep(1000);
    idle(50);
    assertEquals("star stays", View.VISIBLE, star.getVisibility());
    assertTrue("eyes blink", waitFor(() -> first.findViewById(R.id.assistant_eyes).getVisibility() == View.VISIBLE, 8000));

    // Tapping a locked assistant opens the buy popup with the buy-me title and no editor.
    second.findViewById(R.id.assistant).performClick();
    Intent popup = shadowOf(screen).getNextStartedActivity();
    assertEquals(PopupNotificationActivity.class.getName(), popup.getComponent().getClassName());
    assertEquals(screen.getString(R.string.alert_buy_me_title), popup.getStringExtra(PopupNotificationActivity.POPUP_TITLE));

    // Tapping the unlocked assistant makes it current, opens the editor and finishes the selection
    // screen.
    first.findViewById(R.id.assistant).performClick();
    Activity editor = Host.next(screen);
    assertTrue(editor instanceof PostEditorActivity && screen.isFinishing());
    assertEquals("aurora", app.getCurrentAssistant().getId());
    // The diary background is set after the editor starts, so the test waits for it before
    // checking which drawable the bitmap came from.
    waitFor(() -> editor.findViewById(R.id.diary_layout).getBackground() instanceof BitmapDrawable, 3000);
    BitmapDrawable background = (BitmapDrawable) editor.findViewById(R.id.diary_layout).getBackground();
    assertEquals(R.drawable.diary_aurora, shadowOf(background.getBitmap()).getCreatedFromResId());
    // The editor's visible text must contain today's date formatted for the default locale; the
    // whole screen text serves as the failure message.
    assertTrue(Host.screen(editor), Host.screen(editor).contains(
        StaticData.getParsedDate(new Date(), Locale.getDefault())));
  }

  @Test
  public void backOpensUnlockScreen() {
    AssistantSelectionActivity screen = selection();
    // Back leads to the unlock screen and finishes the selection screen.
    screen.onBackPressed();
    assertEquals(UnlockActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void premiumCodeEmptyIsRefusedAndTypedCodeIsRefusedByServer() throws Exception {
    AssistantSelectionActivity screen = selection();
    View premium = screen.findViewById(R.id.premium_code);
    assertEquals(View.VISIBLE, premium.getVisibility());
    premium.performClick();
    Activity code = Host.next(screen);
    // Accepting with an empty field shows a toast and sends nothing, so no progress dialog is ever
    // created.
    code.findViewById(R.id.button_accept).performClick();
    assertEquals(code.getString(R.string.premium_code_required), ShadowToast.getTextOfLatestToast());
    assertNull("nothing sent", ShadowAlertDialog.getLatestAlertDialog());

    // The ApiStubServer on port 8089 answers the typed code off the main thread, so waitFor polls
    // until the progress dialog has been replaced by the answer.
    apistub.ApiStubServer server = apistub.ApiStubServer.start(8089);
    try {
      ((EditText) code.findViewById(R.id.editText_code)).setText("FROZEN-2024");
      code.findViewById(R.id.button_accept).performClick();
      assertTrue(waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
      AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(error.isShowing());
      assertEquals("This premium code is not valid.", shadowOf(error).getMessage().toString());
    } finally {
      server.stop();
    }
    // A refused code leaves nothing purchased and the premium code still active.
    assertTrue(app.getPurchasedAssistants().isEmpty() && app.isPremiumCodeActive());
    // a code screen left before its answer comes gets none
    ActivityController<PremiumCodeActivity> left = Robolectric.buildActivity(PremiumCodeActivity.class).setup();
    ((EditText) left.get().findViewById(R.id.editText_code)).setText("FROZEN-2024");
    left.get().findViewById(R.id.button_accept).performClick();
    left.pause().stop().destroy();
    // A condition that never holds makes waitFor simply spend one second sleeping and idling, time
    // enough for a late answer to arrive at the destroyed screen.
    waitFor(() -> false, 1000);
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // a screen made anew (turned) may get the premium code screen's answer before its first focus
    ActivityController<AssistantSelectionActivity> again = Robolectric.buildActivity(AssistantSelectionActivity.class).setup();
    // Delivering the result before the first focus mirrors a recreated screen; the pager must
    // still be built with all three pages.
    again.get().onActivityResult(AssistantSelectionActivity.PREMIUM_CODE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
    again.get().onWindowFocusChanged(true);
    assertEquals(3, ((ViewPager) again.get().findViewById(R.id.viewpager)).getAdapter().getCount());
    again.pause().stop();
  }

  @Test
  public void buyAllIsAnsweredUnpaid() throws Exception {
    // a hand-written purchases file on the device's storage buys nothing
    File purchases = new File(Environment.getExternalStorageDirectory(), "InAppBilling/purchases");
    purchases.getParentFile().mkdirs();
    Files.writeString(purchases.toPath(), "ariel\nbelle\n");
    // The update screen finishes at once, and the ids written in the file are not taken as
    // purchases.
    assertTrue(Host.start(InAppUpdatePurchasesActivity.class, null).isFinishing());
    assertTrue(app.getPurchasedAssistants().isEmpty());

    Activity code = Host.start(PremiumCodeActivity.class, null);
    // Buy all shows the purchase error dialog, starts no activity and unlocks nothing.
    code.findViewById(R.id.assistants_buy_button).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(code.getString(R.string.error_purchase), shadowOf(dialog).getMessage().toString());
    assertNull(shadowOf(code).getNextStartedActivity());
    assertTrue(app.getPurchasedAssistants().isEmpty());
  }

  @Test
  public void recordedPurchasesUnlockAssistantsFramesAndDressesAfterUpdate() {
    // The counts are taken first so that the assertions check a rise of exactly one each, whatever
    // the base data holds.
    int frames = app.getFrames().size();
    int dresses = app.getDresses().size();
    // Purchases recorded with the billing helper are taken in by running
    // InAppUpdatePurchasesActivity, which finishes itself once done.
    InAppBillingHelper.recordPurchaseForTest("ariel");
    InAppBillingHelper.recordPurchaseForTest("belle");
    Activity update = Host.start(InAppUpdatePurchasesActivity.class, null);
    assertTrue(update.isFinishing());

    AssistantSelectionActivity screen = selection();
    ViewPager pager = screen.findViewById(R.id.viewpager);
    assertTrue(!locked(page(pager, 2)) && !locked(page(pager, 1)));
    // Once assistants are owned, the premium code button is gone.
    assertEquals(View.GONE, screen.findViewById(R.id.premium_code).getVisibility());
    // ariel brings a frame, belle a dress (res/values/arrays.xml).
    assertEquals(frames + 1, app.getFrames().size());
    assertEquals(dresses + 1, app.getDresses().size());
  }
}
