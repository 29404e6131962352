/*
 * Wraps two SharedPreferences stores: a private file named "persist" for account, device and
 * recording values, and the app's default preferences for display settings. init must run with a
 * Context before getInstance, which otherwise throws IllegalStateException. Calling init again
 * rebuilds the instance and rebinds both static stores. Every write goes through persistString,
 * which chooses the typed put from the value's runtime class and commits synchronously. Getters
 * return fixed fallbacks for absent keys.
 */
package com.cynenix.mirhythm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {
	private static PreferenceUtil preInstance;

    public static void init(Context context) {
        preInstance = new PreferenceUtil(context);
    }

	public static PreferenceUtil getInstance() {
		if (preInstance == null) {
			throw new IllegalStateException("Uninitialized.");
		}

		return preInstance;
	}

	private final Context mContext;

	private PreferenceUtil(Context pContext) {
		mContext = pContext;
		// The store fields are static but set here, so each init rebinds them for every caller.
		mPersistSharedPreferences = mContext.getSharedPreferences("persist", Context.MODE_PRIVATE);
		mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * A null value removes a key, while "" and 0 store real values. Afterwards getLoginType
	 * returns "", getBoundMac returns "" and getLoginCodeExamType returns -1. Keys not listed,
	 * such as web address, sample rate and record id, survive. The whole default store is then
	 * wiped.
	 */
	public void clear() {
		getInstance().persist(ConstValue.PERSIST_LOGIN_ACCOUNT, null);
		getInstance().persist(ConstValue.PERSIST_LOGIN_TYPE, "");
		getInstance().persist(ConstValue.PERSIST_CUSTODY_TYPE, null);
		getInstance().persist(ConstValue.PERSIST_LOGIN_CODE_NAME, null);
		getInstance().persist(ConstValue.PERSIST_DEVICE, "");
		getInstance().persist(ConstValue.SAMPLING_TIMES, 0);
		mDefaultSharedPreferences.edit().clear().commit();
	}

	private static SharedPreferences mPersistSharedPreferences;
	private static SharedPreferences mDefaultSharedPreferences;

	/**
	 * Long, Float, Integer, Boolean and String each map to their own put, and null removes the
	 * key. Any other type, such as Double, writes nothing yet still commits. commit blocks until
	 * the write is done.
	 */
	private void persistString(SharedPreferences pP, String pKey, Object pValue) {
		SharedPreferences.Editor editor = null;
		try {
			editor = pP.edit();
			if (pValue == null) {
				editor.remove(pKey);
			}
			if (pValue instanceof Long) {
				editor.putLong(pKey, (Long) pValue);
			}
			if (pValue instanceof Float) {
				editor.putFloat(pKey, (Float) pValue);
			}
			if (pValue instanceof Integer) {
				editor.putInt(pKey, (Integer) pValue);
			}
			if (pValue instanceof Boolean) {
				editor.putBoolean(pKey, (Boolean) pValue);
			}
			if (pValue instanceof String) {
				editor.putString(pKey, (String) pValue);
			}

		} catch (Exception e) {
			// ignored; whatever was put so far is still committed
		} finally {
			if (editor != null) {
				editor.commit();
			}
		}
	}

	public void defaultPersist(String pKey, Object pValue) {
		persistString(mDefaultSharedPreferences, pKey, pValue);
	}

	public float getSpeed() {
		float value = mDefaultSharedPreferences.getFloat(ConstValue.SPEED_PERSIST_PREFERENCES, ConstValue.SAMPLE_SPEED);
		return value;
	}

	public float getGain() {
		// Gain falls back to 10 when never set.
		float value = mDefaultSharedPreferences.getFloat(ConstValue.GAIN_PERSIST_PREFERENCES, 10f);
		return value;
	}

	public String getDefaultString(String pKey, String pDefaultValue) {
		return mDefaultSharedPreferences.getString(pKey, pDefaultValue);
	}

    public boolean getBooleanValue(String key) {
	    // A missing key reads as true, so flags read this way default to on.
	    return mDefaultSharedPreferences.getBoolean(key, true);
    }

	public void persist(String pKey, Object pValue) {
		persistString(mPersistSharedPreferences, pKey, pValue);
	}

	public String getWebAddress() {
		return mPersistSharedPreferences.getString(ConstValue.PERSIST_WEB_ADDRESS, null);
	}

	public int getLoginCodeExamType() {
		// -1 means no custody type is stored.
		return mPersistSharedPreferences.getInt(ConstValue.PERSIST_CUSTODY_TYPE, -1);
	}

	public String getBoundMac() {
		return mPersistSharedPreferences.getString(ConstValue.PERSIST_DEVICE, null);
	}

	public String getLoginName() {
		return mPersistSharedPreferences.getString(ConstValue.PERSIST_LOGIN_ACCOUNT, null);
	}

	public String getLoginType() {
		return mPersistSharedPreferences.getString(ConstValue.PERSIST_LOGIN_TYPE, null);
	}

	public String getLoginCodeName() {
		return mPersistSharedPreferences.getString(ConstValue.PERSIST_LOGIN_CODE_NAME, null);
	}

	public int getSmoothnessStrength() {
		return mPersistSharedPreferences.getInt(ConstValue.PERSIST_SMOOTHNESS_STRENGTH, 2);
	}

	/**
	 * The caller chooses the key, so paired addresses can be kept under any name in the persist
	 * store.
	 */
	public String getPairedMAC(String key) {
		return mPersistSharedPreferences.getString(key, null);
	}

	public int getSampleRate() {
		return mPersistSharedPreferences.getInt(ConstValue.SAMPLE_RATE, ConstValue.SAMPLE_RATE_125);
	}

	public long getRecordId() {
		return mPersistSharedPreferences.getLong(ConstValue.ON_RECORD_ID, 0);
	}

	public int getSamplingTimes() {
		return mPersistSharedPreferences.getInt(ConstValue.SAMPLING_TIMES, 0);
	}

	public int getDeviceType() {
		return mPersistSharedPreferences.getInt(ConstValue.DEVICE_TYPE, 0);
	}
}
