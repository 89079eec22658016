/*
 * Unchecked, so it propagates without throws clauses. The second constructor keeps the underlying
 * cause.
 */
package br.com.quabelix.hcm.clocking.collector.exception;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
