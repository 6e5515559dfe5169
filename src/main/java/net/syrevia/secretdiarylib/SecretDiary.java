/*
 * Declares the application-wide facade that screens call: unlock-code and premium-code
 * configuration, gadget timing and animation flags, the current assistant, purchases, posts,
 * catalogue resources, fonts, and the gadget and sound-effect managers. Its post and resource
 * methods repeat IRepository's signatures, including RepositoryException on saving, deleting and
 * creating post files.
 */
package net.syrevia.secretdiarylib;

import android.graphics.Typeface;
import android.net.Uri;

import com.pixind.core.model.TicketBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.syrevia.secretdiarylib.gadget.GadgetManager;
import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.DressBean;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.StickerBean;
import net.syrevia.secretdiarylib.music.SoundEffectManager;

public interface SecretDiary {

    //Configuration
    boolean isCodeSetted();
    boolean isSetupComplete() ;
    void resetUnlockCode(String code);
    /**
     * Takes the old code as well as the new one and reports the outcome as a boolean, whereas
     * resetUnlockCode takes only the new code and returns nothing.
     */
    boolean changeUnlockCode(String oldUnlockCode, String newUnlockCode);
    boolean isPremiumCodeActive();
    void activatePremiumCode(String premiumCode);
    boolean isGadget();
    int getUnlockGadgetCodetime();
    int getLockGadgetCodetime();
    Date getChoosingAssistantDate();
    void setChoosingAssistantDate(Date value);
    void storeUnlockGadgetCodetime(int value);
    boolean isAssistantSelectionEyesAnimation();
    boolean isAssistantSelectionSnowFallenAnimation();
    boolean isSaveTopAnimation();
    int getAssistantSelectionBrightAnimation();
    boolean isChoosingAssistant();
    void setChoosingAssistant(boolean value);
    AssistantBean getCurrentAssistant();
    void setCurrentAssistant(AssistantBean assistantBean);

    //Purchases
    List<AssistantBean> getPurchasableAssistants();
    List<AssistantBean> getPurchasedAssistants();
    boolean isAnyAssistantPurchasable();
    boolean isAllAssistantsPurchasable();
    void purchaseAssistant(String assistantId);
    void doPurchaseAllAssistants();

    //Posts
    PostBean getPost(String id);
    PostBean getPost(Date date);
    void savePost(PostBean post) throws RepositoryException;
    void deletePost(PostBean post) throws RepositoryException;
    Uri createPostFile(PostBean post, String mediaType, String extension) throws RepositoryException;

    //Additional resources
    List<FrameBean> getFrames();
    List<StickerBean> getStickers();
    List<DressBean> getDresses();
    List<AssistantBean> getAssistants();
    Typeface getFont1();
    Typeface getFont2();
    Typeface getFont3();
    Typeface getFont(int number);
    Map<String, PostBean> getPosts();
    GadgetManager getGadgetManager();
    void createTicket(TicketBean ticket);
    void lockApplication();

    SoundEffectManager getSoundEffectManager();
    /**
     * The sound-effect manager can be replaced as well as read, while the gadget manager has only
     * a getter.
     */
    void setSoundEffectManager(SoundEffectManager value);
    boolean unlock(String unlockCode);
}
