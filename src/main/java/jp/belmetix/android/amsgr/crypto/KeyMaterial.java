/*
 * Carries the numbers of up to two RSA private keys, 1024-bit and 2048-bit, out of
 * CryptoHelper.generateKeyMaterial as BigInteger parts rather than key objects. The supported
 * flag, fixed at construction, gates every key setter, so an instance built with false stays empty
 * whatever is called on it. The generated flags are set separately by the mark methods, and each
 * crt flag turns true only when its CRT setter stores values, telling a reader whether the prime
 * fields hold numbers or remain null. It is Serializable, and every field is a primitive or a
 * BigInteger.
 */
package jp.belmetix.android.amsgr.crypto;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Holds generated keys of both 2048 bits and 1024 bits.<br>
 * Note that all of getter methods may return null value when the
 * corresponding key has not been set.
 */
public final class KeyMaterial implements Serializable
{
  /**
   * Set once by the constructor; when false every key setter below does nothing.
   */
  private boolean supported = false;
  /**
   * Raised by the mark methods independently of supported and of whether any key values were
   * stored.
   */
  private boolean generated2048 = false;
  private boolean generated1024 = false;

  /**
   * Base values of the 1024-bit key; with the CRT fields below they match the parameters of
   * CryptoHelper.buildRsaPrivateKey.
   */
  private BigInteger modulus1024;
  private BigInteger publicExponent1024;
  private BigInteger privateExponent1024;

  /**
   * CRT parts of the 1024-bit key, null unless setCrt1024Key ran on a supported instance.
   */
  private BigInteger primeP1024;
  private BigInteger primeQ1024;
  private BigInteger primeExpP1024;
  private BigInteger primeExpQ1024;
  private BigInteger crtCoefficient1024;
  /**
   * Suits the isCrtKey argument of buildRsaPrivateKey, so the CRT fields are used only when they
   * were filled.
   */
  private boolean crt1024 = false;

  /**
   * Base values of the 2048-bit key, null until set2048Key runs on a supported instance.
   */
  private BigInteger modulus2048;
  private BigInteger publicExponent2048;
  private BigInteger privateExponent2048;

  /**
   * CRT parts of the 2048-bit key, null unless setCrt2048Key ran on a supported instance.
   */
  private BigInteger primeP2048;
  private BigInteger primeQ2048;
  private BigInteger primeExpP2048;
  private BigInteger primeExpQ2048;
  private BigInteger crtCoefficient2048;
  private boolean crt2048 = false;

  /**
   * Constructs an instance of this class.
   *
   * @param supported true if the device supports security feature as much as needed.
   */
  public KeyMaterial(final boolean supported) {
    // Cannot be changed later, so whether keys can be stored is decided here.
    this.supported = supported;
  }

  /**
   * Marks generated 2048 bits key.
   */
  public void markGenerated2048() {
    // Only raises the flag; key values must be stored through set2048Key and setCrt2048Key.
    this.generated2048 = true;
  }

  /**
   * Sets 1024 bits private keys to the wrapped object.
   *
   * @param modulus Modulus
   * @param publicExponent Public Exponent
   * @param privateExponent Private Exponent
   */
  public void set1024Key(final BigInteger modulus, final BigInteger publicExponent,
      final BigInteger privateExponent) {
    // Ignored when supported is false, so an unsupported instance never holds key values.
    if (supported) {
      this.modulus1024 = modulus;
      this.publicExponent1024 = publicExponent;
      this.privateExponent1024 = privateExponent;
    }
  }

  /**
   * Sets 1024 bits private keys to the wrapped object.
   *
   * @param primeP Prime P
   * @param primeQ Prime Q
   * @param primeExpP Prime Exponent P
   * @param primeExpQ Prime Exponent Q
   * @param crtCoefficient Crt Coefficient
   */
  public void setCrt1024Key(final BigInteger primeP, final BigInteger primeQ,
      final BigInteger primeExpP, final BigInteger primeExpQ,
      final BigInteger crtCoefficient) {
    if (supported) {
      // The flag is raised together with the values, so on a supported instance it is never true
      // while the 1024 primes are unset.
      crt1024 = true;
      this.primeP1024 = primeP;
      this.primeQ1024 = primeQ;
      this.primeExpP1024 = primeExpP;
      this.primeExpQ1024 = primeExpQ;
      this.crtCoefficient1024 = crtCoefficient;
    }
  }

  /**
   * Marks generated 1024 bits key.
   */
  public void markGenerated1024() {
    this.generated1024 = true;
  }

  /**
   * Sets 2048 bits private keys to the wrapped object.
   *
   * @param modulus Modulus
   * @param publicExponent Public Exponent
   * @param privateExponent Private Exponent
   */
  public void set2048Key(final BigInteger modulus, final BigInteger publicExponent,
      final BigInteger privateExponent) {
    // Ignored when supported is false, like set1024Key.
    if (supported) {
      this.modulus2048 = modulus;
      this.publicExponent2048 = publicExponent;
      this.privateExponent2048 = privateExponent;
    }
  }

