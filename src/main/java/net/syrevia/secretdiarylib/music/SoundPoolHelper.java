/*
 * A SoundPool that remembers which sample ids have finished loading and only plays those. The
 * load-complete listener records each sample id, ignoring the status. play(int) computes a volume
 * from the music stream and starts the sample once, at priority 1 and normal rate, if it is
 * recorded.
 */
package net.syrevia.secretdiarylib.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashSet;
import java.util.Set;

public class SoundPoolHelper extends SoundPool {

	private Context mContext;
	private Set<Integer> mLoaded;
	
	
	/**
	 * This defaults to the music stream and source quality 0.
	 */
	public SoundPoolHelper(int maxStreams, Context context) {
		this(maxStreams,AudioManager.STREAM_MUSIC, 0, context);
	}

	public SoundPoolHelper(int maxStreams, int streamType, int srcQuality, Context context) {
		super(maxStreams, streamType, srcQuality);
		mContext = context;
		mLoaded = new HashSet<Integer>(); 
		this.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mLoaded.add(sampleId);
			}
		});
	}

	/**
	 * Ids that have not finished loading are skipped silently rather than queued. For a volume of
	 * 7 out of 15, both channels play at about 0.47.
	 */
	public void play(int soundID) {
		AudioManager mgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		float volume = streamVolumeCurrent / streamVolumeMax;
		if (mLoaded.contains(soundID)) {
			// This resolves to SoundPool's six-argument play, not to this method.
			play(soundID, volume, volume, 1, 0, 1f);
		}
	}

}
