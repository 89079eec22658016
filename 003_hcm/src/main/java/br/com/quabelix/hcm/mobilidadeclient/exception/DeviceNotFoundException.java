/*
 * A checked exception with no message; the fingerprint endpoint reports it as reader-not-found.
 */
package br.com.quabelix.hcm.mobilidadeclient.exception;

public class DeviceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotFoundException() {
        super();
    }
}
