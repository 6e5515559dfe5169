package com.ralnoro.kidslock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.syrevia.secretdiarylib.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
   * The phone's stereo microphone hearing the gadget: an 18 kHz tone for 300 ms, then silence, in real time.
   * It plays the device's part whole, as Robolectric 4.18.1's ShadowAudioRecord answers getMinBufferSize for
   * 16-bit audio with 22050 bytes whatever the channels, which AudioRecord refuses for stereo (not whole frames).
   */
  @Implements(AudioRecord.class)
  public static class StereoMicrophone {
    private long start;
    private long frame;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
      return sampleRate / 4 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
      start = System.nanoTime();
      return 0;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
      for (int i = offset; i + 4 <= offset + size; i += 4, frame++) {
        short sample = frame < 44100 * 3 / 10 ? (short) (8000 * Math.sin(2 * Math.PI * 18000 * frame / 44100.0)) : 0;
        data[i] = data[i + 2] = (byte) sample;
        data[i + 1] = data[i + 3] = (byte) (sample >> 8);
      }
      LockSupport.parkNanos(start + frame * 1_000_000_000L / 44100 - System.nanoTime());
      return size;
    }
  }

  /**
   * Kidslock started as a caller starts it times the tone and calls back once. Its shadow makes a sandbox of
   * its own, so the diary app, which loads libUltrasoundDecode, stays out: a JNI library binds to one loader.
   */
  @Test
  @Config(application = Application.class, shadows = StereoMicrophone.class)
  public void kidslockReportsHowLongTheToneLasted() throws Exception {
    int[] calls = {0};
    Kidslock kidslock = new Kidslock(new Handler(Looper.getMainLooper()), () -> calls[0]++);
    kidslock.startAudio();
    try {
      Host.await(() -> calls[0] > 0);
    } finally {
      kidslock.stopAudio();
    }
    assertEquals(1, calls[0]);
    assertEquals(300, kidslock.time, 20);
    assertEquals(1, kidslock.Result(300));
  }

  /**
   * The time the gadget's tone lasted, as AudioThread reports it, against a code time: near it is a first
   * press, 80-460 ms longer a second one.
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

  /** stopAudio waits out the record thread's read (up to 250 ms) without spinning on the CPU. */
  @Test
  public void stopAudioWaitsForTheRecordThreadWithoutSpinning() throws Exception {
    UltrasoundDecoder decoder = new UltrasoundDecoder(new Handler(Looper.getMainLooper()), () -> { });
    ShadowAudioRecord.setSource(new Microphone());
    decoder.startAudio();
    Thread.sleep(10); // the record thread is in its first read
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    long cpu = threads.getCurrentThreadCpuTime();
    decoder.stopAudio();
    assertEquals(0, (threads.getCurrentThreadCpuTime() - cpu) / 1e6, 20);
  }

  /** With no mnt/sdcard to open love.raw in, closeFile has nothing to close or convert. */
  @Test
  public void closeFileAfterAFailedOpenDoesNothing() {
    UltrasoundDecoder decoder = new UltrasoundDecoder(new Handler(Looper.getMainLooper()), () -> { });
    assertFalse(new File("mnt/sdcard").exists());
    decoder.openFile();
    decoder.closeFile();
  }
}
