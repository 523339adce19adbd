/*
 * Builds RSA keys from raw numbers, generates RSA key pairs sized to what the platform's cipher
 * policy allows, and packs or unpacks messages in a hybrid scheme where a fresh symmetric key
 * encrypts the message and RSA encrypts that key. encryptPayload picks AES with 2048-bit RSA or
 * Blowfish with 1024-bit RSA from a KeyInfo and emits hex text joined by colons. decryptPayload
 * takes the two hex parts back, unwraps the symmetric key with the private key stored in
 * AppSettings, then decrypts the data. All cipher work goes through runCipher, which turns any
 * failure into null, and generateKeyMaterial fills a KeyMaterial that callers read field by field;
 * nothing is kept between calls.
 */
package jp.belmetix.android.amsgr.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.belmetix.android.amsgr.FormatUtils;
import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * A helper class of cryptography features of Java.
 */
public final class CryptoHelper
{
  /**
   * Builds an instance of RSA private key from given parameters.
   * If it's non-CRT key, the public exponent and the CRT parameters will be ignored.
   *
   * @param isCrtKey true if it's CRT key, false otherwise
   * @param modulus Modulus
   * @param publicExponent Public Exponent (for CRT key)
   * @param privateExponent Private Exponent
   * @param primeP Prime P (for CRT key)
   * @param primeQ Prime Q (for CRT key)
   * @param primeExpP Prime Exponent P (for CRT key)
   * @param primeExpQ Prime Exponent Q (for CRT key)
   * @param crtCoefficient CRT coefficient (for CRT key)
   * @return an instance of RSA private key, or null when it can't be built
   */
  public static RSAPrivateKey buildRsaPrivateKey(final boolean isCrtKey,
      final BigInteger modulus, final BigInteger publicExponent,
      final BigInteger privateExponent, final BigInteger primeP, final BigInteger primeQ,
      final BigInteger primeExpP, final BigInteger primeExpQ,
      final BigInteger crtCoefficient) {
    // Stays null unless the factory succeeds; any exception from a bad spec, a null argument or a
    // missing RSA provider is caught here, so callers must check the result for null.
    RSAPrivateKey privateKey = null;
    try {
      RSAPrivateKeySpec keySpec;

      // With isCrtKey false only modulus and privateExponent are read, so the other arguments are
      // never looked at in that case.
      if (isCrtKey) {
        keySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
            primeP, primeQ, primeExpP, primeExpQ, crtCoefficient);
      } else {
        keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
      }

      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      privateKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
    } catch (final Exception ignored) {}

