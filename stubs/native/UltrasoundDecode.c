/*
 * Stand-in for the gadget's native decoder library libUltrasoundDecode, used by
 * com.ralnoro.kidslock.UltrasoundDecoder (DecodeInit / DecodeRead / DecodeStop).
 *
 * Tone scheme (how to make input for it):
 *   - Input: 16-bit signed little-endian mono PCM at 44100 Hz, in chunks of any size.
 *   - One decimal digit per tone: digit d (0..9) is a sine tone at 18000 + 100 * d Hz
 *     (18000 Hz is 0, 18900 Hz is 9).
 *   - The audio is cut into 20 ms frames (882 samples). In each frame the ten digit
 *     frequencies are measured (Goertzel); the strongest one counts as a tone when its
 *     amplitude is at least 200 (of 32767) and it holds at least 30 % of the frame's
 *     energy; otherwise the frame is silence.
 *   - A frame class (a digit or silence) counts once it holds for 2 frames in a row.
 *     A digit is taken each time a tone starts after silence or after a tone of another
 *     digit. So a digit repeated (e.g. 5 then 5) needs silence between the two tones.
 *   - Once five digits are taken, DecodeRead returns true with them in code[0..4]
 *     (first digit first; the Java side reads them as the number d0d1d2d3d4) and
 *     starts over for the next code.
 *   - Recommended: each tone 100 ms or longer, amplitude about 8000, then 50 ms silence.
 *   - DecodeInit clears the digits taken; the last tone heard is kept, so a tone still
 *     sounding when decoding restarts is not taken again.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define SAMPLE_RATE 44100
#define FRAME 882
#define DIGITS 10
#define BASE_HZ 18000.0
#define STEP_HZ 100.0
#define MIN_AMPLITUDE 200.0
#define MIN_SHARE 0.3
#define HOLD_FRAMES 2
#define CODE_LENGTH 5
#define SILENCE (-1)

static double frame[FRAME];
static int frame_fill;
static int candidate = SILENCE;
static int candidate_frames;
static int current = SILENCE;
static int digits[CODE_LENGTH];
static int digit_count;

/* Goertzel power of one frequency over the frame. */
static double goertzel(const double *x, int n, double freq) {
  double coeff = 2.0 * cos(2.0 * M_PI * freq / SAMPLE_RATE);
  double s1 = 0, s2 = 0;
  for (int i = 0; i < n; i++) {
    double s = x[i] + coeff * s1 - s2;
    s2 = s1;
    s1 = s;
  }
  return s1 * s1 + s2 * s2 - coeff * s1 * s2;
}

/* The digit whose tone fills the frame, or SILENCE. */
static int classify(const double *x, int n) {
  double energy = 0;
  for (int i = 0; i < n; i++) {
    energy += x[i] * x[i];
  }
  if (energy <= 0) {
    return SILENCE;
  }
  int best = SILENCE;
  double best_power = 0;
  for (int d = 0; d < DIGITS; d++) {
    double p = goertzel(x, n, BASE_HZ + STEP_HZ * d);
    if (p > best_power) {
      best_power = p;
      best = d;
    }
  }
  /* A sine of amplitude A gives power (A n / 2)^2 and energy A^2 n / 2. */
  double amplitude = 2.0 * sqrt(best_power) / n;
  double share = 2.0 * best_power / ((double) n * energy);
  return amplitude >= MIN_AMPLITUDE && share >= MIN_SHARE ? best : SILENCE;
}

/* Feeds one frame's class; returns 1 when a code is complete. */
static int step(int cls) {
  if (cls == candidate) {
    candidate_frames++;
  } else {
    candidate = cls;
    candidate_frames = 1;
  }
  if (candidate_frames < HOLD_FRAMES || candidate == current) {
    return 0;
  }
  current = candidate;
  if (current == SILENCE) {
    return 0;
  }
  digits[digit_count++] = current;
  return digit_count == CODE_LENGTH;
}

JNIEXPORT jboolean JNICALL Java_com_ralnoro_kidslock_UltrasoundDecoder_DecodeInit(
    JNIEnv *env, jobject self, jint buf_size) {
  frame_fill = 0;
  candidate = current;
  candidate_frames = HOLD_FRAMES;
  digit_count = 0;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralnoro_kidslock_UltrasoundDecoder_DecodeRead(
    JNIEnv *env, jobject self, jbyteArray in_buf, jint buf_size, jintArray code, jint code_num) {
  jsize length = (*env)->GetArrayLength(env, in_buf);
  if (buf_size > length) {
    buf_size = length;
  }
  jbyte *bytes = (*env)->GetByteArrayElements(env, in_buf, NULL);
  if (bytes == NULL) {
    return JNI_FALSE;
  }
  jboolean found = JNI_FALSE;
  for (int i = 0; i + 1 < buf_size; i += 2) {
    short sample = (short) ((bytes[i] & 0xff) | ((bytes[i + 1] & 0xff) << 8));
    frame[frame_fill++] = sample;
    if (frame_fill >= FRAME) {
      frame_fill = 0;
      if (step(classify(frame, FRAME))) {
        jint out[CODE_LENGTH];
        for (int d = 0; d < CODE_LENGTH; d++) {
          out[d] = digits[d];
        }
        int n = code_num < CODE_LENGTH ? code_num : CODE_LENGTH;
        if (n > (*env)->GetArrayLength(env, code)) {
          n = (*env)->GetArrayLength(env, code);
        }
        (*env)->SetIntArrayRegion(env, code, 0, n, out);
        digit_count = 0;
        found = JNI_TRUE;
      }
    }
  }
  (*env)->ReleaseByteArrayElements(env, in_buf, bytes, JNI_ABORT);
  return found;
}

JNIEXPORT jboolean JNICALL Java_com_ralnoro_kidslock_UltrasoundDecoder_DecodeStop(
    JNIEnv *env, jobject self) {
  frame_fill = 0;
  digit_count = 0;
  return JNI_TRUE;
}
