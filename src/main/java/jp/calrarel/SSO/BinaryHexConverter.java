/*
 * Converts byte arrays to lowercase hex, two characters per byte, and parses such text back into
 * bytes pair by pair.
 */
package jp.calrarel.SSO;

/**
 * <ul>
 * <li>バイナリ⇔HEXString変換ユーティリティ</li>
 * </ul>
 */
public class BinaryHexConverter {

	/**
	 * バイナリを16進数文字列に変換します。
	 * @param bytes
	 * @return 16進数文字列
	 */
	public static String bytesToHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        // byteテータ配列をchar型の１６進数文字列に変換
        for (int i = 0; i < bytes.length; i++) {
            // Pads small values so every byte takes two characters: 0x0a becomes "0a".
            if ((bytes[i] & 0xFF) < 16) {
                sb.append("0");
            }
            // Masking with 0xFF makes negative bytes positive: -1 becomes 255 and prints as "ff".
            sb.append(Integer.toHexString(bytes[i] & 0xFF));
        }
        return sb.toString();
	}
	/**
	 * HexStringからbytesへ変換
	 */
	public static byte[] HexStringToBytes(String hexString){
        // Integer division drops an odd last character: "abc" gives one byte.
        byte[] bytes = new byte[hexString.length() / 2];
 
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and cast to a byte: "ff" gives 255, which becomes -1;
            // non-hex text throws NumberFormatException.
            bytes[i] = (byte) Integer
                    .parseInt(hexString.substring(2 * i, 2 * (i + 1)), 16);
        }
        return bytes;
	}
}
