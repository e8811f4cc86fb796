/*
 * Encrypts command text with DES under a fixed key and returns Base64 text, so an encrypted
 * command can travel as an SMS body.
 */
package com.dalrador.phoneassistance.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

// 手机之间短信指令的加密
public class DES {
	private static final String KEY = "dalrador";
	private static DES mDes;

	/**
	 * Synchronized so that two threads can't each create an instance.
	 */
	public static synchronized DES getDes() {
		if (mDes == null) {
			mDes = new DES();
		}
		return mDes;
	}

	public String encryptDES(String text) throws Exception {
		DESKeySpec keySpec = new DESKeySpec(KEY.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		// NO_WRAP keeps the Base64 on a single line with no newline, which suits an SMS body.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
