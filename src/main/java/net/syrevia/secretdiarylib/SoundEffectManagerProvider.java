/*
 * Declares the one method a class implements to hand out a SoundEffectManager.
 */
package net.syrevia.secretdiarylib;

import net.syrevia.secretdiarylib.music.SoundEffectManager;

public interface SoundEffectManagerProvider {
	public SoundEffectManager provideSoundEffectManager();
}
