package com.ti.privateimage.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes a file in its stored form. The stream cipher keeps the length, so a stored file is as
 * long as the original.
 */
public class EncOutputStream extends CipherOutputStream {

	/**
	 * AES takes a 16, 24 or 32 byte key. Changing this text changes the keystream, and files
	 * already stored would no longer read back.
	 */
	private static final byte[] KEY = "PrivateGallery#1".getBytes();

	public EncOutputStream(File file) throws IOException {
		super(new FileOutputStream(file), cipher(Cipher.ENCRYPT_MODE));
	}

	/**
	 * Both streams must build their cipher here. CTR decryption only works with the key and
	 * counter block that encryption used.
	 */
	static Cipher cipher(int mode) throws IOException {
		try {
			// NoPadding keeps a stored file exactly as long as the original; the grid tests check
			// that length.
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
			return cipher;
		} catch (GeneralSecurityException e) {
			// Wrapped so callers only handle the IOException a stream constructor already
			// declares.
			throw new IOException(e);
		}
	}
}
