package br.com.quabelix.hcm.clocking.collector.exception;

/**
 * Exceção lançada quando ocorre um erro ao consultar a API do Senior X.
 */
public class SeniorXApiException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that do not catch it.
     */
    public SeniorXApiException(String message) {
        super(message);
    }

    public SeniorXApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
