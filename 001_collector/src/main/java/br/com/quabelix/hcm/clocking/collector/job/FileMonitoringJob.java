/*
 * Scans the directories of active collector templates for files and hands the ready ones to the
 * file processing service, recording each run in the job execution log. monitorFiles takes a
 * JVM-wide flag so runs do not overlap, then executeMonitoring opens a log entry, checks
 * configuration and authentication, and walks every active template. Each template's stored regex
 * is turned back into a path by regexToPath, split into a directory and a wildcard file pattern,
 * and that pattern becomes a regex again to filter the directory's regular files. Found and
 * processed counts are summed per template and across templates into the returned
 * MonitoringResult.
 */
package br.com.quabelix.hcm.clocking.collector.job;

import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.entity.JobExecutionLogEntity;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;
import br.com.quabelix.hcm.clocking.collector.service.AuthenticationService;
import br.com.quabelix.hcm.clocking.collector.service.ConfigurationService;
import br.com.quabelix.hcm.clocking.collector.service.FileProcessingService;
import br.com.quabelix.hcm.clocking.collector.service.JobExecutionLogService;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Log4j2
public class FileMonitoringJob {

    /**
     * Strip one literal ^ at the very start and one $ at the very end of a stored regex, the
     * anchors that wildcardToRegex adds.
     */
    static final Pattern ANCHOR_START_PATTERN = Pattern.compile("^\\^");
    static final Pattern ANCHOR_END_PATTERN = Pattern.compile("\\$$");

    /**
     * Tri-state status shared by every instance: null before any failure or after
     * resetConfigurationStatus, false once a configuration failure was logged, true once a
     * recovery was logged, so logConfigurationError warns only once per run of failures.
     */
    static final AtomicReference<Boolean> lastConfigurationStatus = new AtomicReference<>();
    /**
     * Static, so the guard holds across instances as well as threads.
     */
    static final AtomicBoolean isExecuting = new AtomicBoolean(false);

    private final CollectorTemplateRepository collectorTemplateRepository;
    private final FileProcessingService fileProcessingService;
    private final JobExecutionLogService jobExecutionLogService;
    private final ConfigurationService configurationService;
    private final AuthenticationService authenticationService;

    /**
     * Monitora os diretórios configurados e processa novos arquivos.
     * Execução prevenida por bloqueio global para evitar concorrência.
     */
    public MonitoringResult monitorFiles() {
        // compareAndSet lets only one caller flip the flag from false to true; a call that arrives
        // while a run is active returns zero counts and opens no execution log entry.
        if (!isExecuting.compareAndSet(false, true)) {
            log.info("Job de monitoramento já está em execução. Ignorando esta iteração para evitar concorrência.");
            return MonitoringResult.empty();
        }

        try {
            return executeMonitoring();
        } finally {
            // Cleared in finally so an exception thrown by the run does not leave the job blocked.
            isExecuting.set(false);
        }
    }

    /**
     * Executa o monitoramento propriamente dito.
     */
    protected MonitoringResult executeMonitoring() {
        log.debug("Executando job de monitoramento de arquivos");

        // The entry is opened before any check so runs that fail their prerequisites are recorded
        // too; each path below closes it, here or inside validatePrerequisites.
        JobExecutionLogEntity execution = jobExecutionLogService.startExecution();
        int totalFilesFound = 0;
        int totalFilesProcessed = 0;

        try {
            // On failure validatePrerequisites has already closed the entry with an error, so it
            // is not finished again here.
            if (!validatePrerequisites(execution)) {
                return MonitoringResult.empty();
            }

            log.debug("Autenticação validada com sucesso. Iniciando processamento de arquivos.");

            List<CollectorTemplateEntity> templates = collectorTemplateRepository.findByActiveTrue();
            if (templates.isEmpty()) {
                log.debug("Nenhum coletor ativo para monitorar");
                // An empty list of active templates still closes the entry, with zero counts.
                jobExecutionLogService.finishExecution(execution, 0, 0);
                return MonitoringResult.empty();
            }

            // Index 0 holds files found and index 1 files processed, the same layout used by every
            // int[] result in this class.
            int[] totals = processTemplates(templates);
            totalFilesFound = totals[0];
            totalFilesProcessed = totals[1];

            jobExecutionLogService.finishExecution(execution, totalFilesFound, totalFilesProcessed);

        } catch (Exception e) {
            log.error("Erro durante execução do job", e);
            // The entry is closed with the message before rethrowing, so the failure is recorded
            // while the caller still sees the exception.
            jobExecutionLogService.finishExecutionWithError(execution, e.getMessage());
            throw e;
        }

        return new MonitoringResult(totalFilesFound, totalFilesProcessed);
    }

