/*
 * Adds gadget lock handling on top of BaseFragmentActivity, but only when the application reports
 * a gadget. The activity registers itself as listener and starts the gadget in lock mode on
 * resume, then stops it and unregisters on pause, so only the visible activity receives gadget
 * callbacks. A lock event from the gadget locks the application, and the other callbacks are empty
 * hooks for subclasses.
 */
package net.syrevia.secretdiarylib.fragmentactivity;

import android.os.Bundle;

import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.gadget.GadgetListener;
import net.syrevia.secretdiarylib.gadget.GadgetManager;

public abstract class BaseLockApplicationFragmentActivity extends BaseFragmentActivity implements GadgetListener {

    private SecretDiaryApplication application;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (SecretDiaryApplication)getApplicationContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (application.isGadget()){
            application.getGadgetManager().setListener(this);
            application.getGadgetManager().startGadget(GadgetManager.MODE_LOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The gadget is stopped before the listener is cleared, so no callback can reach a paused
        // activity.
        if (application.isGadget()){
            application.getGadgetManager().stopGadget();
            application.getGadgetManager().setListener(null);
        }
    }

    @Override
    public void applicationLockedByGadget() {
        application.lockApplication();
    }

    @Override
    public void applicationUnlockedByGadget() {

    }

    @Override
    public void receivingGadgetFrequence(int codeReceived, int codeNeedToMatch) {

    }

    @Override
    public void gadgetFrequenceCodeNotMatch(int codeReceived, int codeNeedToMatch) {

    }

    @Override
    public void clickedGadgetLockButton() {

    }

    @Override
    public void clickedGadgetUnlockButton() {

    }


}
