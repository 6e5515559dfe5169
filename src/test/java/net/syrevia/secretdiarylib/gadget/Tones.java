package net.syrevia.secretdiarylib.gadget;

import android.media.AudioRecord;

import com.ralnoro.kidslock.UltrasoundDecoder;

import java.lang.reflect.Field;

import net.syrevia.secretdiarylib.Host;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone: hears the gadget's tones of each code in turn, then silence. Each read
 * fills the whole buffer and takes as long as the buffer lasts, as a real microphone does; the position is kept
 * across AudioRecords. Tone scheme: stubs/native/UltrasoundDecode.c. Only the app's current gadget hears them:
 * decoder threads left running by earlier tests (all share the native decoder) wait for ever on their next read.
 */
public final class Tones implements ShadowAudioRecord.AudioRecordSource {
  private static final int RATE = 44100;
  private final short[] pcm;
  private int pos;

  private Tones(String... codes) {
    int tone = RATE / 10;
    int gap = RATE / 20;
    int pause = RATE * 3 / 10;
    pcm = new short[codes.length * (2 * pause + 5 * (tone + gap))];
    int at = 0;
    for (String code : codes) {
      at += pause;
      for (char digit : code.toCharArray()) {
        double hz = 18000 + 100 * (digit - '0');
        for (int i = 0; i < tone; i++) {
          pcm[at++] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        at += gap;
      }
      at += pause;
    }
  }

  /** From now on the microphone hears these codes' tones, then silence. */
  public static Tones play(String... codes) {
    Tones tones = new Tones(codes);
    ShadowAudioRecord.setSourceProvider(record -> record == listening() ? tones : PARKED);
    return tones;
  }

  private static final ShadowAudioRecord.AudioRecordSource PARKED = new ShadowAudioRecord.AudioRecordSource() {
    @Override
    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
      while (true) {
        try {
          Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
          return AudioRecord.ERROR_INVALID_OPERATION;
        }
      }
    }
  };

  private static Object listening() {
    try {
      Field helper = GadgetManager.class.getDeclaredField("gadgetHelper");
      helper.setAccessible(true);
      Field record = UltrasoundDecoder.class.getDeclaredField("m_in_rec");
      record.setAccessible(true);
      return record.get(helper.get(Host.app().getGadgetManager()));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public synchronized boolean isOver() {
    return pos >= pcm.length;
  }

  @Override
  public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
    synchronized (this) {
      for (int i = 0; i + 1 < size; i += 2, pos++) {
        short sample = pos < pcm.length ? pcm[pos] : 0;
        buffer[offset + i] = (byte) sample;
        buffer[offset + i + 1] = (byte) (sample >> 8);
      }
    }
    try {
      Thread.sleep(size * 1000L / (2 * RATE));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return size;
  }
}
