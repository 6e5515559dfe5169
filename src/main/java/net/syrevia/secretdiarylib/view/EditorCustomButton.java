/*
 * An image button that plays its own click sound through a sound effect manager taken from its
 * context, and turns off the platform click sound so only that one is heard. The manager is found
 * only when the context implements SoundEffectManagerProvider; otherwise the error is logged, the
 * manager stays null and clicks run silently.
 */
package net.syrevia.secretdiarylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SoundEffectManagerProvider;
import net.syrevia.secretdiarylib.music.SoundEffectManager;

public class EditorCustomButton extends ImageButton {
    private static final String LOG_TAG = "EditorCustomButton";
    private static final int SOUND_ID = R.raw.button_sfx_01;
    private SoundEffectManager mSoundEffectManager;

    public EditorCustomButton(Context context) {
        // This and the two-argument constructor chain to the three-argument one, which already
        // calls initGui, so initGui runs twice for them; the second run only reassigns the manager
        // and reapplies the sound setting.
        this(context, null, 0);
        initGui();
    }

    public EditorCustomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initGui();
    }

    public EditorCustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGui();
    }

    private void initGui() {
        try {
            // The cast throws ClassCastException when the context does not implement the provider;
            // catching Throwable also covers any error from provideSoundEffectManager.
            mSoundEffectManager = ((SoundEffectManagerProvider)getContext()).provideSoundEffectManager();
        } catch (Throwable t) {
            Log.d(LOG_TAG, String.format("Error retrieving sound effect manager %s", t.getMessage()));
        }

        setSoundEffectsEnabled(false); // Deactivate the default sound
    }

    private void playSound() {
        // With no manager nothing plays, and the click listener still runs.
        if (mSoundEffectManager != null) {
            mSoundEffectManager.playSound(SOUND_ID);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // Every click plays the sound first and then runs the given listener; null removes both.
        super.setOnClickListener(l == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound();
                l.onClick(v);
            }
        });
    }
}
