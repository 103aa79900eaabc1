/*
 * Wraps javax.crypto AES with a key supplied by the caller. encrypt and decrypt leave mode and
 * padding to the provider's default for "AES", while encryptIV and decryptIV use CBC with PKCS5
 * padding and an IV built from the shared iv field. Data encrypted by one method only decrypts
 * with the matching method of the same pair and the same key.
 */
package jp.calrarel.SSO;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * Read as UTF-8 bytes for the CBC IV, so it must encode to exactly 16 bytes; every call uses
	 * the same IV, so the same key and plaintext always give the same ciphertext.
	 */
	private static String iv = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";

	/**
	 * AES暗号
	 */
	public static byte[] encrypt(byte[] KEY,byte[] raw) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		// The key must be 16, 24 or 32 bytes long; any other length fails at init with
		// InvalidKeyException.
		SecretKeySpec SKEY = new SecretKeySpec(KEY, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, SKEY);
		return cipher.doFinal(raw);
	}

	/**
	 * AES復号
	 */
	public static byte[] decrypt(byte[] KEY, byte[] encrypted) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		SecretKeySpec SKEY = new SecretKeySpec(KEY, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, SKEY);
		return cipher.doFinal(encrypted);
	}

	/**
	 * AES暗号(iv付き)
	 */
	public static byte[] encryptIV(byte[] KEY,byte[] raw) throws UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{

		byte[] iv_b = iv.getBytes("UTF-8");
		IvParameterSpec ivSpec = new IvParameterSpec(iv_b);
		SecretKeySpec SKEY = new SecretKeySpec(KEY, "AES");
		// PKCS5 padding rounds the output up to the next multiple of 16 bytes, for example 20
		// bytes of input give 32 bytes of ciphertext, and 16 bytes give 32.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SKEY, ivSpec);
		return cipher.doFinal(raw);
	}

	/**
	 * AES復号(iv付き)
	 */
	public static byte[] decryptIV(byte[] KEY, byte[] encrypted) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		byte[] iv_b = iv.getBytes("UTF-8");
		IvParameterSpec ivSpec = new IvParameterSpec(iv_b);
		SecretKeySpec SKEY = new SecretKeySpec(KEY, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SKEY, ivSpec);
		// A wrong key or altered data usually fails here with BadPaddingException rather than
		// returning garbage.
		return cipher.doFinal(encrypted);
	}
}
