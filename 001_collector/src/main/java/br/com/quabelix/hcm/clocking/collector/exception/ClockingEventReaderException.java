package br.com.quabelix.hcm.clocking.collector.exception;

/**
 * Exceção lançada quando o ClockingEventReaderService retorna um erro.
 * O status code é 0 quando não informado.
 */
public class ClockingEventReaderException extends RuntimeException {

    /**
     * Zero means no status was given; the message-only and cause constructors both set it.
     */
    private final int statusCode;

    public ClockingEventReaderException(String message) {
        super(message);
        this.statusCode = 0;
    }

    /**
     * Only this constructor records a real status code.
     */
    public ClockingEventReaderException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ClockingEventReaderException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
