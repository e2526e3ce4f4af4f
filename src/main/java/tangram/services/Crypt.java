/*
 * Turns config passwords into Base64 text and back with AES in ECB mode with PKCS5 padding, using
 * a fixed 16-byte ASCII key. A new Cipher is built for each call. decrypt trims its input before
 * Base64 decoding and throws on bad Base64, padding or key.
 */
package tangram.services;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Šifrovanie hesiel v konfiguračnom súbore */
public final class Crypt {

	private static final byte[] KEY = "TngServices#2501".getBytes(StandardCharsets.US_ASCII);

	public String encrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(data);
	}

	public String decrypt(String text) throws Exception {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim()));
		return new String(data, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}
}
