package net.syrevia.secretdiarylib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pixind.core.data.DataException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved data's JSON form and the merge of two copies. */
@RunWith(RobolectricTestRunner.class)
public class SecretDiaryDataTest {

  private static SecretDiaryData data(String code, int gadget, String... assistants) {
    SecretDiaryData data = new SecretDiaryData();
    data.setUnlockCode(code);
    data.setGadgetCodeTime(gadget);
    for (String assistant : assistants) {
      data.addAssistant(assistant);
    }
    return data;
  }

  @Test
  public void jsonKeepsEveryField() throws Exception {
    SecretDiaryData saved = data("1234", 12345, "ariel");
    saved.doPremiumCodeSet();
    saved.setSync(true);
    SecretDiaryData read = new SecretDiaryData(saved.toBytes());
    assertEquals("1234", read.getUnlockCode());
    assertEquals(12345, read.getGadgetCodeTime());
    assertTrue(read.isPremiumCodeSet() && read.isSync());
    assertEquals(saved.getClientUID(), read.getClientUID());
    assertEquals(Collections.singletonList("ariel"), read.getBoughtAssistants());
    assertEquals(Arrays.asList("ariel", "belle"),
        new SecretDiaryData(data("1", 0, "ariel", "belle").toString()).getBoughtAssistants());
    try {
      new SecretDiaryData("{not json");
      fail();
    } catch (DataException expected) {
      // an unreadable copy is refused
    }
  }

  @Test
  public void mergeTakesTheOtherCopysSetValues() {
    SecretDiaryData merged = (SecretDiaryData) data("1234", 12345, "ariel").merge(data("5678", 0, "belle"));
    assertEquals("5678", merged.getUnlockCode());
    assertEquals(12345, merged.getGadgetCodeTime());
    assertEquals(Collections.singletonList("belle"), merged.getBoughtAssistants());
    merged = (SecretDiaryData) data("1234", 0).merge(data(null, 24680));
    assertEquals("1234", merged.getUnlockCode());
    assertEquals(24680, merged.getGadgetCodeTime());
  }
}
