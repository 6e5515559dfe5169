/*
 * Checks the repository's assistant list, its purchase flow, and how purchases unlock frames and
 * dresses, against the app's asset and resource data. Each test builds a new repository on the
 * Robolectric application. Purchases go through the repository or, in one test, straight into the
 * stored data. The helpers reduce lists to strings of ids or owners, so each expectation, order
 * included, compares as one line.
 */
package net.syrevia.secretdiarylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.DressBean;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.SecretDiaryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The repository's assistants (assets), purchases and the frames and dresses tied to them (res/values/arrays.xml). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRepositoryAssistantsTest {

  /**
   * Turns a list into e.g. "[ariel, belle]", so order matters in the comparison.
   */
  private static String ids(List<AssistantBean> assistants) {
    List<String> ids = new ArrayList<>();
    for (AssistantBean assistant : assistants) {
      ids.add(assistant.getId());
    }
    return ids.toString();
  }

  @Test
  public void defaultFirstAndAvailablePurchasableUntilBought() {
    ApplicationRepository repository = new ApplicationRepository(Host.app());
    // aurora, the default, comes first and is available without purchase; the other two start out
    // purchasable.
    assertEquals("[aurora, ariel, belle]", ids(repository.getAssistants()));
    assertTrue(repository.getDefaultAssistant().isAvailable());
    assertEquals("[ariel, belle]", ids(repository.getPurchasableAssistants()));
    assertEquals("[]", ids(repository.getPurchasedAssistants()));
    // The in-app products are the purchasable ids followed by all_assistants.
    assertEquals(Arrays.asList("ariel", "belle", "all_assistants"), repository.getInAppProducts());

    // An unknown id changes nothing: the lists that follow match a purchase of ariel alone.
    repository.purchaseAssistant("nobody");
    repository.purchaseAssistant("ariel");
    assertEquals("[belle]", ids(repository.getPurchasableAssistants()));
    assertEquals("[ariel]", ids(repository.getPurchasedAssistants()));
    // After buying the rest, purchased comes back in list order, ariel then belle, not in purchase
    // order.
    repository.purchaseAllAssistants();
    assertEquals("[]", ids(repository.getPurchasableAssistants()));
    assertEquals("[ariel, belle]", ids(repository.getPurchasedAssistants()));
  }

  @Test
  public void storedPurchaseIsAvailableOnNextStart() {
    ((SecretDiaryData) Host.app().getData()).addAssistant("belle");
    assertEquals("[belle]", ids(new ApplicationRepository(Host.app()).getPurchasedAssistants()));
  }

  @Test
  public void framesAndDressesShowOnlyForAvailableAssistants() {
    ApplicationRepository repository = new ApplicationRepository(Host.app());
    // Before any purchase the frames are the empty frame, one frame with no assistant id, and
    // aurora's; buying ariel adds ariel's frame.
    assertEquals("[empty, null, aurora]", frames(repository));
    assertEquals("[aurora, aurora]", dresses(repository));
    repository.purchaseAssistant("ariel");
    assertEquals("[empty, null, aurora, ariel]", frames(repository));
    // Buying ariel adds no dress, while buying belle adds belle's, so dresses follow availability
    // per assistant.
    assertEquals("[aurora, aurora]", dresses(repository));
    repository.purchaseAssistant("belle");
    assertEquals("[aurora, aurora, belle]", dresses(repository));
  }

  private static String frames(ApplicationRepository repository) {
    List<String> owners = new ArrayList<>();
    for (FrameBean frame : repository.getFrames()) {
      // isEmptyFrame is checked first, so the empty frame shows as "empty" whatever its assistant
      // id.
      owners.add(frame.isEmptyFrame() ? "empty" : frame.getAssistantId());
    }
    return owners.toString();
  }

  private static String dresses(ApplicationRepository repository) {
    List<String> owners = new ArrayList<>();
    for (DressBean dress : repository.getDresses()) {
      owners.add(dress.getAssistantId());
    }
    return owners.toString();
  }
}
