package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.extern.log4j.Log4j2;

/**
 * Valida a integridade do arquivo baixado comparando seu SHA-256 com o hash esperado.
 */
@Log4j2
public final class FileIntegrityValidator {

    static final String ALGORITHM = "SHA-256";
    static final int BUFFER_SIZE = 8192;

    private FileIntegrityValidator() {
    }

    /**
     * Calcula o SHA-256 do arquivo e compara com o hash esperado (hexadecimal, como o sha256sum imprime).
     *
     * @param filePath     o arquivo baixado
     * @param expectedHash o hash SHA-256 esperado
     * @throws IOException       se houver erro ao ler o arquivo
     * @throws SecurityException se o hash calculado for diferente do esperado (o arquivo é apagado)
     */
    public static void validateFileIntegrity(Path filePath, String expectedHash) throws IOException {
        String actualHash = calculateSha256(filePath);
        // Case and surrounding whitespace of the expected hash are ignored, so uppercase hex or a
        // trailing newline still matches. A null expectedHash throws NullPointerException after
        // hashing, and the file is kept.
        if (!actualHash.equalsIgnoreCase(expectedHash.trim())) {
            // O arquivo recusado é apagado: a próxima tentativa o baixa de novo.
            Files.deleteIfExists(filePath);
            throw new SecurityException("Hash SHA-256 inválido para " + filePath
                    + " (esperado: " + expectedHash + ", calculado: " + actualHash + ")");
        }
        log.info("Integridade do arquivo {} validada (SHA-256: {})", filePath, actualHash);
    }

    /**
     * Reads in 8 KiB chunks, so large downloads are never held whole in memory. The result is 64
     * lowercase hex characters.
     */
    static String calculateSha256(Path filePath) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(ALGORITHM + " não disponível", e);
        }
        try (InputStream is = Files.newInputStream(filePath)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
