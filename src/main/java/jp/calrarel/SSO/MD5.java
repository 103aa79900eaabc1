/*
 * Returns the MD5 digest of a non-empty string as 32 lowercase hex characters from
 * BinaryHexConverter; null or empty input throws IllegalArgumentException.
 */
package jp.calrarel.SSO;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <ul>
 * <li>MD5暗号化を行うユーティリティクラス</li>
 * </ul>
 */
public class MD5 {

	/**
	 * 文字列をMD5暗号化し、１６進数文字列に変換し返します。
	 *
	 * @param string
	 * @return 16進数文字列
	 */
	public static String digestMd5(String string) throws NoSuchAlgorithmException {
	// 引数が非Nullvalidate
		if ((null == string) || (0 == string.length())){
			throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdNull\ufffdA\ufffd\u0702\ufffd\ufffd\u034b\ufffd\u0142\ufffd\ufffdB");
		}
	// char to byte
		byte[] bytes = string.getBytes();
	// MD5暗号化
		MessageDigest md5Digiter = MessageDigest.getInstance("MD5");
		// getBytes above uses the platform default charset, so the digest of non-ASCII text
		// depends on that charset.
		md5Digiter.update(bytes);
		// MD5 yields 16 bytes, which become 32 hex characters.
		byte[] digest = md5Digiter.digest();

		return BinaryHexConverter.bytesToHexString(digest);
	}
}
