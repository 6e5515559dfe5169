package com.ralnoro.kidslock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class KidslockTest {

  /** A microphone that gives 16-bit mono samples n * 37, 44100 a second and no faster, as a real one. */
  private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final long start = System.nanoTime();
    private long frame;

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
      for (int i = offset; i + 2 <= offset + size; i += 2, frame++) {
        data[i] = (byte) (frame * 37);
        data[i + 1] = (byte) ((short) (frame * 37) >> 8);
      }
      LockSupport.parkNanos(start + frame * 1_000_000_000L / 44100 - System.nanoTime());
      return size;
    }
  }

  /**
   * The time the gadget's tone lasted, as AudioThread reports it, against a code time: near it is a first
   * press, 80-460 ms longer a second one. (Starting Kidslock itself needs a stereo AudioRecord, which
   * Robolectric 4.18.1 refuses: its minimum buffer for 44100 Hz 16-bit is 22050 bytes, not whole frames.)
   */
  @Test
  public void codeMatchAndResultClassifyTheToneTimeAgainstTheCodeTime() {
    Kidslock kidslock = new Kidslock(new Handler(Looper.getMainLooper()), () -> { });
    double[] times = {181, 300, 459, 461, 481, 859, 861};
    int[] results = {1, 1, 1, 0, 2, 2, 0};
    for (int i = 0; i < times.length; i++) {
      kidslock.time = times[i];
      assertEquals("time " + times[i], results[i], kidslock.Result(400));
      assertEquals("time " + times[i], results[i] != 0, kidslock.CodeMatch(400));
      assertEquals("time " + times[i], results[i] != 0 ? 400 : 0, kidslock.FristCodeMatch(), 0);
    }
  }

  @Test
  public void decoderWritesTheRecordingAsAWavFile() throws Exception {
    ShadowAudioRecord.setSource(new Microphone());
    File dir = new File("mnt/sdcard"); // the decoder's paths are relative; on a phone they start at '/'
    boolean made = !dir.exists() && dir.mkdirs();
    try {
      UltrasoundDecoder decoder = new UltrasoundDecoder(new Handler(Looper.getMainLooper()), () -> { });
      decoder.openFile();
      decoder.startAudio();
      Thread.sleep(300);
      decoder.stopAudio();
      decoder.closeFile();
      AudioInputStream wav = AudioSystem.getAudioInputStream(new File(dir, "new.wav"));
      AudioFormat format = wav.getFormat();
      assertEquals(44100f, format.getSampleRate(), 0f);
      assertEquals(1, format.getChannels());
      assertEquals(16, format.getSampleSizeInBits());
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      wav.transferTo(read);
      byte[] samples = read.toByteArray();
      assertEquals(new File(dir, "love.raw").length(), samples.length);
      assertTrue(samples.length > 0);
      byte[] recorded = new byte[samples.length];
      for (int n = 0; 2 * n < recorded.length; n++) {
        recorded[2 * n] = (byte) (n * 37);
        recorded[2 * n + 1] = (byte) ((short) (n * 37) >> 8);
      }
      assertArrayEquals(recorded, samples);
      assertEquals(samples.length / 2, wav.getFrameLength());
    } finally {
      new File(dir, "love.raw").delete();
      new File(dir, "new.wav").delete();
      if (made) {
        dir.delete();
        dir.getParentFile().delete();
      }
    }
  }
}
