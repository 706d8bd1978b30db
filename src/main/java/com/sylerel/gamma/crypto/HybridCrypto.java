/*
 * Implements the CipherSuite hooks, using AES-CBC for payloads and RSA for keys and signatures,
 * all through the provider named "BC". encryptForRecipients encrypts a payload once under a fresh
 * AES key, stores it as a 16-byte IV followed by ciphertext, and wraps that key with RSA-OAEP for
 * each recipient and for the sender. decryptSymmetricPayload reverses this for one wrapped key.
 * signWithPrivateKey encrypts a SHA-256 digest with PKCS#1 padding, and decryptWithPublicKey
 * recovers such a digest. Failures are printed and returned as null rather than thrown.
 */
package com.sylerel.gamma.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sylerel.gamma.data.model.NamedValue;

public final class HybridCrypto extends CipherSuite {

    private final int iterations = 5000;
    private final String digestAlgorithm = "SHA-256";
    private final String aesAlgorithm = "AES";
    private final int keySizeBits = 256;
    private final int keySizeBytes = 32;
    private final String provider = "BC";
    private final String rsaAlgorithm = "RSA";
    private final String aesTransformation = "AES/CBC/PKCS5Padding";
    private final String pbkdfAlgorithm = "PBKDF2WithHmacSHA1";
    private final int decryptMode = Cipher.DECRYPT_MODE;
    private final String cipherProvider = "BC";
    private final String rsaOaepTransformation = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private final String aesCbcTransformation = "AES/CBC/PKCS5Padding";
    /**
     * Both the IV prefix written in encryptForRecipients and the split in decryptSymmetricPayload
     * use this length, which equals the AES block size.
     */
    private final int ivLength = 16;
    private final String rsaPkcs1Transformation = "RSA/ECB/PKCS1Padding";

