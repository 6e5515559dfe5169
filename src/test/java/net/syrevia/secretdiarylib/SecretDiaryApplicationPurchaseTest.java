/*
 * Drives SecretDiaryApplication's callbacks directly and checks the outcome twice: through
 * getPurchasedAssistants, and through a SecretDiaryData rebuilt from the stored preferences. A
 * single SKU unlocks one assistant, the bundle SKU unlocks ariel and belle, and an inventory
 * contributes only SKUs that name an assistant. For API callbacks the request type picks the
 * route. Failures of types 1 to 3 and type 3 results reach the delegate as they are. A type 1
 * success starts a follow-up request, and a type 2 success unlocks every assistant and stores the
 * premium code.
 */
package net.syrevia.secretdiarylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.pixind.core.api.ApiDelegate;
import com.pixind.core.iabhelper.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.SecretDiaryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SecretDiaryApplication's purchase routing (store SKUs) and API request routing (premium code, tickets). */
@RunWith(RobolectricTestRunner.class)
public class SecretDiaryApplicationPurchaseTest {

  private final SecretDiaryApplication app = Host.app();

  /**
   * Renders the ids in list form such as "[ariel, belle]", so the order of purchased assistants is
   * part of every comparison.
   */
  private String purchased() {
    List<String> ids = new ArrayList<>();
    for (AssistantBean assistant : app.getPurchasedAssistants()) {
      ids.add(assistant.getId());
    }
    return ids.toString();
  }

  /**
   * Reads back the "data" entry of the private preferences, proving that a purchase was written
   * out and not only held in memory.
   */
  private SecretDiaryData saved() throws Exception {
    return new SecretDiaryData(app.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE), "data");
  }

  @Test
  public void purchasedSkuUnlocksItsAssistantAndBuyAllUnlocksEveryone() throws Exception {
    // The premium code counts as active before any purchase; the first single purchase turns it
    // off while other assistants stay purchasable.
    assertTrue(app.isPremiumCodeActive());
    app.purchased("ariel");
    assertEquals("[ariel]", purchased());
    assertFalse(app.isPremiumCodeActive());
    assertTrue(app.isAnyAssistantPurchasable());
    assertTrue(saved().containsAssistant("ariel"));

    // The bundle adds belle beside the already owned ariel without listing ariel twice, after
    // which nothing is left to buy.
    app.purchased("all_assistants");
    assertEquals("[ariel, belle]", purchased());
    assertFalse(app.isAnyAssistantPurchasable());
    assertTrue(saved().containsAssistant("belle"));
  }

  @Test
  public void updateUserPurchasesTakesOnlyOwnedSkus() {
    // "other" names no assistant and is ignored.
    app.updateUserPurchases(new Inventory(Arrays.asList("belle", "other")));
    assertEquals("[belle]", purchased());
    app.updateUserPurchases(new Inventory(Arrays.asList("all_assistants")));
    assertEquals("[ariel, belle]", purchased());
  }

  @Test
  public void requestsReachTheDelegateAndOnlyAValidatedCodeUnlocks() throws Exception {
    final List<String> heard = new ArrayList<>();
    // Records each callback as a string, so that one comparison checks both which callbacks fired
    // and in what order.
    ApiDelegate delegate = new ApiDelegate() {
      public void setRequestTask(AsyncTask<?, ?, ?> requestTask) {
        heard.add("sent");
      }

      public void requestSucceded(Object result, int requestType) {
        heard.add("ok " + requestType);
      }

      public void requestFailed(String message, int requestType) {
        heard.add(message + " " + requestType);
      }

      public void requestStatus(int requestType, long status) {
      }

      public void requestCancelled(int requestType) {
      }
    };
    app.setApiDelegate(delegate);
    app.requestFailed("refused", 1);
    app.requestFailed("refused", 2);
    app.requestFailed("no ticket", 3);
    // A type 4 failure is not forwarded, as the expected list below shows.
    app.requestFailed("other", 4);
    // A type 3 result passes straight through and unlocks nothing.
    app.requestSucceded("7", 3);
    assertEquals("[refused 1, refused 2, no ticket 3, ok 3]", heard.toString());
    assertEquals("[]", purchased());

    heard.clear();
    // A type 1 success is not reported to the delegate; it starts a follow-up request, which the
    // delegate sees only as a new request task.
    app.requestSucceded("", 1);
    assertEquals("checked code is sent for validation", "[sent]", heard.toString());
    assertEquals("[]", purchased());

    // A type 2 success is the step that unlocks: it is reported, every assistant becomes purchased
    // and the premium code is saved.
    app.requestSucceded("", 2);
    assertEquals("[sent, ok 2]", heard.toString());
    assertEquals("[ariel, belle]", purchased());
    assertTrue(saved().isPremiumCodeSet());

    // With no delegate the callback must not fail, and nothing more is recorded.
    app.setApiDelegate(null);
    app.requestSucceded("7", 3); // no one to tell
    assertEquals("[sent, ok 2]", heard.toString());
  }
}
