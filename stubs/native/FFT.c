/*
 * Stand-in for the gadget's native library libFFT, used by
 * com.ralnoro.kidslock.AudioThread.processSampleData(byte[] audioData, int sampleRate).
 *
 * Returns the strongest frequency in the buffer, in Hz. The buffer is read as AudioThread
 * records it: 16-bit signed little-endian PCM, two interleaved channels; the left (first)
 * channel is analysed. The spectrum is measured (Goertzel, Hann window) on a grid of
 * sampleRate / (8 * frames) Hz from that step up to half the sample rate; a silent buffer
 * gives 0. Only the first 4096 frames of a longer buffer are analysed.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

JNIEXPORT jdouble JNICALL Java_com_ralnoro_kidslock_AudioThread_processSampleData(
    JNIEnv *env, jobject self, jbyteArray audio_data, jint sample_rate) {
  jsize length = (*env)->GetArrayLength(env, audio_data);
  int frames = length / 4;
  if (frames > 4096) {
    frames = 4096; /* AudioThread reads 512 bytes; longer buffers are cut to their start */
  }
  if (frames < 2 || sample_rate <= 0) {
    return 0;
  }
  jbyte *bytes = (*env)->GetByteArrayElements(env, audio_data, NULL);
  if (bytes == NULL) {
    return 0;
  }
  double *x = malloc(sizeof(double) * frames);
  double energy = 0;
  for (int i = 0; i < frames; i++) {
    short sample = (short) ((bytes[4 * i] & 0xff) | ((bytes[4 * i + 1] & 0xff) << 8));
    double window = 0.5 - 0.5 * cos(2.0 * M_PI * i / (frames - 1));
    x[i] = sample * window;
    energy += (double) sample * sample;
  }
  (*env)->ReleaseByteArrayElements(env, audio_data, bytes, JNI_ABORT);
  double best_freq = 0;
  if (energy > 0) {
    int bins = 8 * frames;
    double best_power = 0;
    for (int k = 1; k <= bins / 2; k++) {
      double freq = (double) k * sample_rate / bins;
      double coeff = 2.0 * cos(2.0 * M_PI * k / bins);
      double s1 = 0, s2 = 0;
      for (int i = 0; i < frames; i++) {
        double s = x[i] + coeff * s1 - s2;
        s2 = s1;
        s1 = s;
      }
      double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
      if (power > best_power) {
        best_power = power;
        best_freq = freq;
      }
    }
  }
  free(x);
  return best_freq;
}
