/*
 * Maps an algorithm code to an RSA key size and a symmetric cipher and keeps the peer's public key
 * for CryptoHelper.encryptPayload, which branches on getKeySize.
 */
package jp.belmetix.android.amsgr.crypto;

import java.security.interfaces.RSAPublicKey;

/**
 * Encryption key information: the peer's RSA public key and the matching
 * symmetric cipher.
 */
public final class KeyInfo
{
  private RSAPublicKey publicKey = null;
  private int keySize = 0;
  private String algorithm = null;
  private int symmetricKeyBits = 0;

  /**
   * Constructs an instance of this class.
   *
   * @param algorithm Algorithm code to be applied
   * @param publicKey Public Key used for encryption
   */
  public KeyInfo(final long algorithm, final RSAPublicKey publicKey) {
    // 2048 bits
    if (algorithm == 0x100004L) {
      // Code 0x100004 selects 2048-bit RSA paired with 256-bit AES.
      this.keySize = 2048;
      this.algorithm = "AES";
      this.symmetricKeyBits = 256;
      this.publicKey = publicKey;
    }
    // 1024 bits
    else if (algorithm == 0x020002L) {
      // Code 0x020002 selects 1024-bit RSA paired with 128-bit Blowfish.
      this.keySize = 1024;
      this.algorithm = "Blowfish";
      this.symmetricKeyBits = 128;
      this.publicKey = publicKey;
    } else {
      // Any other code leaves keySize at 0 and drops the given public key, so encryptPayload sends
      // the message unencrypted.
      this.keySize = 0;
      this.algorithm = null;
      this.symmetricKeyBits = 0;
      this.publicKey = null;
    }
  }

  /**
   * Returns the public key set to this instance.
   *
   * @return RSA Public Key
   */
  public RSAPublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * Returns the key size.
   *
   * @return Key size in bit unit
   */
  public int getKeySize() {
    return keySize;
  }
}