    @Override
    protected final KeyManager.KeyBundle encryptForRecipients(PublicKey publicKey, KeyManager.KeyBundle keyBundle, byte[] payload, Map<String, NamedValue> recipients) {

        // Fills and returns the caller's keyBundle. Checked exceptions here only print a stack
        // trace, and the check after the try block turns any missing part into a null result.
        try {
            // generate random IV
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[ivLength];
            random.nextBytes(iv);

            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKey symmetricKey = KeyGenerator.getInstance(aesAlgorithm, cipherProvider).generateKey();
            Cipher cipher = Cipher.getInstance(aesCbcTransformation, cipherProvider);
            cipher.init(Cipher.ENCRYPT_MODE, symmetricKey, ivspec);

            byte[] encryptedPayload = cipher.doFinal(payload);
            byte[] symmetricKeyBytes = symmetricKey.getEncoded();

            // The layout is the IV first, then the ciphertext. Example: a 20-byte payload pads to
            // 32 bytes of ciphertext, giving 48 bytes with the IV in bytes 0 to 15.
            byte[] ivAndPayload = new byte[encryptedPayload.length + ivLength];
            for (int i = 0; i < ivAndPayload.length; i++) {
                if (i < ivLength){
                    ivAndPayload[i] = iv[i];
                }else{
                    ivAndPayload[i] = encryptedPayload[i - ivLength];
                }
            }

            keyBundle.encryptedPayload = ivAndPayload;

            // wrap the symmetric key with each recipients' public keys
            for (String address : recipients.keySet()){
                NamedValue namedValue = recipients.get(address);
                try {
                    PublicKey decodedPublicKey = decodePublicKey(namedValue.name);
                    Cipher keyCipher = Cipher.getInstance(rsaOaepTransformation, cipherProvider);
                    keyCipher.init(Cipher.ENCRYPT_MODE, decodedPublicKey);
                    byte[] encodedSymmetricKey = keyCipher.doFinal(symmetricKeyBytes);
                    keyBundle.addEntry(address, encodedSymmetricKey, namedValue.value);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // wrap the key with your own public key
            Cipher keyCipher = Cipher.getInstance(rsaOaepTransformation, cipherProvider);
            keyCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] wrappedKey = keyCipher.doFinal(symmetricKeyBytes);
            keyBundle.wrappedKey = wrappedKey;
            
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
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        // The result is null when no recipient could be wrapped, even if the sender's own wrap
        // succeeded.
        if (keyBundle.wrappedKey == null || keyBundle.entryCount() == 0 || keyBundle.encryptedPayload == null) {
            Log.e("Gamma Encryption","encryption error");
            return null;
        }

        return keyBundle;
    }

    @Override
    protected final String getSymmetricCipherTransform() {
        return aesCbcTransformation;
    }

    @Override
    protected final String decryptStringWithPrivateKey(String encrypted, PrivateKey thisSecretKey) {
        try {
            // The input is Base64 text, the decrypted bytes are read as UTF-8, and any failure
            // yields null.
            Cipher cipher = Cipher.getInstance(rsaPkcs1Transformation, cipherProvider);
            cipher.init(decryptMode, thisSecretKey);
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(decryptedBytes, "UTF-8");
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

    @Override
    protected final byte[] decryptWithPublicKey(String encodedPublicKey, byte[] payloadBytes) {
        try {
            PublicKey decodedPublicKey = decodePublicKey(encodedPublicKey);

            // Decrypting with a public key under PKCS#1 padding undoes signWithPrivateKey and
            // yields the SHA-256 digest that was signed.
            Cipher cipher = Cipher.getInstance(rsaPkcs1Transformation, cipherProvider);
            cipher.init(decryptMode, decodedPublicKey);
            byte[] decryptedBytes = cipher.doFinal(payloadBytes);

            return decryptedBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final byte[] signWithPrivateKey(byte[] bytesToSign, PrivateKey thisSecretKey) {

        try {
            // hashSha256 comes from CipherSuite. A null digest skips signing, and the method
            // returns null.
            byte[] digestBytes = hashSha256(bytesToSign);
            if(digestBytes != null) {

                Cipher cipher = Cipher.getInstance(rsaPkcs1Transformation, cipherProvider);
                cipher.init(Cipher.ENCRYPT_MODE, thisSecretKey);
                byte[] signature = cipher.doFinal(digestBytes);
                return signature;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final byte[] decryptSymmetricPayload(byte[] aesKeyBytes, byte[] ivAndPayload, PrivateKey myPrivateKey) {
        byte[] decryptedBytes = null;

        try {
            // Uses the same OAEP transformation as the wrap in encryptForRecipients, so
            // aesKeyBytes must be a key wrapped for the public half of myPrivateKey.
            Cipher keyCipher = Cipher.getInstance(rsaOaepTransformation, cipherProvider);
            keyCipher.init(Cipher.DECRYPT_MODE, myPrivateKey);
            byte[] unwrappedKey = keyCipher.doFinal(aesKeyBytes);

            SecretKey secretKey = new SecretKeySpec(unwrappedKey, aesCbcTransformation);

            // The first 16 bytes are the IV and the rest is ciphertext, matching
            // encryptForRecipients. Any failure, including a wrong key or bad padding, leaves
            // decryptedBytes null.
            byte[] iv = Arrays.copyOfRange(ivAndPayload, 0, ivLength);
            byte[] payloadBytes = Arrays.copyOfRange(ivAndPayload, ivLength, ivAndPayload.length);

            IvParameterSpec ivspec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(aesCbcTransformation, cipherProvider);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
            decryptedBytes = cipher.doFinal(payloadBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedBytes;
    }

    /**
     * Algorithm names and provider handed to CipherSuite. Both provider getters return "BC".
     */
    @Override protected final String getPbeAlgorithm() { return pbkdfAlgorithm; }
    @Override protected final String getAsymmetricAlgorithm() { return rsaAlgorithm; }
    @Override protected final String getRsaTransformation() { return rsaOaepTransformation; }
    @Override protected final String getAesKeyAlgorithm() { return aesAlgorithm; }
    @Override protected final String getAesEcbTransformation() { return aesCbcTransformation; }
    @Override protected final String getSymmetricProvider() { return cipherProvider; }
    @Override protected final String getAsymmetricProvider() { return cipherProvider; }
    @Override protected final String getDigestAlgorithm() { return digestAlgorithm; }
}
