/*
 * Parses JSON text into an object of the given class with Gson.
 */
package com.dalrador.phoneassistance.util;

import com.google.gson.Gson;

public class GsonUtils {

	public static <T> T jsonToBean(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}
}