    /**
     * Checks run in order and each later one only if the earlier passed: stored configuration,
     * credential fields, then authentication. Every failure closes the execution entry with an
     * error and returns false.
     */
    private boolean validatePrerequisites(JobExecutionLogEntity execution) {
        boolean isValid = true;
        if (!configurationService.isConfigured()) {
            logConfigurationError(
                    "Aplicação não configurada. Configure App Key, App Secret e Tenant antes de iniciar o monitoramento.",
                    execution);
            isValid = false;
        }

        if (isValid && !hasValidConfiguration()) {
            logConfigurationError(
                    "Configuração incompleta. Verifique se App Key, App Secret e Tenant estão preenchidos corretamente.",
                    execution);
            isValid = false;
        }

        // The recovery is logged only when the previous status was false; from null the status
        // stays null until a failure occurs.
        if (isValid && Boolean.FALSE.equals(lastConfigurationStatus.get())) {
            log.info("Configuração validada com sucesso. Job de monitoramento retomado.");
            lastConfigurationStatus.set(true);
        }

        // Verificar autenticação apenas após validações básicas
        if (isValid && !authenticationService.validateAuthentication()) {
            log.error("Autenticação com plataforma Senior X falhou. Não é possível processar arquivos nesta execução.");
            log.error("Verifique as credenciais (App Key, App Secret, Tenant) e a disponibilidade da plataforma.");
            // Authentication failures do not touch lastConfigurationStatus, so they are logged and
            // recorded on every run in which they occur.
            jobExecutionLogService.finishExecutionWithError(execution, "Falha na autenticação com plataforma Senior X");
            isValid = false;
        }

        return isValid;
    }

    /**
     * An absent configuration counts as incomplete.
     */
    protected boolean hasValidConfiguration() {
        return configurationService.getConfigurationWithCredentials()
                .map(FileMonitoringJob::isConfigurationComplete)
                .orElse(false);
    }

    protected static boolean isConfigurationComplete(ConfigurationDto config) {
        return isNotEmpty(config.getAppKey()) &&
                isNotEmpty(config.getAppSecret()) &&
                isNotEmpty(config.getTenantName());
    }

    /**
     * Whitespace-only values count as empty, so an app key of "  " fails the check.
     */
    protected static boolean isNotEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Templates without a file name pattern are skipped and add nothing; the rest are summed, so
     * template results {3,1} and {2,2} give {5,3}.
     */
    protected int[] processTemplates(List<CollectorTemplateEntity> templates) {
        int totalFilesFound = 0;
        int totalFilesProcessed = 0;

        for (CollectorTemplateEntity template : templates) {
            if (template.getFileNamePattern() == null || template.getFileNamePattern().isEmpty()) {
                log.debug("Coletor {} não possui caminho de arquivo configurado", template.getName());
                continue;
            }

            int[] result = processTemplateDirectory(template);
            totalFilesFound += result[0];
            totalFilesProcessed += result[1];
        }

        return new int[] { totalFilesFound, totalFilesProcessed };
    }

    protected int[] processTemplateDirectory(CollectorTemplateEntity template) {
        try {
            int[] result = processDirectory(template);
            // The last check date moves only when the directory pass completes; after an exception
            // it keeps its old value.
            template.setLastCheckDate(LocalDateTime.now());
            collectorTemplateRepository.updateLastCheckDate(template.getId(), template.getLastCheckDate());
            return result;
        } catch (Exception e) {
            log.error("Erro ao processar arquivos do coletor {}: {}", template.getName(), template.getFileNamePattern(),
                    e);
            return new int[] { 0, 0 };
        }
    }

    protected int[] processDirectory(CollectorTemplateEntity template) {
        String regexPattern = template.getFileNamePattern();
        String originalPath = regexToPath(regexPattern);
        String normalizedPath = normalizePathRemovingTrailingSlash(originalPath);

        DirectoryInfo directoryInfo = extractDirectoryAndPattern(normalizedPath, originalPath);
        if (directoryInfo == null) {
            return new int[] { 0, 0 };
        }

        return processDirectoryFiles(directoryInfo, template);
    }

