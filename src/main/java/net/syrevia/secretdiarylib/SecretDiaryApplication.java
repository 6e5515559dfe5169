/*
 * Serves as the process-wide hub for the diary app: onCreate builds the post repository, the API
 * client, the gadget manager and the sound effects, and starts the background music service. Most
 * screen-level calls are passed to the repository, while lock codes, gadget code times and bought
 * assistants live in the shared SecretDiaryData object and are saved after each change.
 * Premium-code checks run as two chained API requests whose results are sent on to a weakly held
 * delegate. In-app purchases, cloud merges and premium activation all end by marking assistants as
 * bought both in the repository and in the saved data.
 */
package net.syrevia.secretdiarylib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.pixind.core.api.ApiDelegate;
import com.pixind.core.application.BaseApplication;
import com.pixind.core.data.ApplicationData;
import com.pixind.core.data.DataException;
import com.pixind.core.iabhelper.Inventory;
import com.pixind.core.inappbilling.InAppBilling;
import com.pixind.core.model.TicketBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.syrevia.secretdiarylib.activity.UnlockActivity;
import net.syrevia.secretdiarylib.api.ApiSecretDiary;
import net.syrevia.secretdiarylib.gadget.GadgetManager;
import net.syrevia.secretdiarylib.model.AssistantBean;
import net.syrevia.secretdiarylib.model.DressBean;
import net.syrevia.secretdiarylib.model.FrameBean;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.SecretDiaryData;
import net.syrevia.secretdiarylib.model.StickerBean;
import net.syrevia.secretdiarylib.music.SoundEffectManager;
import net.syrevia.secretdiarylib.service.BackgroundMusicService;

public class SecretDiaryApplication extends BaseApplication implements SecretDiary, ApiDelegate, InAppBilling {

	private static final String LOG_TAG = "SecretDiaryApplication";
	
	/** Anchura solicitada para las imágenes del editor */
	public static final int EDITOR_PICTURE_WIDTH = 400;
	public static final int RECORD_SOUND_MAX_DURATION = 60;
	
    /** Nombre con el que se almacena la informacion de datos */
    private static final String APPLICATION_DATA = "data"; 

    /** Repositorio de datos de la aplicacion */
    private IRepository repository = null;
    
    private Date mDateChoosingAssistant;
    private boolean mChoosingAssistant;
    private Typeface font1;
    private Typeface font2;
    private Typeface font3;
    
    private GadgetManager gadgetManager;
    
    private SoundEffectManager mSoundEffectManager;
    
    private ApiSecretDiary api = null;
    /**
     * Holds the code entered in activatePremiumCode so the later validate request, sent from
     * requestSucceded, can reuse it.
     */
    private String premiumCode;
    /**
     * Starts as an empty reference, so callbacks that arrive before any delegate is set are
     * dropped and not forwarded.
     */
    private WeakReference<ApiDelegate> apiDelegateReference = new WeakReference<ApiDelegate>(null);

	private AssistantBean currentAssistant;
    
    public SecretDiaryApplication() {
    	super(true);
	}
    
    public void onCreate()
    {
    	super.onCreate();
    	// The repository is created before the API client and gadget manager, so later setup and
    	// any early callback can reach it.
    	repository = new ApplicationRepository(this);
    	api = new ApiSecretDiary(this, (SecretDiaryData)getData(), this);
    	gadgetManager = new GadgetManager(this);
    	gadgetManager.setPerformCheckCodeTime(true);
    	
    	/* Sound effects */
    	SoundEffectManager sem = new SoundEffectManager(this);
    	// Only one effect is registered here, the button sound.
    	sem.addSound(R.raw.button_sfx_01);
    	setSoundEffectManager(sem);
    	
    	Log.d(LOG_TAG, "Starting background music service");
		Intent backgroundMusicIntent = new Intent(this,BackgroundMusicService.class);
		
		startService(backgroundMusicIntent);
    }
    
