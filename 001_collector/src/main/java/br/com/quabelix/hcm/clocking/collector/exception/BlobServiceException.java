/*
 * Unchecked failure that carries only a message and no cause.
 */
package br.com.quabelix.hcm.clocking.collector.exception;

public class BlobServiceException extends RuntimeException {

    public BlobServiceException(String message) {
        super(message);
    }
}
