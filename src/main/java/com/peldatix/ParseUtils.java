/*
 * Reads values out of org.json arrays and objects without letting an exception reach the caller:
 * each getter catches it, prints the stack trace and returns a fallback. Strings fall back to "",
 * ints to 0, arrays to an empty array and JSONObjects to null. One shared instance is created
 * lazily through a holder class.
 */
package com.peldatix;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

	/**
	 * A null array, an index at or past the end, or a JSON null element all leave the result as
	 * "".
	 */
	public String safeJSONArray2String(JSONArray jsonArray, int index) {
		String value = "";
		if (jsonArray != null) {
			try {
				if (index < jsonArray.length() && (!jsonArray.isNull(index))) {
					value = jsonArray.getString(index);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public JSONObject safeJSONArray2JSONObject(JSONArray args, int index) {
		JSONObject jsonObject = null;
		if (args != null) {
			try {
				if (index < args.length() && (!args.isNull(index))) {
					jsonObject = args.getJSONObject(index);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

	public JSONObject safeJSONArray2JSONObject(JSONArray args) {
		try {
			return safeJSONArray2JSONObject(args, 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public String safeJSONObject2String(JSONObject jsonObject, String key) {
		String value = "";
		if (jsonObject == null)
			return value;
		if (TextUtils.isEmpty(key))
			return value;
		try {
			if (!jsonObject.isNull(key)) {
				value = jsonObject.getString(key);
			}
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}

	public String safeString2JSONObject(String json, String key) {
		String value = "";
		if (TextUtils.isEmpty(key))
			return value;
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull(key)) {
				value = jsonObject.optString(key);
			}
			return value;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A missing key, a null json object or a value that cannot be read as an int all end in the
	 * catch and return 0, so 0 cannot be told apart from a real zero.
	 */
	public int safeJSONObject2Int(JSONObject json,String key){
		try {
			return json.getInt(key);
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * If any single element fails, the partly filled array is discarded and an empty one is
	 * returned, so the result is never null.
	 */
	public String[] safeJSONObject2ArrString(JSONObject json,String key){
		String[] array = null;
		try {
			JSONArray jsonArray = json.getJSONArray(key);
			int length = jsonArray.length();
			array = new String[length];
			for (int i = 0; i < length; i++){
				array[i] = jsonArray.getString(i);
			}
		}catch(Exception e){
			e.printStackTrace();
			array = new String[]{};
		}

		return array;
	}

	public int[] safeJSONObject2ArrInt(JSONObject json,String key){
		int[] array = null;
		try {
			JSONArray jsonArray = json.getJSONArray(key);
			int length = jsonArray.length();
			array = new int[length];
			for (int i = 0; i < length; i++){
				array[i] = jsonArray.getInt(i);
			}
		}catch(Exception e){
			e.printStackTrace();
			array = new int[]{};
		}

		return array;
	}

	/**
	 * The holder class loads only on the first getInstance call, and class initialisation creates
	 * INSTANCE exactly once.
	 */
	private static class ParseUtilsrHolder{
		private static final ParseUtils INSTANCE = new ParseUtils();
	}

	public static ParseUtils getInstance(){
		return ParseUtilsrHolder.INSTANCE;
	}

}
