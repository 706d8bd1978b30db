/*
 * Supplies suite version 1: AES/CBC with PBKDF2-derived keys for stored private keys, AES/ECB for
 * message payloads, PKCS#1 RSA for wrapping and signing, SHA-256 digests, and one provider name
 * for all operations. KeyManager.createCipherSuite returns it for version 1 and for any version
 * other than 2.
 */
package com.sylerel.gamma.crypto;

public final class DefaultCipherSuite extends CipherSuite {
	
	private final int pbkdf2Iterations = 5000;
	private final int keyBits = 256;
	private final int saltLength = 32;
	private final String symmetricTransform = "AES/CBC/PKCS5Padding";
	private final String pbeAlgorithm = "PBKDF2WithHmacSHA1";
	private final String asymmetricAlgorithm = "RSA";
	private final String rsaTransform = "RSA/ECB/PKCS1Padding";
	private final String aesAlgorithm = "AES";
	private final String aesEcbTransform = "AES/ECB/PKCS5Padding";
	/**
	 * Both provider getters return this value, so symmetric and asymmetric ciphers come from the
	 * same provider.
	 */
	private final String provider = "BC";
	private final String digestAlgorithm = "SHA-256";
	private int version = 1;
	
	@Override
	protected final String getSymmetricCipherTransform() {
		return symmetricTransform;
	}

	@Override
	protected final String getPbeAlgorithm() {
		return pbeAlgorithm;
	}

	@Override
	protected final String getAsymmetricAlgorithm() {
		return asymmetricAlgorithm;
	}

	@Override
	protected final String getRsaTransformation() {
		return rsaTransform;
	}

	@Override
	protected final String getAesKeyAlgorithm() {
		return aesAlgorithm;
	}

	@Override
	protected final String getAesEcbTransformation() {
		return aesEcbTransform;
	}

	@Override
	protected final String getSymmetricProvider() {
		return provider;
	}

	@Override
	protected final String getAsymmetricProvider() {
		return provider;
	}

	@Override
	protected final String getDigestAlgorithm() {
		return digestAlgorithm;
	}

}
