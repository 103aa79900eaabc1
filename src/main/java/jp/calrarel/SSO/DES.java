/*
 * Encrypts text with DES in CBC mode, using the first 8 UTF-8 bytes of the key and of the IV, and
 * returns single-line Base64; a key or IV shorter than 8 bytes makes the spec constructors throw.
 */
package jp.calrarel.SSO;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {

	/**
	 * DES暗号（CBC、PKCS5Padding）、Base64文字列で返す
	 */
	public static String cipherEncrypt(String plain, String key, String iv) throws Exception {
		SecretKeySpec SKEY = new SecretKeySpec(key.getBytes("UTF-8"), 0, 8, "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SKEY, new IvParameterSpec(iv.getBytes("UTF-8"), 0, 8));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
