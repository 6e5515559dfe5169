/*
 * Turns codes reported by an UltrasoundDecoder into lock and unlock events for a GadgetListener.
 * The decoder is given a GadgetCallback, whose run method compares the latest code with the stored
 * lock code and the registered unlock code. The mode set by startGadget decides whether a match
 * locks, unlocks or is ignored. Ignored and rejected codes call restartGadget, which stops and
 * restarts audio in the same mode; after a lock or unlock nothing here restarts audio, so the
 * caller must call startGadget to listen again. When no unlock code is registered yet, two
 * consecutive non-lock codes must match before one is stored through the application.
 */
package net.syrevia.secretdiarylib.gadget;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.ralnoro.kidslock.UltrasoundDecoder;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;

public class GadgetManager {

    private static final String LOG_TAG = "GadgetManager";

    private GadgetListener gadgetListener;

    /**
     * MODE_LOCK waits for the lock code; MODE_UNLOCK waits for the registered unlock code.
     */
    public static final int MODE_LOCK = 0;
    public static final int MODE_UNLOCK = 1;

    private UltrasoundDecoder gadgetHelper;

    private SecretDiaryApplication context;

    /**
     * Defaults to unlock mode, so a callback before any startGadget call is judged as an unlock
     * attempt.
     */
    private int mode = MODE_UNLOCK;

    /**
     * Code that always counts as the lock button, checked before any unlock logic, so a code equal
     * to it can never be registered as the unlock code.
     */
    private int lockCode;
    /**
     * Registered unlock code; zero means none is registered yet and triggers the two-step
     * confirmation in the callback.
     */
    private int codeTime;
    /**
     * First code of a pending registration, or zero when no confirmation is pending.
     */
    private int confirmCodeTime;
    /**
     * When false, any non-lock code unlocks in unlock mode, including zero, without comparing it
     * to codeTime.
     */
    private boolean performCheckCodeTime = true;

    /**
     * Both codes are read once here; later changes in the application are not seen, except a
     * registration made by this class, which updates codeTime too.
     */
    public GadgetManager(SecretDiaryApplication context) {
        this.context = context;
        this.lockCode = context.getLockGadgetCodetime();
        this.codeTime = context.getUnlockGadgetCodetime();
        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a thread that has one.
        initGadget();
    }

    public void setListener(GadgetListener gadgetListener) {
        this.gadgetListener = gadgetListener;
    }

    public void setPerformCheckCodeTime(boolean performCheckCodeTime) {
        this.performCheckCodeTime = performCheckCodeTime;
    }

    /**
     * The mode is stored even when starting audio fails, because every Throwable is caught and
     * only logged.
     */
    public void startGadget(int mode) {
        this.mode = mode;
        Log.d(LOG_TAG, "Starting gadget audio");
        try {
            gadgetHelper.startAudio();
        } catch (Throwable ex) {
            Log.e(LOG_TAG, String.format("Error starting audio %s", ex.getMessage()));
        }
    }

    public void stopGadget() {
        Log.d(LOG_TAG, "Stopping gadget audio");
        try {
            gadgetHelper.stopAudio();
        } catch (Throwable ex) {
            Log.e(LOG_TAG, String.format("Error stopping audio %s", ex.getMessage()));
        }
    }

    private void initGadget() {
        gadgetHelper = new UltrasoundDecoder(new Handler(), new GadgetCallback());
    }

    /**
     * Keeps the current mode, so a restart continues waiting for the same kind of code.
     */
    private void restartGadget() {
        stopGadget();
        startGadget(mode);
    }

    private void unlockApplication() {
        Log.d(LOG_TAG, "Application unlocked");
        if (gadgetListener != null) {
            gadgetListener.applicationUnlockedByGadget();
        }
    }

    private void lockApplication() {
        Log.d(LOG_TAG, "Application locked");
        if (gadgetListener != null) {
            gadgetListener.applicationLockedByGadget();
        }
    }

    private void lockButtonClicked() {
        Log.d(LOG_TAG, "User click on the lock button");
        if (gadgetListener != null) {
            gadgetListener.clickedGadgetLockButton();
        }
    }

    private void lockButtonClickedWaitingUnlock() {
        Log.d(LOG_TAG, "Lock button clicked while waiting unlock");
    }

    private void otherFrequenceReceivedWhileWaitingLock() {
        Log.d(LOG_TAG, "Unlock button clicked while waiting lock");
    }

    // Invoked by the decoder each time a gadget code has been received
    class GadgetCallback implements Runnable {

        /**
         * Notifies the listener of every code first, then picks one path: lock code, wrong code
         * for lock mode, unchecked unlock, zero code, registration, or comparison with the unlock
         * code.
         */
        @Override
        public void run() {

            int code = gadgetHelper.getCode();

            Log.d(LOG_TAG, String.format("Receiving gadget frequence %d", code));

            if (gadgetListener != null) {
                gadgetListener.receivingGadgetFrequence(code, codeTime);
            }

            // The lock button is reported in both modes; only in lock mode does it actually lock
            // the application.
            if (code == lockCode) {
                lockButtonClicked();
                if (mode == MODE_UNLOCK) {
                    lockButtonClickedWaitingUnlock();
                    restartGadget();
                } else {
                    lockApplication();
                }
            } else {
                // In lock mode every other code is ignored and listening restarts.
                if (mode == MODE_LOCK) {
                    otherFrequenceReceivedWhileWaitingLock();
                    restartGadget();
                } else {
                    if (!performCheckCodeTime) {
                        unlockApplication();
                    } else {
                        // A zero code is treated as no reading and just restarts listening.
                        if (code == 0) {
                            restartGadget();
                        } else {
                            // No unlock code registered yet: the code must be received twice to be stored
                            if (codeTime == 0) {
                                // First code of a registration: remember it and wait for a second
                                // one. Example: 5 then 7 resets; then 7 and 7 registers 7.
                                if (confirmCodeTime == 0) {
                                    Log.d(LOG_TAG, "Requesting confirmation of frequence");
                                    confirmCodeTime = code;
                                    restartGadget();
                                    Toast.makeText(context, String.format(context.getString(R.string.confirm_code_time), code), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A different second code discards the pending value, so the next
                                // code starts a new confirmation.
                                if (confirmCodeTime != code) {
                                    Log.d(LOG_TAG, String.format("Confirming frequence does not match %d - %d", confirmCodeTime, code));
                                    confirmCodeTime = 0;
                                    restartGadget();
                                    Toast.makeText(context, context.getString(R.string.confirm_code_time_not_match), Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    Log.d(LOG_TAG, "Confirming frequence match");
                                    // After storing, control falls through to the comparison
                                    // below, which now matches, so registering also unlocks.
                                    context.storeUnlockGadgetCodetime(code);
                                    codeTime = code;
                                    Toast.makeText(context, String.format(context.getString(R.string.registering_gadget_frequence), code), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // A wrong code is reported with the expected one, and listening
                            // restarts.
                            if (code == codeTime) {
                                unlockApplication();
                            } else {
                                if (gadgetListener != null) {
                                    gadgetListener.gadgetFrequenceCodeNotMatch(code, codeTime);
                                }
                                restartGadget();
                            }
                        }
                    }
                }
            }
        }
    }

}
