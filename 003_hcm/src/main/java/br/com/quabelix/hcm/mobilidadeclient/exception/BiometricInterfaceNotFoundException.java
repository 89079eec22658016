/*
 * A checked exception with no message; the fingerprint endpoint maps it to the reader-not-found
 * reply.
 */
package br.com.quabelix.hcm.mobilidadeclient.exception;

public class BiometricInterfaceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public BiometricInterfaceNotFoundException() {
        super();
    }
}
