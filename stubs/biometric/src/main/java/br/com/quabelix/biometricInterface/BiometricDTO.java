package br.com.quabelix.biometricInterface;

/**
 * Stand-in for the fingerprint reader's interface library: the result of a capture.
 */
public class BiometricDTO {

    private final String template;

    public BiometricDTO(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }
}
