/*
 * Walks the first-run screens and the stored data across restarts, using UnlockTest's helpers to
 * type codes and to hand results back between screens. The AppStateManager slot file acts as the
 * cloud copy. Without one, InstallActivity leads to the welcome and code-setting path; with one,
 * it leads to CloudLoadActivity, which merges its assistants with recorded store purchases before
 * unlocking. restart calls onCreate again on the same application, after clearing both preference
 * files when wiping.
 */
package net.syrevia.secretdiarylib.activity;

import static net.syrevia.secretdiarylib.activity.UnlockTest.nextScreen;
import static net.syrevia.secretdiarylib.activity.UnlockTest.popupText;
import static net.syrevia.secretdiarylib.activity.UnlockTest.result;
import static net.syrevia.secretdiarylib.activity.UnlockTest.title;
import static net.syrevia.secretdiarylib.activity.UnlockTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.data.DataException;
import com.pixind.core.inappbilling.InAppBillingHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.gadget.Tones;
import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.SecretDiaryData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First run with an empty cloud and with a cloud copy; the data across a restart and a second install. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

  private SecretDiaryApplication app;

  @Before
  public void setUp() {
    app = Host.prepare();
    Tones.play();
  }

  @After
  public void tearDown() {
    Host.close();
  }

  /**
   * Decodes the cloud copy from the slot file's raw bytes, the same file the save screen writes
   * and the cloud-load test fills beforehand.
   */
  static SecretDiaryData cloudCopy() throws IOException, DataException {
    return new SecretDiaryData(Files.readAllBytes(AppStateManager.getSlotFile().toPath()));
  }

  /** The application starts again from what is stored; wipe: as a new install (app data cleared). */
  private void restart(boolean wipe) {
    if (wipe) {
      // commit clears the entries synchronously, so onCreate cannot read the old values.
      app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().clear().commit();
      app.getSharedPreferences("AppStateManager", Context.MODE_PRIVATE).edit().clear().commit();
    }
    // Running onCreate again on the same instance reloads everything from storage, as a fresh
    // process would.
    app.onCreate();
  }

  private String purchased() {
    StringBuilder ids = new StringBuilder();
    for (AssistantBean assistant : app.getPurchasedAssistants()) {
      ids.append(assistant.getId()).append(' ');
    }
    // Ids are joined by spaces with the trailing space trimmed, for example "ariel belle", and
    // give an empty string when nothing is purchased.
    return ids.toString().trim();
  }

  @Test
  public void emptyCloudWelcomesAndSetsCode() throws Exception {
    // With no cloud copy written, the install screen leads straight to the welcome screen.
    Activity welcome = Host.next(Host.start(InstallActivity.class, new Intent(app, InstallActivity.class)));
    assertTrue(welcome instanceof WelcomeActivity);
    welcome.findViewById(R.id.welcome_screen).performClick();
    Activity pass = Host.next(welcome);
    assertEquals("Enter your code", title(pass));
    type(pass, "1234");
    assertEquals("Repeat your code", title(pass));
    type(pass, "4321");
    // A mismatched repeat shows the error popup and sends the user back to the first prompt.
    assertEquals("The codes do not match", popupText(pass));
    assertEquals("Enter your code", title(pass));
    type(pass, "1234");
    type(pass, "1234");
    Activity save = Host.next(pass);
    assertTrue(save instanceof CloudSaveActivity);
    // By the time the save screen opens, the confirmed code is already in the cloud copy.
    assertEquals("1234", cloudCopy().getUnlockCode());
    // Results go back in reverse of the opening order: save to pass code, then pass code to
    // welcome, and only then does welcome move on to selection.
    result(pass, save);
    result(welcome, pass);
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen(welcome));
  }

  @Test
  public void cloudCopyIsLoadedMergedAndUnlocks() throws Exception {
    SecretDiaryData copy = new SecretDiaryData();
    copy.setUnlockCode("2468");
    // The cloud copy holds ariel only, while belle exists only as a recorded store purchase, so
    // the two sources can be told apart.
    copy.addAssistant("ariel");
    AppStateManager.getSlotFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(AppStateManager.getSlotFile())) {
      out.write(copy.toBytes());
    }
    InAppBillingHelper.recordPurchaseForTest("belle");

    Activity load = Host.next(Host.start(InstallActivity.class, new Intent(app, InstallActivity.class)));
    assertTrue(load instanceof CloudLoadActivity);
    // Confirming the load brings in ariel from the cloud; belle is added only when the purchases
    // update runs next.
    load.findViewById(android.R.id.button1).performClick();
    assertEquals("ariel", purchased());
    Activity purchases = Host.next(load);
    assertTrue(purchases instanceof InAppUpdatePurchasesActivity);
    assertEquals("ariel belle", purchased());
    result(load, purchases);
    Activity unlock = Host.next(load);
    assertTrue(unlock instanceof UnlockActivity);
    unlock.findViewById(R.id.unlock_button).performClick();
    Activity pass = Host.next(unlock);
    // The code typed here is the one from the cloud copy, proving it was loaded as the unlock
    // code.
    type(pass, "2468");
    result(unlock, pass);
    assertEquals(AssistantSelectionActivity.class.getName(), nextScreen(unlock));
  }

  @Test
  public void dataSurvivesRestartAndSecondInstallsSaveIsResolved() throws Exception {
    // The code, a purchase and gadget code time 12345 are stored; a restart without a wipe must
    // keep all three.
    app.resetUnlockCode("1234");
    app.purchaseAssistant("ariel");
    app.storeUnlockGadgetCodetime(12345);
    restart(false);
    assertTrue(app.unlock("1234"));
    assertEquals("ariel", purchased());
    assertEquals(12345, app.getUnlockGadgetCodetime());
    // Saves to the cloud copy before the wipe, so the later save has an older copy to resolve
    // against.
    Host.start(CloudSaveActivity.class, new Intent(app, CloudSaveActivity.class));

    restart(true);
    Activity pass = Host.start(PassCodeActivity.class, new Intent(app, PassCodeActivity.class));
    type(pass, "5678");
    type(pass, "5678");
    assertTrue(Host.next(pass) instanceof CloudSaveActivity);
    SecretDiaryData resolved = cloudCopy();
    assertEquals("5678", resolved.getUnlockCode());
    // The resolved copy takes the new code from the second install but keeps the gadget code time
    // 12345 saved earlier.
    assertEquals(12345, resolved.getGadgetCodeTime());
  }
}
