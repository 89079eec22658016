/*
 * A checked exception with no message, declared by the registration-number lookup and left to
 * propagate.
 */
package br.com.quabelix.hcm.mobilidadeclient.exception;

public class NoAuthenticationTokenError extends Exception {

    private static final long serialVersionUID = 1L;

    public NoAuthenticationTokenError() {
        super();
    }
}
