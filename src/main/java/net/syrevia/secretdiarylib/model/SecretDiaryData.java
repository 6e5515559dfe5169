/*
 * Holds the app's persistent settings: unlock code, gadget code time, premium flag, sync flag,
 * bought assistant ids, country and client UID. They round-trip through a JSON string. toString()
 * serialises to JSON. toBytes() and save() reuse that string, and the String, byte[] and
 * SharedPreferences constructors parse it back via loadFromJson(). merge() builds a fresh instance
 * that combines two data sets field by field.
 */
package net.syrevia.secretdiarylib.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.pixind.core.data.ApplicationData;
import com.pixind.core.data.DataException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretDiaryData extends ApplicationData {
	private static final String SERIAL_VERSION = "1.0";
	private static final String DEFAULT_COUNTRY = "ESP";
	private static final String LOG_TAG = "SecretDiaryData";

	private boolean premiumCodeSet;
	private int gadgetCodeTime;
	private String unlockCode;
	private List<String> boughtAssistants = new ArrayList<String>();
	private String country;
	private String clientUID;
	
	/**
	 * Only this constructor picks a country and client UID. The loading constructors leave them
	 * null unless the JSON supplies them.
	 */
	public SecretDiaryData() {
		super();
		try {
			country = Locale.getDefault().getISO3Country().toLowerCase();
		} catch (MissingResourceException e) {
			country = DEFAULT_COUNTRY;
			Log.e(LOG_TAG, "No ISO3 country");
		}
		// The fallback is stored uppercase here, but getCountry() lowercases every non-null value
		// it returns.
		if (country == null || country.length() == 0) {
			country = DEFAULT_COUNTRY;
		}
		clientUID = UUID.randomUUID().toString();
	}

	/**
	 * A missing key yields an empty string, which loadFromJson ignores, so every field keeps its
	 * default.
	 */
	public SecretDiaryData(SharedPreferences sp, String key) throws DataException {
		super();
		loadFromJson(sp.getString(key, ""));
	}
	
	public SecretDiaryData (String json) throws DataException {
		super();
		loadFromJson(json);
	}
	
	/**
	 * This decodes with the platform default charset, matching the encoding used by toBytes().
	 */
	public SecretDiaryData (byte[] data) throws DataException {
		super();
		loadFromJson(new String(data));
	}
	
	@Override
	public void save(SharedPreferences sp, String key) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, toString());
		// commit() writes synchronously on the calling thread.
		editor.commit();
	}
	
	public List<String> getBoughtAssistants() {
		return boughtAssistants;
	}

	public boolean containsAssistant(String assistant) {
		return boughtAssistants != null && boughtAssistants.contains(assistant); 
	}
	
	public String getUnlockCode() {
		return unlockCode;
	}

	/**
	 * A code that is only whitespace counts as not set.
	 */
	public boolean isUnlockCodeSetted() {
		return(unlockCode != null && unlockCode.trim().length() > 0);
	}
	
	public boolean isPremiumCodeSet() {
		return premiumCodeSet;
	}

	public int getGadgetCodeTime() {
		return gadgetCodeTime;
	}

	public void setGadgetCodeTime(int gadgetCodeTime) {
		this.gadgetCodeTime = gadgetCodeTime;
	}

	public void setUnlockCode(String unlockCode) {
		this.unlockCode = unlockCode;
	}	
	
	public void doPremiumCodeSet() {
		this.premiumCodeSet = true;
	}

	public void addAssistant(String assistant) {
		if (!boughtAssistants.contains(assistant)) {
			boughtAssistants.add(assistant);
		}
	}

	/**
	 * A null or empty list changes nothing. Unlike addAssistant(), the ids are appended without a
	 * duplicate check.
	 */
	public void addAssistants(List<AssistantBean> assistants) {
		if (assistants != null && assistants.size() != 0) {
			for (int i = 0; i < assistants.size(); i++) {
				boughtAssistants.add(assistants.get(i).getId());
			}
		}
	}

	public String getClientUID() {
		return clientUID;
	}

	public String getCountry() {
		return country == null ? DEFAULT_COUNTRY : country.toLowerCase();
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setClientUID(String clientUID) {
		this.clientUID = clientUID;
	}

	@Override
	public byte[] toBytes() {
		return toString().getBytes();
	}

	/**
	 * The Android JSONObject drops a key whose put value is null, so a null unlockCode, country or
	 * clientUID is simply absent. accumulate() stores the first assistant as a plain string and
	 * turns the key into an array from the second one on. With no assistants, the key is omitted.
	 * If JSONException is thrown, whatever was already added is still returned.
	 */
	@Override
	public String toString() {
		JSONObject jsonData = new JSONObject();
		
		try {
			jsonData.put("version", SERIAL_VERSION);
			jsonData.put("clientUID", clientUID);
			jsonData.put("country", country);
			jsonData.put("unlockCode", unlockCode);
			jsonData.put("gadgetCodeTime", gadgetCodeTime);
			jsonData.put("premiumCodeSet", premiumCodeSet);
			jsonData.put("sync", isSync());
			for (int i = 0; i < boughtAssistants.size(); i++) {
				jsonData.accumulate("assistants", boughtAssistants.get(i));
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return jsonData.toString();
	}

	@Override
	public void loadFromJson(String strData) throws DataException {
		JSONObject jsonData;
		
		if (strData != null && !strData.trim().equals("")) {
			try {
				jsonData = new JSONObject(strData);
				
				if (jsonData.has("version")) {
					jsonData.optString("version");
				}
				
				if (jsonData.has("unlockCode"))
					this.unlockCode = jsonData.getString("unlockCode");
				
				if (jsonData.has("gadgetCodeTime"))
					this.gadgetCodeTime = (int)jsonData.getLong("gadgetCodeTime");
				
				if (jsonData.has("sync"))
					setSync(jsonData.optBoolean("sync"));
				
				if (jsonData.has("premiumCodeSet"))
					this.premiumCodeSet = jsonData.optBoolean("premiumCodeSet");
				
				if (jsonData.has("clientUID"))
					this.clientUID = jsonData.optString("clientUID");
				
				if (jsonData.has("country"))
					this.country = jsonData.optString("country");
				
				boughtAssistants = new ArrayList<String>();
				
				if (jsonData.has("assistants")) {
					// optJSONArray returns null when the value is not an array, which sends the
					// single-string case to the else branch.
					JSONArray jsonArray = jsonData.optJSONArray("assistants");
					if (jsonArray != null) {
						for(int i = 0; i < jsonArray.length(); i++) {
							this.boughtAssistants.add(jsonArray.getString(i));
						}
					} else {
						// toString's accumulate writes a single assistant as a plain string
						this.boughtAssistants.add(jsonData.getString("assistants"));
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				throw new DataException("Error processing saved data", ex);
			}
		}
	}

	@Override
	public ApplicationData merge(ApplicationData otherData) {
		SecretDiaryData other = (SecretDiaryData) otherData;
		SecretDiaryData newData = new SecretDiaryData();
		
		newData.unlockCode = this.unlockCode;
		newData.gadgetCodeTime = this.gadgetCodeTime;
		newData.boughtAssistants = new ArrayList<String>(this.boughtAssistants);
		
		if (other.getUnlockCode() != null) {
			newData.unlockCode = other.getUnlockCode();
		}
		
		// The other side's list replaces this side's list entirely rather than being unioned with
		// it.
		if (other.getBoughtAssistants() != null) {
			newData.boughtAssistants = new ArrayList<String>(other.getBoughtAssistants());
		}
		
		// Here a zero or negative value counts as unset. For example, this side at 30 and other at
		// 0 gives 30, while other at 45 gives 45.
		if (other.getGadgetCodeTime() > 0) {
			newData.gadgetCodeTime = other.getGadgetCodeTime();
		}
		
		return newData;
	}
}
