package com.meldavo.smartpos.sdk.net.security;

import com.meldavo.smartpos.sdk.service.ApmpService;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Digests, the RSA that carries the work key to the platform, and each service's session and
 * work key.
 */
public class SecureEngine {

	private static SecureEngine engine;

	private final Map<ApmpService, SecureInfo> secureInfos = new HashMap<ApmpService, SecureInfo>();

	public static synchronized SecureEngine engineInstance() {
		if (engine == null) {
			engine = new SecureEngine();
		}
		return engine;
	}

	public synchronized SecureInfo getSecureInfo(ApmpService apmpService) {
		SecureInfo secureInfo = secureInfos.get(apmpService);
		if (secureInfo == null) {
			secureInfo = new SecureInfo();
			secureInfos.put(apmpService, secureInfo);
		}
		return secureInfo;
	}

	/**
	 * The MD5 of the text's UTF-8 bytes, as upper-case hex.
	 */
	public String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * RSA (PKCS#1 v1.5) with the decimal modulus and the public exponent 65537, as hex of the
	 * modulus' length.
	 */
	public String rsaEncrypt(byte[] data, String modulus) throws GeneralSecurityException {
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus), BigInteger.valueOf(65537));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
		byte[] encrypted = cipher.doFinal(data);
		return String.format("%0" + encrypted.length * 2 + "x", new BigInteger(1, encrypted));
	}

	public static class SecureInfo {

		private String session = "";
		private String workKey;
		private String workKeyId;

		public synchronized String getSession() {
			return session;
		}

		public synchronized void setSession(String session) {
			this.session = session;
		}

		public synchronized String getWorkKey() {
			return workKey;
		}

		public synchronized String getWorkKeyId() {
			return workKeyId;
		}

		/**
		 * Makes a new random work key (16 bytes as hex) and the id it is known by.
		 */
		public synchronized void newWorkKey() {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			workKey = String.format("%032x", new BigInteger(1, key));
			workKeyId = UUID.randomUUID().toString();
		}
	}
}
