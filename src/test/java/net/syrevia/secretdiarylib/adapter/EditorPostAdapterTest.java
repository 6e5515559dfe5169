package net.syrevia.secretdiarylib.adapter;

import static org.junit.Assert.*;

import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;

import net.syrevia.secretdiarylib.Host;
import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a picture or sound goes in the post: at the cursor of the text row being written; and what deleting it leaves. */
@RunWith(RobolectricTestRunner.class)
public class EditorPostAdapterTest {

  private static final PostBeanItemUri PICTURE = new PostBeanItemUri(PostBeanItemUri.TYPE_DRAWING,
      Uri.parse("file:///p.png"));

  /** The post "hello" with the cursor put at the offset in its text row; then the picture inserted there. */
  private static String insertAt(int cursor) {
    EditorPostAdapter adapter = new EditorPostAdapter(Host.app(), new PostBean("hello"));
    EditText row = adapter.getView(0, null, new FrameLayout(Host.app())).findViewById(R.id.post_item_edit_text);
    row.setSelection(cursor);
    adapter.insert(PICTURE, 0);
    return items(adapter);
  }

  private static String items(EditorPostAdapter adapter) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      out.append(item == PICTURE ? "[D]" : "'" + item + "'");
    }
    return out.toString();
  }

  @Test
  public void mediaGoesAtTheCursor() {
    assertEquals("'he'[D]'llo'", insertAt(2));
    assertEquals("'hello'[D]''", insertAt(5));
    assertEquals("''[D]'hello'", insertAt(0));
    EditorPostAdapter adapter = new EditorPostAdapter(Host.app(), new PostBean("hello"));
    adapter.insert(PICTURE, -1);
    assertEquals("'hello'", items(adapter));
  }

  @Test
  public void deletingMediaJoinsTheTextAroundIt() {
    PostBean post = new PostBean("he\n{D:file:///p.png}\nllo");
    EditorPostAdapter adapter = new EditorPostAdapter(Host.app(), post);
    assertEquals(3, adapter.getCount());
    adapter.remove(0);
    assertEquals(3, adapter.getCount());
    adapter.remove(1);
    assertEquals("'hello'", items(adapter));
  }
}