    /**
     * Only one trailing separator is dropped, so /a// becomes /a/.
     */
    protected static String normalizePathRemovingTrailingSlash(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        if (path.endsWith("\\") || path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    protected DirectoryInfo extractDirectoryAndPattern(String normalizedPath, String originalPath) {
        DirectoryInfo directoryInfo = null;
        // A null or empty path yields null, and processDirectory then reports {0,0}.
        if (normalizedPath == null || normalizedPath.isEmpty()) {
            log.warn("Path normalizado é nulo ou vazio");
        } else {
            File pathAsDir = new File(normalizedPath);
            // An existing directory wins over splitting, so a configured /dados/ponto scans every
            // file in it.
            if (pathAsDir.exists() && pathAsDir.isDirectory()) {
                directoryInfo = createDirectoryInfoForPureDirectory(normalizedPath);
            } else {
                // Both separators are checked so Windows and Unix style paths split the same way.
                int lastSlashIndex = Math.max(normalizedPath.lastIndexOf('\\'), normalizedPath.lastIndexOf('/'));

                // A separator at position 0 or none at all, as in /file.csv or file.csv, gives no
                // usable directory and the template is skipped with a warning.
                if (lastSlashIndex > 0) {
                    directoryInfo = createDirectoryInfoFromPath(normalizedPath, lastSlashIndex);
                } else {
                    log.warn("Caminho não contém diretório válido: {}", originalPath);
                }
            }
        }

        return directoryInfo;
    }

    protected DirectoryInfo createDirectoryInfoForPureDirectory(String normalizedPath) {
        if (normalizedPath == null) {
            return null;
        }

        // Appending the separator keeps directoryPath ending in one, like the paths from
        // createDirectoryInfoFromPath; the pattern * later becomes ^.*$ and matches every name.
        String directoryPath = normalizedPath + File.separator;
        log.debug("Diretório configurado sem padrão de arquivo. Processando todos os arquivos: {}", directoryPath);
        return new DirectoryInfo(directoryPath, "*");
    }

    protected DirectoryInfo createDirectoryInfoFromPath(String normalizedPath, int lastSlashIndex) {
        if (normalizedPath == null) {
            return null;
        }

        // The split index is included in the first substring, so the separator stays on
        // directoryPath.
        String directoryPath = normalizedPath.substring(0, lastSlashIndex + 1);
        String filePattern = normalizedPath.substring(lastSlashIndex + 1);

        // This happens only when the path still ends with a separator after normalization, such as
        // /a// reduced to /a/, giving directory /a/ and pattern *.
        if (filePattern.isEmpty()) {
            filePattern = "*";
            log.debug("Padrão de arquivo vazio. Processando todos os arquivos no diretório: {}", directoryPath);
        }

        return new DirectoryInfo(directoryPath, filePattern);
    }

    protected int[] processDirectoryFiles(DirectoryInfo directoryInfo, CollectorTemplateEntity template) {
        int[] result = { 0, 0 };

        if (directoryInfo != null) {
            File dir = new File(directoryInfo.directoryPath);
            if (isValidDirectory(dir, directoryInfo.directoryPath)) {
                File[] files = listFilesInDirectory(dir);
                // listFiles returns null when the directory cannot be read, which is treated like
                // an empty directory.
                if (files != null && files.length > 0) {
                    log.debug("Encontrados {} arquivo(s) em: {}", files.length, directoryInfo.directoryPath);
                    result = processFiles(files, directoryInfo.filePattern, template);
                } else {
                    log.debug("Nenhum arquivo encontrado em: {}", directoryInfo.directoryPath);
                }
            }
        }

        return result;
    }

    protected static File[] listFilesInDirectory(File dir) {
        if (dir == null) {
            return new File[0];
        }
        // The filter keeps regular files only, so subdirectories are never matched or processed.
        return dir.listFiles((d, name) -> {
            File f = new File(d, name);
            return f.isFile();
        });
    }

    protected boolean isValidDirectory(File dir, String directoryPath) {
        if (!dir.exists() || !dir.isDirectory()) {
            log.warn("Diretório não existe ou não é válido: {}", directoryPath);
            return false;
        }
        return true;
    }

    /**
     * With three matching names where one is not ready, one is processed and one fails, found is 3
     * and processed is 1; names that do not match count in neither.
     */
    protected int[] processFiles(File[] files, String filePattern, CollectorTemplateEntity template) {
        String filePatternRegex = wildcardToRegex(filePattern);
        log.debug("Padrão de arquivo: {} -> regex: {}", filePattern, filePatternRegex);

        int filesFound = 0;
        int filesProcessed = 0;

        for (File file : files) {
            if (processFileIfMatches(file, filePatternRegex, filePattern, template)) {
                filesFound++;
                filesProcessed++;
            } else if (fileProcessingService.matchesPattern(file.getName(), filePatternRegex)) {
                filesFound++;
            } else {
                log.debug("Arquivo {} não processado", file.getName());
            }
        }

        return new int[] { filesFound, filesProcessed };
    }

    protected boolean processFileIfMatches(File file, String filePatternRegex, String filePattern,
            CollectorTemplateEntity template) {
        if (!fileProcessingService.matchesPattern(file.getName(), filePatternRegex)) {
            log.debug("Arquivo {} não corresponde ao padrão {}", file.getName(), filePattern);
            return false;
        }
        return processFileWhenReady(file, filePattern, template);
    }

    protected boolean processFileWhenReady(File file, String filePattern, CollectorTemplateEntity template) {
        // Files not yet ready are skipped without an error so a later run can pick them up.
        if (!fileProcessingService.isFileReadyForProcessing(file)) {
            log.debug("Arquivo {} não está pronto para processamento. Será verificado na próxima execução.",
                    file.getName());
            return false;
        }

        try {
            log.debug("Arquivo {} corresponde ao padrão {} e está pronto. Processando...", file.getName(), filePattern);
            // The service's boolean decides whether the file counts as processed; an exception is
            // logged and counted as not processed so the loop goes on with the next file.
            return fileProcessingService.processFile(file, template);
        } catch (Exception e) {
            log.error("Erro ao processar arquivo: {}", file.getName(), e);
            return false;
        }
    }

    /**
     * Converte um padrão wildcard (como *.csv) para uma expressão regex.
     * Escapa caracteres especiais regex e converte * em .*
     */
    protected static String wildcardToRegex(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return pattern;
        }
        // Backslash is escaped first so the backslashes added for the other characters are not
        // doubled; ? is escaped as a literal, leaving * as the only wildcard.
        String escaped = pattern
                .replace("\\", "\\\\")
                .replace(".", "\\.")
                .replace("+", "\\+")
                .replace("?", "\\?")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("|", "\\|")
                .replace("[", "\\[")
                .replace("]", "\\]");
        // Done after escaping so the dot in .* stays a regex dot; *.csv becomes ^.*\.csv$.
        escaped = escaped.replace("*", ".*");
        return "^" + escaped + "$";
    }

    /**
     * Converte um padrão regex de volta para wildcard simples.
     * Converte .* de volta para * e desescapa caracteres regex.
     */
    protected static String regexToPath(String regex) {
        if (regex == null || regex.isEmpty()) {
            return regex;
        }
        String path = regex;
        path = ANCHOR_START_PATTERN.matcher(path).replaceAll("");
        path = ANCHOR_END_PATTERN.matcher(path).replaceAll("");
        // ".*" and every escape that wildcardToRegex adds are reversed.
        path = path.replace(".*", "*");
        // Double backslashes collapse before \. is unescaped, so an escaped Windows path such as
        // C:\\dados\\ becomes C:\dados\.
        path = path.replace("\\\\", "\\");
        path = path.replace("\\.", ".");
        path = path.replaceAll("\\\\([+?^${}()|\\[\\]])", "$1");

        return path;
    }

    /**
     * Loga erro de configuração apenas na primeira ocorrência.
     * Nas iterações seguintes, apenas finaliza a execução sem logar.
     */
    private void logConfigurationError(String errorMessage, JobExecutionLogEntity execution) {
        // Warns when the status is null or true and then marks it false, so a series of failing
        // runs logs the message once while the execution entry is still closed with the error
        // every time.
        if (lastConfigurationStatus.get() == null || Boolean.TRUE.equals(lastConfigurationStatus.get())) {
            log.warn(errorMessage);
            lastConfigurationStatus.set(false);
        }

        jobExecutionLogService.finishExecutionWithError(execution, errorMessage);
    }

    /**
     * Método para resetar a flag de execução.
     */
    public void resetExecutionFlag() {
        // Clears the guard without checking whether a run is active.
        isExecuting.set(false);
    }

    /**
     * Método para resetar o status de configuração, reiniciando o ciclo de logs.
     */
    public void resetConfigurationStatus() {
        // Back to null, so the next configuration failure is warned about again.
        lastConfigurationStatus.set(null);
    }

    /**
     * Directory and wildcard file pattern produced by extractDirectoryAndPattern; directoryPath
     * keeps its trailing separator so files are listed from it directly.
     */
    protected static class DirectoryInfo {
        protected final String directoryPath;
        protected final String filePattern;

        DirectoryInfo(String directoryPath, String filePattern) {
            this.directoryPath = directoryPath;
            this.filePattern = filePattern;
        }
    }
}
