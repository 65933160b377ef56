// Stand-in of the kd.bos platform API: AES encryption with a key from the setting bcm.aes.key.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

	private EncrypterFactory() {
	}

	/**
	 * AES/ECB/PKCS5Padding; the 128-bit key is the first 16 bytes of the SHA-256 of the system property
	 * bcm.aes.key (default "bcm-default-key"); the result is Base64 text.
	 */
	public static Encrypter getAesEncrypter() {
		return text -> {
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256")
						.digest(System.getProperty("bcm.aes.key", "bcm-default-key").getBytes(StandardCharsets.UTF_8));
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("AES encryption failed", e);
			}
		};
	}
}
