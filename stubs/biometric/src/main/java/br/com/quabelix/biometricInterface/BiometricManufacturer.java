package br.com.quabelix.biometricInterface;

/**
 * Stand-in for the fingerprint reader's interface library: the manufacturers it knows.
 */
public enum BiometricManufacturer {
    FINGERPRINT_NITGEN
}
