/*
 * Callbacks that report each received gadget code, code mismatches, lock or unlock button clicks,
 * and application lock or unlock.
 */
package net.syrevia.secretdiarylib.gadget;

public interface GadgetListener {

    void applicationLockedByGadget();

    void applicationUnlockedByGadget();

    void clickedGadgetLockButton();

    void clickedGadgetUnlockButton();

    void gadgetFrequenceCodeNotMatch(int frequenceReceived, int unlockCode);

    void receivingGadgetFrequence(int frequenceReceived, int unlockCode);

}