  /**
   * Sets 2048 bits private keys to the wrapped object.
   *
   * @param primeP Prime P
   * @param primeQ Prime Q
   * @param primeExpP Prime Exponent P
   * @param primeExpQ Prime Exponent Q
   * @param crtCoefficient Crt Coefficient
   */
  public void setCrt2048Key(final BigInteger primeP, final BigInteger primeQ,
      final BigInteger primeExpP, final BigInteger primeExpQ,
      final BigInteger crtCoefficient) {
    if (supported) {
      // Raised together with the 2048 CRT values, under the same supported check.
      crt2048 = true;
      this.primeP2048 = primeP;
      this.primeQ2048 = primeQ;
      this.primeExpP2048 = primeExpP;
      this.primeExpQ2048 = primeExpQ;
      this.crtCoefficient2048 = crtCoefficient;
    }
  }

  /**
   * Tells if the key material is supported.
   *
   * @return true when the material is supported, false otherwise
   */
  public boolean isSupported() {
    return supported;
  }

  /**
   * Tells if the 2048bit key is generated.
   *
   * @return true when generated, false otherwise
   */
  public boolean isGenerated2048() {
    return generated2048;
  }

  /**
   * Tells if the 1024bit key is generated.
   *
   * @return true when generated, false otherwise
   */
  public boolean isGenerated1024() {
    return generated1024;
  }

  /**
   * Returns Modulus of 1024bit key.
   *
   * @return Modulus
   */
  public BigInteger getModulus1024() {
    // Null until set1024Key stores a value on a supported instance.
    return modulus1024;
  }

  /**
   * Returns Public Exponent of 1024bit key.
   *
   * @return Public Exponent
   */
  public BigInteger getPublicExponent1024() {
    return publicExponent1024;
  }

  /**
   * Returns Private Exponent of 1024bit key.
   *
   * @return Private Exponent
   */
  public BigInteger getPrivateExponent1024() {
    return privateExponent1024;
  }

  /**
   * Returns Prime P of 1024bit key.
   *
   * @return Prime P
   */
  public BigInteger getPrimeP1024() {
    // Null when the 1024-bit key was not CRT; check isCrt1024 before reading any prime field.
    return primeP1024;
  }

  /**
   * Returns Prime Q of 1024bit key.
   *
   * @return Prime Q
   */
  public BigInteger getPrimeQ1024() {
    return primeQ1024;
  }

  /**
   * Returns Prime Exponent P of 1024bit key.
   *
   * @return Prime Exponent P
   */
  public BigInteger getPrimeExpP1024() {
    return primeExpP1024;
  }

  /**
   * Returns Prime Exponent Q of 1024bit key.
   *
   * @return Prime Exponent Q
   */
  public BigInteger getPrimeExpQ1024() {
    return primeExpQ1024;
  }

  /**
   * Returns CRT Coefficient of 1024bit key.
   *
   * @return CRT Coefficient
   */
  public BigInteger getCrtCoefficient1024() {
    return crtCoefficient1024;
  }

  /**
   * Tells if the 1024bit key is CRT.
   *
   * @return true when it's CRT key, false otherwise
   */
  public boolean isCrt1024() {
    // True only after setCrt1024Key ran on a supported instance.
    return crt1024;
  }

  /**
   * Returns Modulus of 2048bit key.
   *
   * @return Modulus
   */
  public BigInteger getModulus2048() {
    // Null until set2048Key stores a value on a supported instance.
    return modulus2048;
  }

  /**
   * Returns Public Exponent of 2048bit key.
   *
   * @return Public Exponent
   */
  public BigInteger getPublicExponent2048() {
    return publicExponent2048;
  }

  /**
   * Returns Private Exponent of 2048bit key.
   *
   * @return Private Exponent
   */
  public BigInteger getPrivateExponent2048() {
    return privateExponent2048;
  }

  /**
   * Returns Prime P of 2048bit key.
   *
   * @return Prime P
   */
  public BigInteger getPrimeP2048() {
    // Null when the 2048-bit key was not CRT; check isCrt2048 before reading any prime field.
    return primeP2048;
  }

  /**
   * Returns Prime Q of 2048bit key.
   *
   * @return Prime Q
   */
  public BigInteger getPrimeQ2048() {
    return primeQ2048;
  }

  /**
   * Returns Prime Exponent P of 2048bit key.
   *
   * @return Prime Exponent P
   */
  public BigInteger getPrimeExpP2048() {
    return primeExpP2048;
  }

  /**
   * Returns Prime Exponent Q of 2048bit key.
   *
   * @return Prime Exponent Q
   */
  public BigInteger getPrimeExpQ2048() {
    return primeExpQ2048;
  }

  /**
   * Returns CRT Coefficient of 2048bit key.
   *
   * @return CRT Coefficient
   */
  public BigInteger getCrtCoefficient2048() {
    return crtCoefficient2048;
  }

  /**
   * Tells if the 2048bit key is CRT.
   *
   * @return true when it's CRT key, false otherwise
   */
  public boolean isCrt2048() {
    // True only after setCrt2048Key ran on a supported instance.
    return crt2048;
  }
}
