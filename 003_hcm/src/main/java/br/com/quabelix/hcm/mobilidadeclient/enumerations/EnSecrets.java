package br.com.quabelix.hcm.mobilidadeclient.enumerations;

import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;

/**
 * Chaves de assinatura por versão. A chave não fica no código: é lida do config.properties, na
 * propriedade {@code clocking.event.signature.key.v<versão>}.
 */
public enum EnSecrets {
    CLOCKING_EVENT_SIGNATURE_V1(1);

    static final String KEY_PROPERTY = "clocking.event.signature.key.v";

    private final int version;

    EnSecrets(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A chave da versão pedida; sem versão (evento ainda não assinado), a versão desta chave.
     */
    public String getSecret(Long version) {
        // For example, V1 with a null version reads clocking.event.signature.key.v1, and version 2
        // reads ...v2.
        long keyVersion = version == null ? this.version : version;
        String secret = ReadersConfig.getProperties().getProperty(KEY_PROPERTY + keyVersion);
        // A missing or blank key throws instead of being returned, so callers never receive null.
        if (secret == null || secret.isBlank()) {
            throw new IllegalStateException("Chave de assinatura não configurada: " + KEY_PROPERTY + keyVersion);
        }
        return secret;
    }
}
