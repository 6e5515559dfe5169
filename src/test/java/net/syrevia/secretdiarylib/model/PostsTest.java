package net.syrevia.secretdiarylib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four-day window the editor and its page curl show. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

  @Test
  public void windowHoldsTheDaysAroundTheCurrentOneAndMovesByADay() throws Exception {
    SecretDiaryApplication app = Host.app();
    app.savePost(new PostBean("20240302", "stored"));
    PostBean stored = app.getPost("20240302");
    Posts posts = new Posts(app, new SimpleDateFormat("yyyyMMdd HH:mm", Locale.getDefault()).parse("20240301 18:30"));
    assertEquals("20240228", posts.getBefPrevPostBean().getId());
    assertEquals("20240229", posts.getPrevPostBean().getId());
    assertEquals("20240301", posts.getCurrentPostBean().getId());
    assertSame(stored, posts.getNextPostBean());

    posts.nextDay();
    assertSame(stored, posts.getCurrentPostBean());
    assertEquals("20240303", posts.getNextPostBean().getId());
    assertEquals("20240301", posts.getPrevPostBean().getId());

    posts.prevDay();
    posts.prevDay();
    assertEquals("20240229", posts.getCurrentPostBean().getId());
    assertEquals("20240227", posts.getBefPrevPostBean().getId());
    assertEquals("20240301", posts.getNextPostBean().getId());
  }
}