	public Typeface getFont1() {
		// Each typeface is loaded from assets on first use and then cached, so later calls return
		// the same object.
		if (font1 == null)
		{
			font1 = Typeface.createFromAsset(getAssets(), getString(R.string.font_name_1));
		}
		
		return font1;
	}
	
	public Typeface getFont2() {
		if (font2 == null)
		{
			font2 = Typeface.createFromAsset(getAssets(), getString(R.string.font_name_2));
		}
		
		return font2;
	}
	
	public Typeface getFont3() {
		if (font3 == null)
		{
			font3 = Typeface.createFromAsset(getAssets(), getString(R.string.font_name_3));
		}
		
		return font3;
	}
	
	public Typeface getFont(int number)
	{
		Typeface font;
		
		switch (number)
		{
			case 1:
				font = getFont1();
				break;
			case 2:
				font = getFont2();
				break;
			case 3:
				font = getFont3();
				break;
			// Any other number, such as 0 or 4, falls back to the first font and never yields
			// null.
			default:
				font = getFont1();
				break;
		}
		
		return font;
	}
	
	public boolean isGadget()
	{
		// The resource flags in these methods count as on only when their integer value is exactly
		// 1; any other value means off.
		return getResources().getInteger(R.integer.gadget) == 1;
	}
	
	public boolean isAssistantSelectionEyesAnimation() {
		return getResources().getInteger(R.integer.assistant_animation_eyes) == 1;
	}
	
	public int getAssistantSelectionBrightAnimation()
	{
		return getResources().getInteger(R.integer.assistant_animation_bright);
	}
	
	public boolean isAssistantSelectionSnowFallenAnimation()
	{
		return getResources().getInteger(R.integer.assistant_snow_fallen) == 1;
	}
	
	public boolean isSaveTopAnimation()
	{
		return getResources().getInteger(R.integer.save_top_animation) == 1;
	}
	
	@Override
	protected ApplicationData createApplicationData() {
		return new SecretDiaryData();
	}

	protected ApplicationData getDataInDevice() {
		// Reads the preferences file that saveDataInDevice writes, under the same key.
		SharedPreferences applicationPreferences = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
		ApplicationData newData;
		
		try
		{
			if (applicationPreferences.contains(APPLICATION_DATA))
			{
				newData = new SecretDiaryData(applicationPreferences, APPLICATION_DATA);
			}
			else
			{
				// Both a missing key and a parse error give null, so the caller cannot tell them
				// apart.
				newData = null;
			}
		}
		catch (DataException de)
		{
			Log.e(LOG_TAG, "Error loading data from shared preferences");
			newData = null;
		}
		
		return newData;
	}

	@Override
	protected void saveDataInDevice() {
		SharedPreferences applicationPreferences = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
		
        getData().save(applicationPreferences, APPLICATION_DATA);
	}

	@Override
	protected String getGooglePlayPackage() {
		return null;
	}

	@Override
	public boolean isSetupComplete() {
    	return isCodeSetted();
	}
	
	public GadgetManager getGadgetManager()
	{
		return gadgetManager;
	}
	
	/*
	 * Interfaz de UnlockApp
	 */
	public boolean unlock(String code) {
		SecretDiaryData data = (SecretDiaryData)getData();
		
		// The first code ever given becomes the stored code and counts as a success; after that,
		// each call is a plain string comparison.
		if (!data.isUnlockCodeSetted()) {
			data.setUnlockCode(code);
			saveData();
			return true;
		}
		return data.getUnlockCode().equals(code);
	}
	
