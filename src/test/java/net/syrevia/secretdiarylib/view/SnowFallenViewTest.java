package net.syrevia.secretdiarylib.view;

import static org.junit.Assert.assertEquals;

import android.animation.Animator;

import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnowFallenViewTest {

  /** A new flake at the right edge, drawn at its scale, is drawn at the right edge, not scale times it. */
  @Test
  public void aNewFlakeIsDrawnWhereItWasPlaced() throws Exception {
    SnowFallenView snow = new SnowFallenView(RuntimeEnvironment.getApplication());
    ReflectionHelpers.setField(snow, "mRandom", new Random() {
      @Override
      public int nextInt(int bound) {
        return bound == 70 ? 0 : bound - 1; // the smallest scale, the rightmost place
      }
    });
    snow.startSnowing();
    snow.onAnimationEnd(ReflectionHelpers.<List<Animator>>getField(snow, "mAnimators").get(0));
    SnowFallenView.Snowflake flake = ReflectionHelpers.<List<SnowFallenView.Snowflake>>getField(snow, "mSnowflakes").get(0);
    assertEquals(0.3f, flake.getScale(), 1e-6f);
    assertEquals(ReflectionHelpers.<Integer>getField(snow, "mWidth") - 1, flake.getX() * flake.getScale(), 0.01f);
    snow.stopSnowing();
  }
}
