/*
 * Plays short sound effects through a single-stream SoundPool, so at most one effect plays at a
 * time. addSound() maps a resource id to its sample id and counts pending loads. The load listener
 * counts them down, and isSoundLoading() reports whether any are outstanding. playSound() scales
 * playback to the current music-stream volume and remembers the stream id that stopSound() uses.
 */
package net.syrevia.secretdiarylib.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

public class SoundEffectManager {

	private SoundPool mSoundPool = null;
	private SparseArray<Integer> mSoundPoolMap = null;
	private AudioManager  mAudioManager = null;
	private Context mContext = null;

	/**
	 * The stream id of the last playSound() call. It stays 0 until the first play.
	 */
	int playingId = 0;
	int soundLoading;

	public SoundEffectManager(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new SparseArray<Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		soundLoading = 0;
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Counts down the loads still pending.
				soundLoading--;
			}
		});
	}

	/**
	 * Adding the same resource again loads it once more and overwrites its map entry, and it also
	 * raises the pending count.
	 */
	public void addSound(int resId){
		soundLoading++;
		mSoundPoolMap.put(resId, mSoundPool.load(mContext, resId, 1));
	}

	public boolean isSoundLoading() {
		return soundLoading > 0;
	}

	public SoundPool getSoundPool() {
		return mSoundPool;
	}

	public void pauseSound(){
		// autoPause() pauses every active stream in the pool, not only the last one played.
		mSoundPool.autoPause();
	}

	public void stopSound(){
		mSoundPool.stop(playingId);
	}

	public void playSound(int resId) {
		// This is the current-to-maximum ratio of the music stream. For example, a volume of 5 out
		// of 15 gives about 0.33 for both channels.
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// resId must have gone through addSound first; otherwise the lookup gives null, and
		// unboxing it throws.
		playingId = mSoundPool.play(mSoundPoolMap.get(resId), streamVolume, streamVolume, 1, 0, 1f);
	}
}
