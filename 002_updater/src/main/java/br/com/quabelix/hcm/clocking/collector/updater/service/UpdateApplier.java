/*
 * Swaps live files for staged copies whose names end in ".new". applyUpdate first asks the
 * ProcessManager to stop the processes using the jar. It then walks the working directory
 * recursively and, for each "x.new", moves "x" to "x.bak" before renaming "x.new" to "x".
 * hasPendingUpdateFiles reports whether any staged file remains, and cleanupPendingUpdate deletes
 * staged files without applying them. All three walks skip directories named data, target and
 * test-scripts through shouldSkipDirectory. A move that fails restores the backup and throws,
 * which ends the walk at that file.
 */
package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateApplier {

    /**
     * Pause after the second process kill in createBackup, before the single retry of the backup
     * move.
     */
    static final long PROCESS_WAIT_TIME_MS = 2000;
    /**
     * Removing this suffix from a staged path gives the path of the file it replaces.
     */
    static final String NEW_FILE_SUFFIX = ".new";
    static final String BACKUP_FILE_SUFFIX = ".bak";
    /**
     * These names are compared with the last path segment only, so a matching directory is skipped
     * at any depth.
     */
    static final String DIRECTORY_DATA = "data";
    static final String DIRECTORY_TARGET = "target";
    static final String DIRECTORY_TEST_SCRIPTS = "test-scripts";

    private final ProcessManager processManager;

    public UpdateApplier(ProcessManager processManager) {
        this.processManager = processManager;
    }

    /**
     * Encerra os processos que usam o jar e aplica recursivamente os arquivos extraídos.
     * Os arquivos têm extensão .new e são renomeados para substituir os arquivos atuais.
     *
     * @throws IOException se algum arquivo não puder ser aplicado
     */
    public void applyUpdate() throws IOException {
        // Processes are stopped before any file is moved, so the renames do not start while the
        // jar is still in use by them.
        processManager.killProcessesUsingJar();
        // Resolved against the process working directory.
        applyExtractedFiles(Paths.get("."));
    }

    /**
     * Aplica recursivamente os arquivos extraídos, renomeando arquivos .new
     * e substituindo os originais a partir do diretório informado
     */
    void applyExtractedFiles(Path baseDir) throws IOException {
        log.info("Aplicando arquivos extraídos a partir de: {}", baseDir);

        // The stream lists only direct children, in no set order. An IOException from a nested
        // call passes through this catch at each level, so it is logged once per enclosing
        // directory before it reaches the caller.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
            for (Path path : stream) {
                // Directories are tested first, so a directory whose name ends in ".new" is
                // descended into rather than renamed.
                if (Files.isDirectory(path)) {
                    processDirectory(path);
                } else if (path.toString().endsWith(NEW_FILE_SUFFIX)) {
                    applyNewFile(path);
                } else {
                    log.debug("Ignorando arquivo que não é diretório nem {}: {}", NEW_FILE_SUFFIX, path);
                }
            }
        } catch (IOException e) {
            log.error("Erro ao processar diretório: {}", baseDir, e);
            throw e;
        }
    }

    protected void processDirectory(Path path) throws IOException {
        String dirName = path.getFileName().toString();
        if (shouldSkipDirectory(dirName)) {
            return;
        }
        applyExtractedFiles(path);
    }

    void applyNewFile(Path newFilePath) throws IOException {
        String newFileStr = newFilePath.toString();
        // Example: "./lib/app.jar.new" has 17 characters; cutting the 4-character suffix leaves
        // "./lib/app.jar", and the backup becomes "./lib/app.jar.bak".
        String currentFileStr = newFileStr.substring(0, newFileStr.length() - NEW_FILE_SUFFIX.length());
        Path currentFile = Paths.get(currentFileStr);
        Path backupFile = Paths.get(currentFileStr + BACKUP_FILE_SUFFIX);

        log.info("Aplicando atualização: {} -> {}", newFilePath, currentFile);

        // A staged file with no current counterpart is a new file, so no backup is made and
        // restoreBackup later finds nothing to move back.
        if (Files.exists(currentFile)) {
            createBackup(currentFile, backupFile);
        }

        try {
            // On success the .bak file is left in place.
            Files.move(newFilePath, currentFile, StandardCopyOption.REPLACE_EXISTING);
            log.info("Atualização aplicada com sucesso: {}", currentFile);
        } catch (IOException e) {
            log.error("Erro ao aplicar atualização de {}", currentFile, e);
            // The original file is put back before the wrapped exception leaves, so the caller
            // sees the old file at that path.
            restoreBackup(currentFile, backupFile);
            throw new IOException("Falha ao aplicar arquivo de atualização: " + currentFile, e);
        }
    }

    /**
     * Makes at most two tries: if the first move fails, processes are killed again, the thread
     * waits 2000 ms, and the move is tried once more. A second failure is wrapped in an
     * IOException.
     */
    void createBackup(Path currentFile, Path backupFile) throws IOException {
        try {
            Files.move(currentFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
            log.info("Backup criado: {}", backupFile);
        } catch (IOException e) {
            log.error("Erro ao criar backup de {}", currentFile, e);
            processManager.killProcessesUsingJar();

            try {
                Thread.sleep(PROCESS_WAIT_TIME_MS);
                Files.move(currentFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
                log.info("Backup criado após encerramento de processos: {}", backupFile);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag, which was cleared by catching the exception, before
                // converting it to an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Processo interrompido durante criação de backup", ex);
            } catch (Exception ex) {
                throw new IOException("Não foi possível criar backup após múltiplas tentativas", ex);
            }
        }
    }

    /**
     * A failed restore is only logged, so the exception thrown by applyNewFile is the one the
     * caller receives.
     */
    void restoreBackup(Path currentFile, Path backupFile) {
        if (Files.exists(backupFile)) {
            try {
                Files.move(backupFile, currentFile, StandardCopyOption.REPLACE_EXISTING);
                log.info("Backup restaurado após falha: {}", currentFile);
            } catch (IOException restoreEx) {
                log.error("Erro ao restaurar backup de {}", currentFile, restoreEx);
            }
        }
    }

    /**
     * Verifica se existem arquivos .new aguardando aplicação
     * Percorre o diretório de forma defensiva, registrando erros de I/O em log
     *
     * @return true se houver arquivos .new pendentes
     */
    public boolean hasPendingUpdateFiles(Path baseDir) {
        // Returns on the first hit. An I/O error is logged and ends in false, so an unreadable
        // directory counts as having no pending updates.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
            for (Path path : stream) {
                if (isNewFileFound(path)) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.error("Erro ao verificar arquivos {} pendentes em: {}", NEW_FILE_SUFFIX, baseDir, e);
        }
        return false;
    }

    protected boolean isNewFileFound(Path path) {
        try {
            // && binds tighter than ||, so a path with the suffix counts at once. Only other paths
            // are checked as directories, which recurses through hasPendingUpdateFiles. An error
            // counts as false for this entry only.
            return isNewFilePath(path) || Files.isDirectory(path) && isDirectoryWithNewFiles(path);
        } catch (Exception e) {
            log.error("Erro ao verificar arquivo: {}", path, e);
            return false;
        }
    }

    protected boolean isNewFilePath(Path path) {
        if (path.toString().endsWith(NEW_FILE_SUFFIX)) {
            log.debug("Arquivo {} encontrado: {}", NEW_FILE_SUFFIX, path);
            return true;
        }
        log.trace("Arquivo ignorado na verificação de {}: {}", NEW_FILE_SUFFIX, path);
        return false;
    }

    protected boolean isDirectoryWithNewFiles(Path path) {
        String dirName = path.getFileName().toString();
        if (shouldSkipDirectory(dirName)) {
            return false;
        }
        return hasPendingUpdateFiles(path);
    }

    /**
     * Remove arquivos .new pendentes sem aplicá-los
     * Erros de I/O são registrados em log e não são propagados
     */
    public void cleanupPendingUpdate() {
        try {
            cleanupNewFilesRecursive(Paths.get("."));
        } catch (IOException e) {
            log.error("Erro ao limpar arquivos .new pendentes", e);
        }
    }

    void cleanupNewFilesRecursive(Path baseDir) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
            for (Path path : stream) {
                if (isFileToClean(path)) {
                    // A failed delete throws and aborts the rest of the walk. cleanupPendingUpdate
                    // then logs it.
                    Files.delete(path);
                    log.info("Arquivo {} removido: {}", NEW_FILE_SUFFIX, path);
                } else if (isDirectoryToProcess(path)) {
                    cleanupNewFilesRecursive(path);
                } else {
                    log.trace("Arquivo não requer limpeza: {}", path);
                }
            }
        }
    }

    /**
     * Only regular files are deleted, so a directory whose name ends in ".new" is descended into
     * instead.
     */
    protected static boolean isFileToClean(Path path) {
        return Files.isRegularFile(path) && path.toString().endsWith(NEW_FILE_SUFFIX);
    }

    protected boolean isDirectoryToProcess(Path path) {
        if (!Files.isDirectory(path)) {
            return false;
        }
        String dirName = path.getFileName().toString();
        return !shouldSkipDirectory(dirName);
    }

    boolean shouldSkipDirectory(String dirName) {
        // Exact, case-sensitive match.
        return dirName.equals(DIRECTORY_DATA) || dirName.equals(DIRECTORY_TARGET) || dirName.equals(DIRECTORY_TEST_SCRIPTS);
    }
}
