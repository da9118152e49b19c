package cl.renvetor.activation;

import android.webkit.URLUtil;

import cl.renvetor.VippieApplication;
import cl.renvetor.settings.SettingsEditor;
import cl.renvetor.util.KeyEncription;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple solution to a very individual problem.
 * The problem is a need to poole random URL addresses from a set of urls.
 * One should be able to use several sets of URL's from where the URLs would be
 * pooled randomly.
 * 
 * Assumptions:
 * - access to URLs as much as possible to be balanced
 * - poole a URL whenever needed
 * 
 * Solution idea:
 * - gurantee that URLs from primary set will be used from there and only until it is 
 *   exhausted then from suplementary set.
 */

public class UrlsPool {
	private LinkedList<String> mPrimaryPool = new LinkedList<String>();
	private LinkedList<String> mSecondaryPool = new LinkedList<String>();
	
	private List<String> mPrimaryList = new LinkedList<String>();
	private List<String> mSecondaryList = new LinkedList<String>();
	
	private String mSettingKey;
	private boolean mIsRepeating = false;

	public UrlsPool(String storeToSettingKey) {
		mSettingKey = storeToSettingKey;
	}
	/**
	 * Returns a random URL and removes it from the pool. The primary pool is used until it is
	 * empty, then the secondary one. When both are empty and repeating is off, it returns "". No
	 * URL repeats until the pool is rebuilt.
	 */
	public String poolRandromUrl() {
		// An empty in-memory pool, as in a new instance, is reloaded from what earlier draws
		// saved, so the draws carry on.
		if (isEmpty()) {
			restorePoolFromSettings();
		}
		// The pool is refilled from the configured lists only when repeating is on and the saved
		// pool is empty too.
		if (mIsRepeating && isEmpty()) {
			rebuildPool();
		}
		
		String url = pollRandomElementFromList(mPrimaryPool);
		// "" is the empty-list result of pollRandomElementFromList, so the secondary pool is only
		// touched once the primary one is exhausted.
		if ("".equals(url)){
			url = pollRandomElementFromList(mSecondaryPool);
		}
		
		// The remaining pool is saved after every draw, even when the draw returned "".
		storePoolToSettings();
		
		return url;
	}

	/**
	 * Removes a uniformly chosen element and returns it, or returns "" for an empty list. For
	 * example, with size 3 a random value of 0.99 gives index 2 (0.99 * 3 = 2.97).
	 */
	private String pollRandomElementFromList(List<String> list) {
		String url = "";
		if (list.size() > 0) {
			int rand = (int) (Math.random() * list.size());
			url = list.remove(rand);
		}
		return url;
	}

	/**
	 * Copies the configured lists into the pools. The lists stay unchanged, so the pool can be
	 * rebuilt any number of times.
	 */
	public void rebuildPool() {
		mPrimaryPool.clear();
		mSecondaryPool.clear();

		mPrimaryPool.addAll(mPrimaryList);
		mSecondaryPool.addAll(mSecondaryList);
	}
	
	private void storePoolToSettings() {
		JSONObject poolJSON = new JSONObject();
		try {
			poolJSON.put("primaryPool", new JSONArray(mPrimaryPool));
			poolJSON.put("secondaryPool", new JSONArray(mSecondaryPool));
		} catch (JSONException e) {Log.e(e);}

		// Encrypt the setting
		// Be aware that encoding is symetrical there for applying the same encoding key will decode the settings
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		
		poolJSON.toString();
		
		KeyEncription encryptor=new KeyEncription("ENCRYPTION_KEY_PLACEHOLDER", new byte[][]{poolJSON.toString().getBytes()});
	
		settings.setSetting(mSettingKey, encryptor.encode());
		settings.commit();
	}
	
	/**
	 * Appends to the pools, which poolRandromUrl guarantees are empty here. If the secondary array
	 * fails to parse, the primary entries already added stay.
	 */
	private void restorePoolFromSettings() {

		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		String encriptedSetting = settings.get(mSettingKey).getValue();

		KeyEncription encryptor=new KeyEncription("ENCRYPTION_KEY_PLACEHOLDER", new byte[][]{encriptedSetting.getBytes()});
		String decodedPoolStr = encryptor.encode();
		if (!decodedPoolStr.isEmpty()) {
			try {
				JSONObject poolJSON = new JSONObject(decodedPoolStr);
				
				JSONArray primaryPeolArray = poolJSON.getJSONArray("primaryPool");
				for (int i = 0; i < primaryPeolArray.length(); i++) {
					mPrimaryPool.add(primaryPeolArray.getString(i));
				}
				JSONArray secondaryArray = poolJSON.getJSONArray("secondaryPool");
				for (int i = 0; i < secondaryArray.length(); i++) {
					mSecondaryPool.add(secondaryArray.getString(i));
				}
				
			} catch (JSONException e) {
					Log.d("Could not parse JSON from settings:" + mSettingKey + " with exception:" + e);
			}
		}
	}
	
	/**
	 * Splits on ";" and keeps the non-blank parts that URLUtil accepts. The parts are stored
	 * untrimmed. Empty input gives an empty list.
	 */
	private List<String> readUrlsFromString(String longString) {
		List<String> urls;
		if (!"".equals(longString)) {
			urls = new ArrayList<String>();
			String[] singleUrlStrings = longString.split(";");
			for (String url : singleUrlStrings) {
				if(!"".equals(url.trim()) && URLUtil.isValidUrl(url)) {
					urls.add(url);
				}
			}
		} else {
			urls = new ArrayList<String>();
		}
		return urls;
	}
	
	@Override
	public String toString() {
		return String.format("Primary pool:%s Secondary pool: %s", mPrimaryPool.toString(), mSecondaryPool.toString());
	}

	/**
	 * The pools change only on the next rebuildPool.
	 */
	public void setPrimaryList(String listInStr) {
		mPrimaryList.clear();
		mPrimaryList.addAll(readUrlsFromString(listInStr));
	}
	
	public void setSecondaryList(String listInStr) {
		mSecondaryList.clear();
		mSecondaryList.addAll(readUrlsFromString(listInStr));
	}

	public void setRepeating(boolean isRepeating) {
		mIsRepeating = isRepeating;
	}
	public boolean isEmpty() {
		return mPrimaryPool.isEmpty() && mSecondaryPool.isEmpty();
	}
}
