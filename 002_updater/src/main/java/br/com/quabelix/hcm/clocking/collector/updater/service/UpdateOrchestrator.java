package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * Orquestra o fluxo de atualização coordenando todos os componentes.
 * Atua como fachada para o processo de verificação, download, extração e aplicação de atualizações.
 *
 */
@Log4j2
@AllArgsConstructor
public class UpdateOrchestrator {

    private final UpdateChecker updateChecker;
    private final FileDownloader fileDownloader;
    private final ZipExtractor zipExtractor;
    private final UpdateApplier updateApplier;

    /**
     * Verifica, baixa e extrai uma nova versão, se disponível
     *
     * @return true se uma atualização foi encontrada, baixada e extraída com sucesso
     */
    public boolean checkAndDownloadUpdate() {
        if (!updateChecker.checkForUpdates()) {
            return false;
        }

        String remoteVersion = updateChecker.getRemoteVersion();

        if (!canAttemptUpdate(remoteVersion)) {
            return false;
        }

        // Recorded before the download, so a failed download or validation still uses one of the
        // version's daily attempts.
        updateChecker.recordUpdateAttempt(remoteVersion);

        return executeUpdate(remoteVersion);
    }

    private boolean canAttemptUpdate(String remoteVersion) {
        if (!updateChecker.canAttemptVersion(remoteVersion)) {
            log.debug("Versão {} atingiu limite de tentativas diárias", remoteVersion);
            return false;
        }
        return true;
    }

    private boolean executeUpdate(String remoteVersion) {
        try {
            String downloadUrl = updateChecker.getDownloadUrl();
            String expectedHash = updateChecker.getExpectedSha256();

            log.info("Iniciando atualização para versão {}...", remoteVersion);

            Path zipPath = fileDownloader.downloadUpdate(downloadUrl, remoteVersion);

            // Runs before extraction, so a zip whose hash does not match is never extracted.
            // Without a hash in the properties, the zip is extracted unverified.
            validateFileIntegrity(zipPath, expectedHash);

            log.info("Extraindo atualização...");
            zipExtractor.extractZipUpdate(zipPath);

            log.info("Limpando arquivo ZIP...");
            // Reached only after extraction succeeds. The failure paths do not remove the zip.
            zipExtractor.cleanupZipFile(zipPath);

            return true;

        } catch (SecurityException e) {
            logUpdateFailure(remoteVersion, "segurança", e);
            // Removes ".new" files left by a partial extraction so that applyUpdate cannot apply
            // them later.
            cleanupPendingUpdate();
            return false;
        } catch (Exception e) {
            logUpdateFailure(remoteVersion, "erro", e);
            cleanupPendingUpdate();
            return false;
        }
    }

    private void validateFileIntegrity(Path zipPath, String expectedHash) throws IOException {
        if (expectedHash != null && !expectedHash.isEmpty()) {
            log.info("Validando integridade do arquivo baixado...");
            FileIntegrityValidator.validateFileIntegrity(zipPath, expectedHash);
        } else {
            log.warn("Hash SHA-256 não fornecido no version.properties. Validação de integridade desabilitada!");
        }
    }

    private void logUpdateFailure(String remoteVersion, String failureType, Exception e) {
        String prefix = "segurança".equals(failureType) ? "FALHA DE SEGURANÇA" : "Erro durante atualização";
        log.error("{} na versão {}: {}", prefix, remoteVersion, e.getMessage());
        // The logged count already includes the failed attempt, because it was recorded before
        // executeUpdate.
        log.info("Tentativa {}/{} para versão {} falhou ({})",
            updateChecker.getVersionAttempts(remoteVersion),
            UpdateChecker.MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY,
            remoteVersion,
            failureType);
    }

    /**
     * Aplica a atualização a partir dos arquivos .new extraídos
     *
     * @throws Exception se houver erro durante a aplicação
     */
    public void applyUpdate() throws Exception {
        log.info("Aplicando atualização...");
        updateApplier.applyUpdate();
        log.info("Atualização aplicada com sucesso!");
    }

    /**
     * Verifica se há uma atualização pendente (arquivos .new existem)
     *
     * @return true se existem arquivos .new pendentes
     */
    public boolean hasPendingUpdate() {
        return updateApplier.hasPendingUpdateFiles(Paths.get("."));
    }

    /**
     * Remove arquivos .new pendentes sem aplicá-los
     */
    public void cleanupPendingUpdate() {
        updateApplier.cleanupPendingUpdate();
    }
}
