package ins.framework.lang;

import java.util.Base64;

/**
 * 编码工具
 */
public class Encodes {

	private Encodes() {
	}

	/**
	 * Base64编码
	 * 
	 * @param input
	 *            字节数组
	 * @return Base64字符串
	 */
	public static String encodeBase64(byte[] input) {
		// Standard alphabet with padding and no line breaks; null input throws.
		return Base64.getEncoder().encodeToString(input);
	}

	/**
	 * Base64解码
	 * 
	 * @param input
	 *            Base64字符串
	 * @return 字节数组
	 */
	public static byte[] decodeBase64(String input) {
		// Characters outside the standard alphabet, line breaks included, raise
		// IllegalArgumentException.
		return Base64.getDecoder().decode(input);
	}
}
