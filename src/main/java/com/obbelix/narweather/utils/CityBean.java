/*
 * Loads a list of province, city and district entries from the city.json asset on a background
 * thread and keeps it in one process-wide instance. getInstance creates that instance, and its
 * constructor starts initCityData. The worker reads the asset through getStringFromAssets, parses
 * it in analyCityDatas, and leaves a status code in the volatile mReady. getAllCity reads that
 * status to decide what callers get, so readers must handle a null result while loading is still
 * in progress.
 */
package com.obbelix.narweather.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CityBean {
	public static final int DATA_SUCCESS = 200;
	public static final int DATA_NO_READY = 1;
	public static final int DATA_ANALY_EXCEPTION = 2;
	public static final int DATA_READER_EXCEPTION = 3;
	public static final int DATA_ING = 4;
	private static CityBean mInstance;

	private List<CBean> mCityList;
	/**
	 * Starts as DATA_NO_READY, so the constructor's check always passes on first creation and a
	 * load begins.
	 */
	private volatile int mReady = DATA_NO_READY;

	public static class CBean {
		public String province = "";
		public String city = "";
		public String district = "";
	}

	private CityBean(Context context) {
		mCityList = new ArrayList<CBean>();
		if (mReady != DATA_ING)
			initCityData(context);
	}

	/**
	 * Synchronized so two threads cannot each build an instance. Only the Context passed on the
	 * first call is used for loading; contexts passed later are ignored.
	 */
	public static synchronized CityBean getInstance(Context context) {
		if (mInstance == null)
			mInstance = new CityBean(context);
		return mInstance;
	}

	/**
	 * Parses the asset on a new thread, marked DATA_ING from the call on. If the list already
	 * holds entries, it only marks success and does not parse again.
	 */
	public void initCityData(final Context context) {
		mReady = DATA_ING;
		new Thread(){
			@Override
			public void run() {
				if (mCityList.size() > 0) {
					mReady = DATA_SUCCESS;
				} else {
					analyCityDatas(context);
				}
			}
		}.start();
	}

	public List<CBean> getAllCity() {
		// Returns null during DATA_ING, the shared list itself on DATA_SUCCESS, and a fresh empty
		// list for DATA_NO_READY or either exception state.
		return mReady == DATA_ING ? null : (mReady == DATA_SUCCESS ? mCityList
				: new ArrayList<CBean>());
	}

	private void analyCityDatas(Context context) {
		String jsonData = getStringFromAssets(context);
		if (TextUtils.isEmpty(jsonData)) {
			mReady = DATA_READER_EXCEPTION;
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonData);
			// A missing "result" array, or a missing key inside any item, throws, ends the loop
			// and sets DATA_ANALY_EXCEPTION. Entries added before the failing item stay in
			// mCityList.
			JSONArray mArr = json.getJSONArray("result");
			int num = mArr.length();
			for (int i = 0; i < num; i++) {
				JSONObject bean = mArr.getJSONObject(i);
				CBean cb = new CBean();
				cb.province = bean.getString("province");
				cb.city = bean.getString("city");
				cb.district = bean.getString("district");
				mCityList.add(cb);
			}
			// One fixed entry follows the parsed ones, so an array of 5 items leaves 6 entries in
			// the list.
			CBean cb = new CBean();
			cb.province = "1";
			cb.city = "2";
			cb.district = "3";
			mCityList.add(cb);
			mReady = DATA_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			mReady = DATA_ANALY_EXCEPTION;
		}
	}

	private String getStringFromAssets(Context context) {
		// Lines are joined with no separator. A missing file or read error returns null, which
		// becomes DATA_READER_EXCEPTION. The asset is closed either way.
		try (InputStream is = context.getAssets().open("city.json")) {
			StringBuffer sb = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void debug() {
		MUtils.logD(getClass(), "State: " + mReady);
		// Entries are logged only after a successful parse; other states log just the code.
		if (mReady == DATA_SUCCESS) {
			for (CBean cByean : mCityList) {
				MUtils.logD(getClass(), "Province: " + cByean.province
						+ "\tCity: " + cByean.city + "\tDistrice: "
						+ cByean.district);
			}
		}
	}
}
