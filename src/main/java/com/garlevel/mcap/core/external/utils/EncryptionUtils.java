package com.garlevel.mcap.core.external.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES encryption of entity fields and streams. The same plain value under the same key always
 * gives the same cipher text, so entities can be looked up by their encrypted natural keys. Cipher
 * text is Base64, so callers may turn it into a String and back. The key-less methods use the data
 * encryption key of the organization bound to the thread.
 */
public class EncryptionUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String encrypt(String plainText) throws Exception {
		return new String(encrypt(GenericUtils.getEncryptionKey(), plainText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
	}

	public static String decrypt(String encryptedText) throws Exception {
		return new String(decrypt(GenericUtils.getEncryptionKey(), encryptedText.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
	}

	public static byte[] encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		return Base64.encodeBase64(cipher.doFinal(data));
	}

	public static byte[] decrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
		return cipher.doFinal(Base64.decodeBase64(data));
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		if (key == null || key.trim().isEmpty()) {
			throw new Exception("no encryption key found");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.trim().getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
