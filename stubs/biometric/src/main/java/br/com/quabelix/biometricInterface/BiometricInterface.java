package br.com.quabelix.biometricInterface;

import java.util.Optional;

/**
 * Stand-in for the fingerprint reader's interface library: gives the reader of a manufacturer.
 */
public abstract class BiometricInterface {

    public static Optional<BiometricInterface> GetBiometricInterface(BiometricManufacturer manufacturer) {
        if (manufacturer == BiometricManufacturer.FINGERPRINT_NITGEN) {
            return Optional.of(new Nitgen());
        }
        return Optional.empty();
    }
}