	public void lockApplication() {
		// The gadget is stopped before the unlock screen opens.
		gadgetManager.stopGadget();
		Intent i = new Intent(this, UnlockActivity.class);
		// NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
		// drops the current back stack so the unlock screen cannot be left with Back.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}
	/*
	 * [fin]Interfaz de UnlockApp
	 */
	
	public boolean isCodeSetted() {
		SecretDiaryData data = (SecretDiaryData)getData();
		return data.isUnlockCodeSetted();
	}
	
	public boolean changeUnlockCode(String old, String newCode) {
		SecretDiaryData data = (SecretDiaryData)getData();
		
		// The new code is stored only when the old one matches exactly; resetUnlockCode below
		// overwrites it with no such check.
		if (data.getUnlockCode().equals(old)) {
			data.setUnlockCode(newCode);
			saveData();
			return true;
		}
		return false;
	}

	public void resetUnlockCode(String code) {
		SecretDiaryData data = (SecretDiaryData)getData();
		data.setUnlockCode(code);
		saveData();
	}
	
	public int getUnlockGadgetCodetime()
	{
		SecretDiaryData data = (SecretDiaryData)getData();
		return data.getGadgetCodeTime();
	}
	
	public void storeUnlockGadgetCodetime(int codetime)
	{
		Log.d(LOG_TAG, String.format("Storing codetime: %d", codetime));
		SecretDiaryData data = (SecretDiaryData)getData();
		data.setGadgetCodeTime(codetime);
		saveData();
	}
	
	public int getLockGadgetCodetime()
	{
		// Unlike getUnlockGadgetCodetime, this value comes from resources and not from the saved
		// data.
		return getResources().getInteger(R.integer.gadget_hid);
	}
	
	public void mergeData(AppStateManager.StateLoadedResult result)
	{
		Log.d(LOG_TAG, "Updating configuration from cloud");
		SecretDiaryData sdData;
		
		try
		{
			// The incoming cloud bytes are parsed, merged into the current data and saved before
			// assistants are restored from the merged result.
			sdData = new SecretDiaryData(result.getLocalData());
			
			mergeData(sdData);
			saveData();
			
			SecretDiaryData data = (SecretDiaryData)getData();
			if (data.isPremiumCodeSet())
			{
				doPurchaseAllAssistants();
			}
			else
			{
				AssistantBean defaultAssistant = repository.getDefaultAssistant();
				// Walks a copy, so additions made through purchaseAssistant cannot change the list
				// being read.
				List<String> boughtAssistants = new ArrayList<String>(data.getBoughtAssistants());
				
				if (boughtAssistants.size() > 0)
				{
					for (int i=0; i < boughtAssistants.size(); i++)
					{
						// The default assistant is skipped; every other bought id is marked as
						// purchased again in the repository.
						if (defaultAssistant==null || !defaultAssistant.getId().equals(boughtAssistants.get(i)))
							purchaseAssistant(boughtAssistants.get(i));
					}
				}
			}
		}
		catch(DataException de)
		{
			Log.e(LOG_TAG, "Error building data from cloud result", de);
		}
	}
	
	public byte[] resolve(AppStateManager.StateConflictResult result)
	{
		byte[] serverData = result.getServerData();
		byte[] localData = result.getLocalData();
		SecretDiaryData serverCopy;
		SecretDiaryData localCopy;
		SecretDiaryData resolved;
		
		try
		{
			serverCopy = new SecretDiaryData(serverData);
			localCopy = new SecretDiaryData(localData);
			
			// The server copy merges the local copy, and the merged data is returned as bytes; if
			// either side fails to parse, null is returned.
			resolved = (SecretDiaryData)serverCopy.merge(localCopy);
		}
		catch(DataException de)
		{
			Log.e(LOG_TAG, "Error building data from cloud result", de);
			return null;
		}
		
		return resolved.toBytes();
	}

	public boolean isPremiumCodeActive() {
		// Returns true exactly when the repository lists no purchased assistants.
		return isAllAssistantsPurchasable();
	}

	public void activatePremiumCode(String code) {
		premiumCode = code;
		/* Comprobar codigo a traves de API */
		api.checkUnlockCode(premiumCode);
	}

	public void createTicket(TicketBean ticket)
	{
		api.createTicket(ticket);
	}
	
	public void setApiDelegate(ApiDelegate apiDelegate)
	{
		if (apiDelegate != null)
		{
			// A weak reference lets the delegate, such as a screen, be collected while the
			// application still holds it.
			apiDelegateReference = new WeakReference<ApiDelegate>(apiDelegate);
		}
		else
		{
			apiDelegateReference = new WeakReference<ApiDelegate>(null);
		}
	}
	
	public void setRequestTask(AsyncTask<?, ?, ?> asyncTask)
	{
		ApiDelegate apiDelegate = apiDelegateReference.get();
		
		if (apiDelegate!=null)
		{
			apiDelegate.setRequestTask(asyncTask);
		}
	}
	
	public void requestSucceded(Object result, int requestType) {
		ApiDelegate apiDelegate = apiDelegateReference.get();
		
		// CHECK_UNLOCK_CODE is not reported to the delegate; it triggers validateUnlockCode, whose
		// own result arrives later as VALIDATE_UNLOCK_CODE.
		switch (requestType)
		{
			case ApiSecretDiary.CHECK_UNLOCK_CODE:
				// The check result is not handed to the delegate, so a delegate sees success for a
				// premium code only once validation has finished.
				api.validateUnlockCode(premiumCode);
				break;
			case ApiSecretDiary.VALIDATE_UNLOCK_CODE:
				doActivatePremiumCode();
				if (apiDelegate!=null)
				{
					apiDelegate.requestSucceded(result, requestType);
				}
				break;
			case ApiSecretDiary.CREATE_TICKET:
				if (apiDelegate!=null)
				{
					apiDelegate.requestSucceded(result, requestType);
				}
				break;
		}
	}
	
	public void requestFailed(String message, int requestType) {
		ApiDelegate apiDelegate = apiDelegateReference.get();
		
		// Failures of all three known request types go to the delegate unchanged; any other
		// request type is ignored.
		switch (requestType)
		{
			case ApiSecretDiary.CHECK_UNLOCK_CODE:
			case ApiSecretDiary.VALIDATE_UNLOCK_CODE:
			case ApiSecretDiary.CREATE_TICKET:
				if (apiDelegate!=null)
				{
					apiDelegate.requestFailed(message, requestType);
				}
				break;
		}
	}
	
	public void requestStatus(int requestType, long status)
	{
		ApiDelegate apiDelegate = apiDelegateReference.get();
		
		if (apiDelegate!=null)
		{
			apiDelegate.requestStatus(requestType, status);
		}
	}
	
	public void requestCancelled(int requestType)
	{
		ApiDelegate apiDelegate = apiDelegateReference.get();
		
		if (apiDelegate!=null)
		{
			apiDelegate.requestCancelled(requestType);
		}
	}
	
	private void doActivatePremiumCode() {
		SecretDiaryData data = (SecretDiaryData)getData();
		// The premium flag is set and saved before all assistants are unlocked, so that step saves
		// on top of it.
		data.doPremiumCodeSet();
		data.setSync(false); // Activar cloud
		saveData();
		doPurchaseAllAssistants();
	}

	/****************/
	/* InAppBilling */
	/****************/
	public List<String> getInAppProducts() {
		return repository.getInAppProducts();
	}
	
	public void synchronizeInventory(Inventory inventory)
	{
	}
	
	public void updateUserPurchases(Inventory inventory) {
		// Each purchasable assistant whose id shows up as a purchase in the store inventory is
		// marked as bought.
		List<AssistantBean> assistants = getPurchasableAssistants();
		for (AssistantBean assistant : assistants)
		{
			// Ver si el asistente se ha comprado
			if (inventory.hasPurchase(assistant.getId()))	
			{
				purchaseAssistant(assistant.getId());
				Log.d(LOG_TAG, "Sku purchased: " + assistant.getId());
			}
		}
		
		/* Ver si se compró el código premium */
		if (inventory.hasPurchase(getString(R.string.store_buyall_code)))
		{
			doPurchaseAllAssistants();
			Log.d(LOG_TAG, "Sku purchased: " + getString(R.string.store_buyall_code));
		}
	}

	public void purchased(String sku) {
		// Any sku other than the buy-all product is taken to be an assistant id.
		if (sku.equals(getString(R.string.store_buyall_code)))
		{
			doPurchaseAllAssistants();
		}
		else
		{
			purchaseAssistant(sku);
		}
	}
	
	public void setChoosingAssistant(boolean value) {
		mChoosingAssistant = value;
	}
	
	public boolean isChoosingAssistant() {
		return mChoosingAssistant;
	}
	
	public void setChoosingAssistantDate(Date date) {
		mDateChoosingAssistant = date;
	}
	
	public Date getChoosingAssistantDate() {
		return mDateChoosingAssistant;
	}

	/*******************/
	/* Parte Assistant */
	/*******************/
	public AssistantBean getCurrentAssistant() {
		return currentAssistant;
	}
	
	public void setCurrentAssistant(AssistantBean assistantBean) {
		currentAssistant = assistantBean;
	}

	public List<AssistantBean> getAssistants() {
		return repository.getAssistants();
	}
	
	public void purchaseAssistant(String sku) {
		// Marks the assistant in the repository and adds its id to the saved data, so that a cloud
		// merge can restore it later.
		repository.purchaseAssistant(sku);
		SecretDiaryData data = (SecretDiaryData)getData();
		data.addAssistant(sku);
		saveData();
	}

	public void doPurchaseAllAssistants() {
		// After the repository marks everything, every purchased assistant's id is copied into the
		// data, and all of them are written with one save.
		repository.purchaseAllAssistants();
		
		SecretDiaryData data = (SecretDiaryData)getData();
		List<AssistantBean> assistants = getPurchasedAssistants();
		
		for (int i=0;i<assistants.size();i++)
		{
			data.addAssistant(assistants.get(i).getId());
		}
		
		saveData();
	}

	public List<AssistantBean> getPurchasedAssistants() {
		return repository.getPurchasedAssistants();
	}

	public List<AssistantBean> getPurchasableAssistants() {
		return repository.getPurchasableAssistants();
	}

	public boolean isAllAssistantsPurchasable() {
		return getPurchasedAssistants().isEmpty();
	}

	public boolean isAnyAssistantPurchasable() {
		return !getPurchasableAssistants().isEmpty();
	}
	
	/****************************/
	/* Parte Journal/Diary Data */
	/****************************/
	public List<StickerBean> getStickers() {
		return repository.getStickers();
	}
	
	public List<FrameBean> getFrames() {
		return repository.getFrames();
	}
	
	public List<DressBean> getDresses() {
		return repository.getDresses();
	}
	
	public Map<String, PostBean> getPosts() {
		return repository.getPosts();
	}

	public void savePost(PostBean postBean) throws RepositoryException {
		repository.savePost(postBean);
	}
	
	public void deletePost(PostBean postBean) throws RepositoryException {
		repository.deletePost(postBean);
	}

	public PostBean getPost(String postId) {
		return repository.getPost(postId);
	}

	public PostBean getPost(Date created) {
		return repository.getPost(created);
	}

	public Uri createPostFile(PostBean postBean, String mediaType, String extension) throws RepositoryException
	{
		return repository.createPostFile(postBean, mediaType, extension);
	}
	
	/**********************/
	/* Efectos de sonido */
	/**********************/
	public SoundEffectManager getSoundEffectManager()
	{
		return mSoundEffectManager;
	}
	
	public void setSoundEffectManager(SoundEffectManager sem)
	{
		// The old manager's sound is stopped before it is replaced, so it does not keep playing
		// with no owner.
		if (mSoundEffectManager!=null)
		{
			mSoundEffectManager.stopSound();
		}
		mSoundEffectManager = sem;
	}
}
