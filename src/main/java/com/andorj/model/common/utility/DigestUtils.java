package com.andorj.model.common.utility;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public final class DigestUtils {

	private DigestUtils() {
	}

	/**
	 * Decrypts a value written as ENC(...) with the key in the system property
	 * jasypt.encryptor.password; any other value comes back as it is.
	 */
	public static String decryptIfIsEncrypted(String value) {
		if (!PropertyValueEncryptionUtils.isEncryptedValue(value)) {
			return value;
		}
		// A new encryptor is built on each call, so the system property is read every time. It
		// must be set before any ENC(...) value is decrypted.
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(System.getProperty("jasypt.encryptor.password"));
		return PropertyValueEncryptionUtils.decrypt(value, encryptor);
	}
}
