/*
 * Runs AES over byte arrays and over whole properties files. writeProperties stores the properties
 * to bytes, encrypts them and writes the file; readProperties reads all the bytes back, decrypts
 * them and loads them. Every call goes through run, which builds the key and cipher anew, so there
 * is no shared state and no required order between calls.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's local files (purchase counts, licence) with AES, so that they cannot be read
 * or edited as plain text.
 */
public class CipherUtil {

	/**
	 * Wraps any crypto failure, so callers catch one checked type.
	 */
	public static class CipherException extends Exception {
		public CipherException(Throwable cause) {
			super(cause);
		}
	}

	public static byte[] encrypt(byte[] data) throws CipherException {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] decrypt(byte[] data) throws CipherException {
		return run(Cipher.DECRYPT_MODE, data);
	}

	/** Reads an encrypted properties file; FileNotFoundException when there is none. */
	public static Properties readProperties(File file) throws IOException, CipherException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			// Damaged file bytes fail here with CipherException, before load sees them.
			p.load(new ByteArrayInputStream(decrypt(FileUtils.readAllBytes(in))));
		}
		return p;
	}

	public static void writeProperties(File file, Properties p) throws IOException, CipherException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.store(bytes, null);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(encrypt(bytes.toByteArray()));
		}
	}

	private static byte[] run(int mode, byte[] data) throws CipherException {
		try {
			// The first 16 digest bytes give an AES-128 key; the same fixed input on every call is
			// what lets decrypt undo encrypt.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("com.ralsaria.bwma".getBytes("UTF-8")), 16);
			// PKCS5 padding adds 1 to 16 bytes: 20 bytes of input encrypt to 32, and exactly 16
			// bytes also encrypt to 32.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			throw new CipherException(e);
		}
	}
}
