package net.syrevia.secretdiarylib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The post file format: headers, floating items and inline items, written and read back. */
@RunWith(RobolectricTestRunner.class)
public class PostBeanTest {

  private static PostBean reread(PostBean post) throws Exception {
    return new PostBean(post.getId(), post.toString());
  }

  @Test
  public void headersFloatingAndInlineItemsReadBackAsWritten() throws Exception {
    PostBean post = new PostBean(new Date(), "{STICKER:12;34;1.5;2.0;1.0;1.0;0.0}>>DOCUMENT"
        + "first\nline\n{D:file:///d.png}\n\n{S:5;6}\nlast\nlines");
    post.setAssistantId("belle");
    PostBean read = reread(post);
    assertEquals("belle", read.getAssistantId());
    FloatPostBeanItemSticker sticker = (FloatPostBeanItemSticker) read.getFloatItems().get(0);
    assertEquals(12, sticker.getResourceId());
    assertEquals(2.0f, sticker.getY(), 0f);
    assertEquals(5, read.getItems().size());
    assertEquals("first\nline", ((PostBeanItemText) read.getItems().get(0)).getText());
    assertEquals("file:///d.png", ((PostBeanItemUri) read.getItems().get(1)).getUri().toString());
    assertEquals("", ((PostBeanItemText) read.getItems().get(2)).getText());
    assertEquals(6, ((PostBeanItemSticker) read.getItems().get(3)).getThumbnailResourceId());
    // The last text keeps its line breaks however often the post is saved and read.
    assertEquals("last\nlines", ((PostBeanItemText) reread(read).getItems().get(4)).getText());
  }

  @Test
  public void emptyBodiesReadBack() throws Exception {
    PostBean post = new PostBean(new Date());
    post.setAssistantId("ariel");
    PostBean read = reread(post);
    assertEquals("ariel", read.getAssistantId());
    assertEquals("", ((PostBeanItemText) read.getItems().get(0)).getText());

    read = reread(new PostBean(new Date(), "{STICKER:1;2;3.0;4.0}>>DOCUMENT"));
    assertEquals(1, read.getFloatItems().size());
    assertEquals("", ((PostBeanItemText) read.getItems().get(0)).getText());
  }

  @Test
  public void plainTextAndUnknownMarkupStayText() throws Exception {
    PostBean post = new PostBean("20240305", "no items\nhere");
    assertNull(post.getAssistantId());
    assertEquals(1, post.getItems().size());
    assertEquals("no items\nhere", post.getItems().get(0).toString());
    assertEquals("20240305", post.getId());
    // A sticker with a bad value is not an item.
    assertTrue(new PostBean(new Date(), "a{S:x;1}b").getItems().get(0) instanceof PostBeanItemText);
    // Unknown markup and the text before it stay; lines inside a text between items stay apart.
    post = new PostBean(new Date(), "a\nb{X:1}c\n{D:file:///d.png}\nd\ne{S:5;6}");
    assertEquals("a\nb{X:1}c", post.getItems().get(0).toString());
    assertEquals("d\ne", post.getItems().get(2).toString());
  }
}