    return privateKey;
  }

  /**
   * Builds an instance of RSA public key from given parameters.
   *
   * @param modulus Modulus
   * @param publicExponent Public Exponent
   * @return an instance of RSA public key, or null when it can't be built
   */
  public static RSAPublicKey buildRsaPublicKey(final BigInteger modulus,
      final BigInteger publicExponent) {
    // Same contract as buildRsaPrivateKey: any exception while building leaves the result null.
    RSAPublicKey publicKey = null;
    try {
      final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);

      final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
    } catch (final Exception ignored) {}

    return publicKey;
  }

  /**
   * Generates a symmetric key for cryptography.
   *
   * @param algorithm Algorithm name to be generated
   * @return a generated secrete key, or null when it can't be generated
   */
  private static SecretKey generateSecretKey(final String algorithm) {
    // No size is passed to the generator, so the provider's default key length for the algorithm
    // applies; only NoSuchAlgorithmException is caught, giving null.
    SecretKey key = null;
    try {
      final KeyGenerator gen = KeyGenerator.getInstance(algorithm);
      key = gen.generateKey();
    } catch (final NoSuchAlgorithmException ignored) {}

    return key;
  }

  /**
   * Generates 2048 bits and 1024 bits RSA key pairs as far as the device
   * supports them together with a matching symmetric cipher.
   *
   * @return a wrapper object for generated keys
   */
  public static KeyMaterial generateKeyMaterial() {
    final KeyMaterial result;

    int maxKeySize = 0;
    boolean generate2048 = false;
    boolean generate1024 = false;
    try {
      // getMaxAllowedKeyLength reports the policy limit for the algorithm; a limit of at least
      // 2048 enables both RSA sizes, a limit of 1024 enables only the 1024-bit pair, and anything
      // lower enables neither.
      maxKeySize = Cipher.getMaxAllowedKeyLength("RSA");
      if (maxKeySize >= 2048) {
        generate2048 = true;
        generate1024 = true;
      } else if (maxKeySize >= 1024) {
        generate1024 = true;
      }
    } catch (final NoSuchAlgorithmException ignored) {}

    int maxSymmetricKeySize = 0;
    boolean aesSupported = false;
    try {
      // AES counts as usable only when keys of 256 bits are allowed.
      maxSymmetricKeySize = Cipher.getMaxAllowedKeyLength("AES");
      if (maxSymmetricKeySize >= 256) {
        aesSupported = true;
      }
    } catch (final NoSuchAlgorithmException ignored) {}

    boolean blowfishSupported = false;
    try {
      // maxSymmetricKeySize is reused here; the AES limit has already been folded into
      // aesSupported, so overwriting it loses nothing.
      maxSymmetricKeySize = Cipher.getMaxAllowedKeyLength("Blowfish");
      if (maxSymmetricKeySize >= 128) {
        blowfishSupported = true;
      }
    } catch (final NoSuchAlgorithmException ignored) {}

    // Each RSA size is usable only with its symmetric partner: 2048 with AES, 1024 with Blowfish.
    // Example: RSA limit 2048, AES limit 128 and Blowfish limit 128 give only the 1024 pair and a
    // supported result.
    if (!((generate2048 && aesSupported) || (generate1024 && blowfishSupported))) {
      // Return empty object if the device does not support at least one pair of
      // RSA and symmetric encryption.
      result = new KeyMaterial(false);
    } else {
      // Constructing with true is what lets the setters below store values, since KeyMaterial
      // ignores them when built with false.
      result = new KeyMaterial(true);

      if (!(generate2048 && aesSupported)) {
        // Skip 2048 bits generation if unsupported
      } else {
        KeyPairGenerator keyPairGenerator;
        try {
          result.markGenerated2048();

          keyPairGenerator = KeyPairGenerator.getInstance("RSA");
          keyPairGenerator.initialize(2048);
          final KeyPair pair = keyPairGenerator.generateKeyPair();

          final RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
          // A CRT private key carries the primes and exponents, so both setters run; otherwise the
          // public exponent is read from the public half of the pair and the CRT fields of the
          // result stay null.
          if (privateKey instanceof RSAPrivateCrtKey) {
            final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;

            result.set2048Key(crtKey.getModulus(), crtKey.getPublicExponent(),
                crtKey.getPrivateExponent());
            result.setCrt2048Key(crtKey.getPrimeP(), crtKey.getPrimeQ(),
                crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(),
                crtKey.getCrtCoefficient());
          } else {
            final RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            result.set2048Key(privateKey.getModulus(), publicKey.getPublicExponent(),
                privateKey.getPrivateExponent());
          }
        } catch (final NoSuchAlgorithmException ignored) {}
      }

      if (!(generate1024 && blowfishSupported)) {
        // Skip 1024 bits generation if unsupported
      } else {
        KeyPairGenerator keyPairGenerator;
        try {
          // Same steps as the 2048 branch with a 1024-bit modulus, filling only the 1024 fields.
          result.markGenerated1024();

          keyPairGenerator = KeyPairGenerator.getInstance("RSA");
          keyPairGenerator.initialize(1024);
          final KeyPair pair = keyPairGenerator.generateKeyPair();

          final RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
          if (privateKey instanceof RSAPrivateCrtKey) {
            final RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;

            result.set1024Key(crtKey.getModulus(), crtKey.getPublicExponent(),
                crtKey.getPrivateExponent());
            result.setCrt1024Key(crtKey.getPrimeP(), crtKey.getPrimeQ(),
                crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(),
                crtKey.getCrtCoefficient());
          } else {
            final RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
            result.set1024Key(privateKey.getModulus(), publicKey.getPublicExponent(),
                privateKey.getPrivateExponent());
          }
        } catch (final NoSuchAlgorithmException ignored) {}
      }
    }

    return result;
  }

  /**
   * Decrypts payload according to the RSA key size.
   *
   * @param keySize RSA key size in bits (2048 or 1024)
   * @param cryptoName Cryptography algorithm name (i.e "AES" or "Blowfish")
   * @param payloadPartA Part A of payload (encrypted secret key)
   * @param payloadPartB Part B of payload (encrypted data)
   * @return decrypted payload, or null if failed to decrypt, or raw payload part B
   *         for an unknown key size
   */
  public static byte[] decryptPayload(final int keySize, final String cryptoName,
      final byte[] payloadPartA, final byte[] payloadPartB) {
    RSAPrivateKey privateKey = null;
    String cipherName = null;
    IvParameterSpec specParam = null;

    // The key size picks the stored private key, the symmetric transformation and an IV of zero
    // bytes sized to the cipher block, 16 for AES and 8 for Blowfish; these must stay in step with
    // encryptPayload or the data will not decrypt.
    if (keySize == 2048) {
      privateKey = AppSettings.getPrivateKey();
      cipherName = "AES/CBC/PKCS5Padding";
      specParam = new IvParameterSpec(new byte[16]);
    } else if (keySize == 1024) {
      privateKey = AppSettings.getPrivateKey1024();
      cipherName = "Blowfish/CBC/PKCS5Padding";
      specParam = new IvParameterSpec(new byte[8]);
    } else {
      // Any other size hands part B back unchanged, still in its hex text form.
      return payloadPartB;
    }

    // Decrypt secret key
    final String rsaTransformation = "RSA/ECB/PKCS1Padding";
    // Part A arrives as hex text in bytes; it becomes a String with the platform default charset
    // and is hex-decoded before RSA decryption.
    final String keyStr = new String(payloadPartA);
    byte[] decryptedKey = CryptoHelper.runCipher(rsaTransformation, Cipher.DECRYPT_MODE,
        privateKey, FormatUtils.hexToBytes(keyStr), null);
    // A failed unwrap ends here, so the data step is never tried with a missing key.
    if (decryptedKey == null) {
      return null;
    }

    // Decrypt payload part B
    final String dataStr = new String(payloadPartB);
    // cryptoName names the algorithm of the unwrapped key, while the transformation for the data
    // comes from keySize.
    final SecretKeySpec keySpec = new SecretKeySpec(decryptedKey, cryptoName);
    return CryptoHelper.runCipher(cipherName, Cipher.DECRYPT_MODE,
        keySpec, FormatUtils.hexToBytes(dataStr), specParam);
  }

  /**
   * Runs cryptographic process of RSA and symmetric key encryptions.
   *
   * @param transformation A transformation algorithm used by Cipher class
   * @param mode A cipher operation mode, eighter encryption or decryption
   * @param key A key used for an encryption or a decryption
   * @param input Input data for encryption or decryption
   * @param specParam IV to use symmetric key cryptography, or null
   * @return byte array presented as result of the process, or null if failed to run
   */
  private static byte[] runCipher(final String transformation, final int mode,
      final Key key, final byte[] input, final IvParameterSpec specParam) {
    // Null stands for any failure: unknown transformation, unsuitable key, bad padding or bad IV
    // all end in the catch below.
    byte[] result = null;
    try {
      final Cipher cipher = Cipher.getInstance(transformation);
      // RSA calls pass null and init without parameters; the CBC calls pass the IV.
      if (specParam == null) {
        cipher.init(mode, key);
      } else {
        cipher.init(mode, key, specParam);
      }
      result = cipher.doFinal(input);
    } catch (final Exception ignored) {}

    return result;
  }

  /**
   * Encrypts given message with a newly generated symmetric key, which itself
   * is encrypted with the peer's RSA public key.
   *
   * @param keyInfo Key information which has an algorithm code and peer's public key
   * @param message Data for encrypt
   * @param charset Character set name for translate messasge into byte array
   * @return payload of the form "algorithm:encryptedKey:encryptedMessage", or the plain
   *         message bytes for an unknown key size
   * @throws UnsupportedEncodingException if the given charset is not supported
   */
  public static byte[] encryptPayload(final KeyInfo keyInfo, final String message,
      final String charset) throws UnsupportedEncodingException {
    long algorithm;
    SecretKey secretKey;
    String cipherName;
    IvParameterSpec specParam;

    // 2048 bits
    if (keyInfo.getKeySize() == 2048) {
      // This code must match the one KeyInfo maps to 2048 bits; it is written at the head of the
      // payload.
      algorithm = 0x100004L;
      secretKey = CryptoHelper.generateSecretKey("AES");
      cipherName = "AES/CBC/PKCS5Padding";
      specParam = new IvParameterSpec(new byte[16]);
    }
    // 1024 bits
    else if (keyInfo.getKeySize() == 1024) {
      algorithm = 0x020002L;
      secretKey = CryptoHelper.generateSecretKey("Blowfish");
      cipherName = "Blowfish/CBC/PKCS5Padding";
      specParam = new IvParameterSpec(new byte[8]);
    } else {
      // Unknown sizes, including the 0 that KeyInfo keeps for an unrecognised code, return the
      // message unencrypted in the given charset.
      return message.getBytes(charset);
    }

    // Encrypt secrete key
    final String rsaTransformation = "RSA/ECB/PKCS1Padding";
    // The encoded bytes of the fresh symmetric key are RSA-encrypted with the peer's public key.
    final byte[] encryptedKey = runCipher(rsaTransformation, Cipher.ENCRYPT_MODE,
        keyInfo.getPublicKey(), secretKey.getEncoded(), null);

    // Encrypt message with the secrete key
    final String terminated = message + '\0'; // Put a null char as the terminator for decryption
    final byte[] encryptedMsg = runCipher(cipherName, Cipher.ENCRYPT_MODE, secretKey,
        terminated.getBytes(charset), specParam);

    // Example: in the 2048 case Long.toString gives "100004", and in the 1024 case "20002" because
    // no leading zero is written; the payload is that code, a colon, the hex key, a colon and the
    // hex message.
    final String payload = (new StringBuffer().append(Long.toString(algorithm, 16))
        .append(":").append(FormatUtils.bytesToHex(encryptedKey)).append(":")
        .append(FormatUtils.bytesToHex(encryptedMsg))).toString();

    // The payload is only hex digits and colons, so the charset just decides how those ASCII
    // characters are encoded.
    return payload.getBytes(charset);
  }
}
