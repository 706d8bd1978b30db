/*
 * Performs key and cipher operations whose algorithm, transformation, provider and digest names
 * come from abstract getters that a subclass fills in. Stored private keys are encrypted under an
 * AES key derived from a password and salt, and decryptPrivateKey reverses that with the matching
 * IV. For messages, encryptForRecipients encrypts the data once with a fresh AES key and RSA-wraps
 * that key for each reader, and decryptSymmetricPayload unwraps the key and decrypts. Signing
 * hashes the data and then RSA-encrypts the hash with the private key; checking decrypts with the
 * public key and compares hashes. Most methods log failures and return null;
 * decryptStringWithPrivateKey and generateKeyPair catch only their checked exceptions.
 */
package com.sylerel.gamma.crypto;

import android.util.Base64;
import android.util.Log;

import com.sylerel.gamma.data.model.NamedValue;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherSuite {

	/**
	 * decryptPrivateKey passes an IV to this transformation, so it needs a mode that accepts one.
	 */
	protected abstract String getSymmetricCipherTransform();

	protected abstract String getPbeAlgorithm();

	protected abstract String getAsymmetricAlgorithm();

	protected abstract String getRsaTransformation();

	protected abstract String getAesKeyAlgorithm();

	protected abstract String getAesEcbTransformation();

	protected abstract String getSymmetricProvider();

	protected abstract String getAsymmetricProvider();

	protected abstract String getDigestAlgorithm();

	/**
	 * Parses Base64 text holding an X.509 public key encoding. Null text gives null, and so does
	 * text that fails to decode or parse, after it is logged.
	 */
	public final PublicKey decodePublicKey(String keyText) {
		PublicKey publicKey = null;
		try {
			if (keyText != null) {
				byte[] publicKeyBytes = Base64.decode(keyText, Base64.DEFAULT);
				X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
						publicKeyBytes);
				KeyFactory keyFactory = KeyFactory.getInstance(
						getAsymmetricAlgorithm(), getAsymmetricProvider());
				publicKey = keyFactory.generatePublic(x509KeySpec);
			}
		} catch (Exception exception) {
			Log.e("BaseKeySpec", "decodePublicKey error ",
					exception.fillInStackTrace());
		}
		return publicKey;
	}

	/**
	 * Derives 256 bits from the password and salt with 5000 PBE iterations, so the same inputs
	 * always give the same AES key; this is what lets decryptPrivateKey undo
	 * KeyManager.encryptPrivateKey. Returns null after logging on failure.
	 */
	protected final SecretKey deriveAesKey(byte[] _salt, char[] _password) {
		SecretKey secretKey = null;
		try {
			PBEKeySpec pbeKeySpec = new PBEKeySpec(_password, _salt, 5000, 256);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(getPbeAlgorithm());
			byte[] aesKeyBytes = keyFactory.generateSecret(pbeKeySpec)
					.getEncoded();
			secretKey = new SecretKeySpec(aesKeyBytes,
					getAesEcbTransformation());
		} catch (Exception exception) {
			Log.e("basekeyspec", exception.getMessage(),
					exception.fillInStackTrace());
		}
		return secretKey;

	}

	/**
	 * Derives the AES key, decrypts the Base64 ciphertext with the given IV, and parses the result
	 * as a PKCS#8 private key. Every failure, including a null keyText, is printed and reported as
	 * null, so a wrong password and a corrupt record look the same to the caller.
	 */
	public final PrivateKey decryptPrivateKey(String keyText,
			char[] _password, byte[] _salt, byte[] _iv) {
		PrivateKey privateKey = null;
		try {
			SecretKey secretKey = deriveAesKey(_salt, _password);
			IvParameterSpec ivSpec = new IvParameterSpec(_iv);
			Cipher cipher = Cipher.getInstance(getSymmetricCipherTransform(),
					getAsymmetricProvider());
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			byte[] keyBytes = cipher.doFinal(Base64.decode(keyText.getBytes(),
					Base64.DEFAULT));
			if (keyBytes != null) {
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
				KeyFactory keyFactory = KeyFactory.getInstance(
						getAsymmetricAlgorithm(), getAsymmetricProvider());
				privateKey = keyFactory.generatePrivate(keySpec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return privateKey;
	}

	/**
	 * Returns null after printing if the digest cannot be created or the input cannot be hashed.
	 */
	protected final byte[] hashSha256(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest
					.getInstance(getDigestAlgorithm());
			return digest.digest(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The signature is the hash RSA-encrypted with the private key, and no Signature object is
	 * used. KeyManager.verifySignature checks it with decryptWithPublicKey and hashSha256. Returns
	 * null when hashing or encryption fails, for example with a null privateKey.
	 */
	protected byte[] signWithPrivateKey(byte[] bytes, PrivateKey privateKey) {
		try {
			byte[] digest = hashSha256(bytes);
			if (digest != null) {
				Cipher cipher = Cipher.getInstance(getRsaTransformation(),
						getAsymmetricProvider());
				cipher.init(Cipher.ENCRYPT_MODE, privateKey);
				return cipher.doFinal(digest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Recovers what signWithPrivateKey encrypted. An undecodable key makes init fail, which gives
	 * null.
	 */
	protected byte[] decryptWithPublicKey(String keyText, byte[] bytes) {
		try {
			PublicKey publicKey = decodePublicKey(keyText);
			Cipher cipher = Cipher.getInstance(getRsaTransformation(),
					getAsymmetricProvider());
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the RSA-decrypted bytes as UTF-8. Only the listed checked exceptions give null;
	 * malformed Base64 raises IllegalArgumentException to the caller.
	 */
	protected String decryptStringWithPrivateKey(String encryptedChatString,
			PrivateKey privateKey) {
		try {
			Cipher cipher = Cipher.getInstance(getRsaTransformation(),
					getAsymmetricProvider());
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decryptedKey = Base64
					.decode(encryptedChatString, Base64.DEFAULT);
			byte[] clearKey = cipher.doFinal(decryptedKey);
			String clearChatKey = new String(clearKey, "UTF-8");
			return clearChatKey;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a 2048-bit pair seeded by a fresh SecureRandom; returns null if the algorithm or
	 * provider is missing.
	 */
	public final KeyPair generateKeyPair() {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
					getAsymmetricAlgorithm(), getAsymmetricProvider());
			SecureRandom random = new SecureRandom();
			keyPairGenerator.initialize(2048, random);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			return keyPair;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unwraps the AES key bytes with the RSA private key, then decrypts the data with them. Any
	 * failure gives null, and KeyManager.decryptMessage relies on that null to try its next stored
	 * key.
	 */
	public byte[] decryptSymmetricPayload(byte[] wrappedKey,byte[] data,PrivateKey key){
    	try{
	    	Cipher asymmetricCipher = Cipher.getInstance(getRsaTransformation(),
	    			getAsymmetricProvider());
	        asymmetricCipher.init(Cipher.DECRYPT_MODE, key);
	        byte[] clearKeyBytes = asymmetricCipher.doFinal(wrappedKey);
	        SecretKeySpec secretKey = new SecretKeySpec(clearKeyBytes, getAesEcbTransformation());
	        Cipher cipher = Cipher.getInstance(getAesEcbTransformation(),
	        		getSymmetricProvider());
	        cipher.init(Cipher.DECRYPT_MODE,secretKey);
	        return cipher.doFinal(data);
    	}catch(Exception exception){
    		exception.printStackTrace();
    	}
    	return null;
    }
	
	/**
	 * Encrypts data once under a fresh AES key of the generator's default size into
	 * bundle.encryptedPayload. It then RSA-wraps the raw key bytes for each otherKeys entry, and
	 * for recipientKey into bundle.wrappedKey. Each NamedValue carries a Base64 public key in name
	 * and a version in value.
	 */
	protected KeyManager.KeyBundle encryptForRecipients(PublicKey recipientKey, KeyManager.KeyBundle bundle,byte[] data, Map<String, NamedValue> otherKeys ){
		try{
	        final KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(getAesKeyAlgorithm(), 
	        		getSymmetricProvider());
	        SecretKey secretKey = aesKeyGenerator.generateKey();
	        // encrypt the data with the new secret key
	        final Cipher aesCipher = Cipher.getInstance(getAesEcbTransformation(),
	        		getSymmetricProvider());
	        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
	        bundle.encryptedPayload = aesCipher.doFinal(data);
			
	        byte[] secretKeyBytes = secretKey.getEncoded();
	        for (String k : otherKeys.keySet()) {
	            NamedValue e = otherKeys.get(k);
	            // A recipient whose key fails is logged and left out while the loop goes on; with
	            // two entries and one bad key, one entry remains.
	            try {
	                PublicKey rPublicKey = decodePublicKey(e.name);
	                Cipher rsaWrappingCipher = Cipher
	                        .getInstance(getRsaTransformation(), getAsymmetricProvider());
	                rsaWrappingCipher.init(Cipher.ENCRYPT_MODE, rPublicKey);
	                bundle.addEntry(k, rsaWrappingCipher.doFinal(secretKeyBytes),
	                        e.value);
	            } catch (Exception exception) {
	                exception.printStackTrace();
	            }
	        }
	        Cipher rsaWrappingCipher = Cipher.getInstance(
	                getRsaTransformation(), getAsymmetricProvider());
	        rsaWrappingCipher.init(Cipher.ENCRYPT_MODE, recipientKey);
	        bundle.wrappedKey = rsaWrappingCipher.doFinal(secretKeyBytes);
		}catch(Exception exception){
			
			Log.e("BAseKeySpec", "encrypt error ", exception.fillInStackTrace());
		}
        // Returns null unless the payload, the wrapping for recipientKey and at least one entry
        // all exist. An empty otherKeys map or a failing recipientKey therefore gives null even
        // after the payload was encrypted.
        if (bundle.wrappedKey != null && bundle.entryCount() != 0 && bundle.encryptedPayload != null) {
            return bundle;
        }
        return null;
        
	}

}
