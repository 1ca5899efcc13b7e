/*
 * Encrypts a string with a Cipher whose transformation and key bytes are rebuilt from cipherData
 * by decodeString, then returns the ciphertext as URL-encoded Base64 text.
 */
package com.velritix.inapppayment;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class PaymentCrypto 
{
	private static final byte[] cipherData = { 65, -9, -81, 7, 15, 13, -87, 70, -1, 21, -17, -63, 87, 0, -12, 1, -66, 67, 20, -81, 84, -15, 15, -8, 13, 0, -75, 85, -12, 2, 1, 6, 16, -9, -5, -14, 33, 4, -2, -5, 8, -17, 16, -16, 2, 2, -27, 32, 24, -16, 15, 3, 3, 7, -2 };
	private static int seed = 127;

	/**
	 * The decoded algorithm name serves as both the Cipher transformation and the key algorithm,
	 * and the key bytes come from getBytes in the default charset.
	 */
	static String encrypt(String value) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException,
	IllegalBlockSizeException, BadPaddingException 
	{

		Cipher cipher = Cipher.getInstance(decodeString(-cipherData[1], cipherData[32], cipherData[13]).intern());
		SecureRandom random = SecureRandom.getInstance(decodeString(cipherData[3], cipherData[3], -cipherData[34]).intern());
		random.setSeed((decodeString((seed & 164), cipherData[13], cipherData[13] | 25)).intern().getBytes());
		int keyOffset = cipherData[13];
		int keyBase = cipherData[40];
		int keyLength = cipherData[5];
		byte[] bytes = decodeString(keyOffset, keyBase, keyLength).intern().getBytes();

		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, decodeString(-cipherData[1], cipherData[32], cipherData[13]).intern()));
		byte[] encrypted = cipher.doFinal(value.getBytes());

		// Base64.DEFAULT adds line breaks and a trailing newline, which URLEncoder escapes along
		// with '+', '/' and '='.
		return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.DEFAULT));
	}

	// Rebuilds a string from the encoded table by running differences.
	private static String decodeString(int offset, int base, int extraLength) 
	{
		byte[] buf = new byte[(extraLength + 3)];
		int index = -1;
		int value = 97 - (2 * base);
		int position = 39 - offset;
		while (true) 
		{
			index += 1;
			buf[index] = (byte) value;
			position  += 1;
			if (index == (extraLength + 2)) 
			{
				return new String(buf, 0);
			}
			else 
			{
				value = value + cipherData[position] - 2;
			}
		}
	}

}
