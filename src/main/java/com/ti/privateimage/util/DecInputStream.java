package com.ti.privateimage.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads the original bytes back from a file written by EncOutputStream.
 */
public class DecInputStream extends CipherInputStream {

	/**
	 * Uses the same key and counter start as EncOutputStream, so the keystream lines up byte for
	 * byte with the one that wrote the file.
	 */
	public DecInputStream(File file) throws IOException {
		super(new FileInputStream(file), EncOutputStream.cipher(Cipher.DECRYPT_MODE));
	}
}
