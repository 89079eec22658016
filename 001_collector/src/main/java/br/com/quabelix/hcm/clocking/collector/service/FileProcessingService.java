package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.dto.BlobServiceUploadResponseDto;
import br.com.quabelix.hcm.clocking.collector.dto.ClockingEventFileDto;
import br.com.quabelix.hcm.clocking.collector.dto.ClockingEventReaderResponseDto;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessedFileEntity;
import br.com.quabelix.hcm.clocking.collector.enums.ErrorType;
import br.com.quabelix.hcm.clocking.collector.enums.FileSuffixType;
import br.com.quabelix.hcm.clocking.collector.exception.AuthenticationException;
import br.com.quabelix.hcm.clocking.collector.exception.BlobServiceException;
import br.com.quabelix.hcm.clocking.collector.exception.ClockingEventReaderException;
import br.com.quabelix.hcm.clocking.collector.exception.SeniorXApiException;
import br.com.quabelix.hcm.clocking.collector.repository.ProcessedFileRepository;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço responsável pelo processamento de arquivos de marcações.
 * Gerencia o fluxo completo de upload, processamento e organização dos arquivos processados.
 *
 * <h2>Fluxo de Retentativas</h2>
 * <ol>
 *   <li><strong>Primeira Tentativa:</strong> Arquivo é detectado e tentativas = 1</li>
 *   <li><strong>Intervalo de Retentativa:</strong> {@link #MINUTES_RETRY_INTERVAL} minutos
 *       entre tentativas</li>
 *   <li><strong>Incremento:</strong> A cada nova tentativa, o contador de tentativas é incrementado</li>
 *   <li><strong>Limite Máximo:</strong> Após {@link ApiConstants#MAX_RETRY_COUNT} tentativas,
 *       o arquivo é marcado como erro e movido para processados com sufixo {@link #ERROR_SUFFIX}</li>
 * </ol>
 *
 * O método {@link #hasMinimumRetryInterval(ProcessedFileEntity)} controla o intervalo mínimo
 * entre tentativas.
 */
@Service
@AllArgsConstructor
public class FileProcessingService {

    private static final Logger log = LogManager.getLogger(FileProcessingService.class);

    /**
     * This is the upper bound for the numbered fallback names in generateUniqueFileName.
     */
    private static final int LIMITE_ITERACTIONS = 1000;

    // Constantes de pasta
    private static final String PROCESSED_FOLDER_NAME = "processados";
    private static final DateTimeFormatter DATE_FOLDER_FORMATTER = DateTimeFormatter.ofPattern("MMyyyy");

    // Constantes HTTP Status
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_UNAUTHORIZED = 401;
    private static final int STATUS_TOO_MANY_REQUESTS = 429;
    private static final int STATUS_INTERNAL_SERVER_ERROR = 500;

    // Sufixos de arquivo (baseados no enum FileSuffixType)
    static final String PROCESSED_SUFFIX = FileSuffixType.PROCESSED.getSuffix();
    static final String ERROR_SUFFIX = FileSuffixType.ERROR.getSuffix();
    static final String DUPLICATE_SUFFIX = FileSuffixType.DUPLICATE.getSuffix();

    // Mensagens de erro
    static final String AUTHENTICATION_ERROR_MSG = "Falha na autenticação";
    static final String AUTH_CONFIG_NOT_FOUND = "Configuração de autenticação não encontrada";
    static final String APP_KEY_SECRET_NOT_CONFIGURED = "Chave de acesso ou secret não configurados";
    static final String ERROR_CREATING_PROCESSED_FOLDER = "Erro ao criar pasta de arquivos processados";
    static final String ACCESS_TOKEN_NOT_RETURNED = "Token de acesso não retornado";
    static final String RETRY_LIMIT_EXCEEDED = "Arquivo {} atingiu o limite de {} tentativas. Marcando como erro permanente.";
    static final String PROCESSING_RETRY = "Tentativa {} de processamento do arquivo {}";
    static final String SUCCESS_LOG = "Arquivo {} processado com sucesso. SummaryId: {}";
    static final String FILE_EMPTY = "Arquivo vazio ou não pôde ser lido: {}";
    static final String ERROR_RENAMING_FILE = "Erro ao renomear arquivo {}: {}";
    static final String ERROR_RENAMING_ERROR_FILE = "Erro ao renomear arquivo com erro {}: {}";
    static final String ERROR_RENAMING_DUPLICATE_FILE = "Erro ao renomear arquivo duplicado {}: {}";

    // Constantes de tempo
    static final long SECONDS_IN_MINUTE = 60L;
    static final long MINUTES_FILE_AGE_CHECK = 1L;
    static final long MINUTES_RETRY_INTERVAL = 5L;
    static final long MILLIS_IN_SECOND = 1000L;

    // Extensões de arquivo aceitas
    private static final Set<String> ALLOWED_EXTENSIONS = Set.of(".txt", ".afd");

    static final long FILE_STABILITY_CHECK_WAIT_MILLIS = 2000L;

    static final String UNSUPPORTED_EXTENSION_MSG = "Arquivo {} possui extensão não suportada. Apenas .txt e .afd são aceitos. Movendo para erro.";

    /**
     * This returns 60 × 1000 = 60000 ms, one minute. It does not use MINUTES_RETRY_INTERVAL.
     */
    public long getRetryDelayMillis() {
        return SECONDS_IN_MINUTE * MILLIS_IN_SECOND;
    }

    private final ProcessedFileRepository processedFileRepository;
    private final BlobServiceService blobServiceService;
    private final ClockingEventReaderService clockingEventReaderService;

    /**
     * Processa um arquivo de marcações completo.
     * Orquestra todas as etapas: upload, processamento e renomeio.
     * Valida extensão do arquivo antes de qualquer processamento (deve ser .txt ou .afd).
     * Utiliza o hash do arquivo para verificar duplicatas antes de fazer upload.
     *
     * <p><strong>Fluxo de tratamento por tipo de erro:</strong></p>
     * <ol>
     *   <li>{@link SeniorXApiException} → {@link #handlePlatformError}</li>
     *   <li>Erro de autenticação → {@link #handleAuthenticationError}</li>
     *   <li>Erro HTTP 4xx permanente (ex: 400 Bad Request) → {@link #handleInvalidContentError}</li>
     *   <li>Qualquer outro {@link RuntimeException} → {@link #handleGenericRuntimeError}</li>
     *   <li>Exception checked → {@link #handleProcessingError}</li>
     * </ol>
     *
     * <p><strong>Casos especiais:</strong></p>
     * <ul>
     *   <li>Arquivo com extensão não suportada: registrado como erro e movido para processados
     *       (como duplicata se o mesmo conteúdo já estava registrado).</li>
     *   <li>Arquivo duplicado (hash já processado com sucesso): marcado como duplicado e movido com
     *       sufixo {@link #DUPLICATE_SUFFIX}.</li>
     *   <li>Arquivo com erro de conteúdo inválido (HTTP 4xx permanente): movido para processados
     *       com sufixo {@link #ERROR_SUFFIX} sem novas tentativas.</li>
     *   <li>Arquivo com erro de autenticação: mantido na pasta de origem para próxima execução.</li>
     * </ul>
     *
     * @param file o arquivo a ser processado
     * @param template o template do coletor com configurações de processamento
     * @return true se o arquivo foi processado com sucesso, false caso contrário
     */
    @Transactional
    public boolean processFile(File file, CollectorTemplateEntity template) {
        log.debug("Iniciando processamento do arquivo: {}", file.getName());

        // The extension is validated before any hashing or lookup, so unsupported files never
        // reach the upload path.
        if (!isAllowedFileExtension(file)) {
            log.error(UNSUPPORTED_EXTENSION_MSG, file.getName());
            // The extension error is persisted before either rename for the same reason:
            // persistExtensionError hashes the file from its current path, and that path is gone
            // once Files.move has run.
            boolean isDuplicate = persistExtensionError(file, template);
            if (isDuplicate) {
                log.warn("Arquivo {} possui extensão não suportada e mesmo conteúdo de arquivo já rejeitado. Movendo como duplicata.", file.getName());
                renameDuplicateFile(file);
            } else {
                renameErrorFile(file);
            }
            return false;
        }

        boolean successFile;
        try {
            String fileHash = calculateFileHash(file);
            ProcessedFileEntity processedFile = getOrCreateProcessedFile(file, template, fileHash);

            // A null record means the file was already dealt with (duplicate, fast-fail or waiting
            // for the retry interval). The && short-circuits so performFileProcessing is never
            // called for it, and the result is false.
            successFile = processedFile != null && performFileProcessing(file, template, processedFile);

        } catch (RuntimeException e) {
            successFile = handleRuntimeException(file, e);

        } catch (Exception e) {
            // The error type is recorded before the handler runs and while the file is still in
            // place. If the failure was an empty file, recordErrorType's own hash call throws
            // again and is only logged, so no error type is stored.
            recordErrorType(file, ErrorType.PROCESSING_ERROR);
            successFile = handleProcessingError(file, e);
        }
        return successFile;
    }

    /**
     * Trata exceções do tipo {@link RuntimeException} de acordo com o tipo de erro.
     * Para cada categoria de exceção, aplica a estratégia de tratamento apropriada.
     *
     * @param file o arquivo que gerou o erro
     * @param e a exceção de runtime
     * @return false em todos os casos, pois o processamento falhou
     */
    private boolean handleRuntimeException(File file, RuntimeException e) {
        boolean result;
        // SeniorXApiException is tested first, so it takes the platform path even if it were also
        // an AuthenticationException or a reader exception.
        if (e instanceof SeniorXApiException seniorXApiException) {
            result = handlePlatformError(file, seniorXApiException);
            recordErrorType(file, ErrorType.PLATFORM_ERROR);

        } else if (isAuthenticationError(e)) {
            result = handleAuthenticationError(file, e);
            recordErrorType(file, ErrorType.AUTHENTICATION);

        } else if (e instanceof ClockingEventReaderException readerEx
                && isPermanentHttpError(readerEx.getStatusCode())) {
            result = handleInvalidContentError(file, readerEx);
            recordErrorType(file, ErrorType.INVALID_CONTENT);
            // The move has to come after recordErrorType, because recordErrorType re-reads the
            // file at its original path to hash it. If the file were moved first, that read would
            // fail and INVALID_CONTENT would not be stored on the record.
            renameErrorFile(file);

        } else if (e instanceof ClockingEventReaderException readerEx) {
            log.warn("Arquivo {} falhou no leitor de marcações com status HTTP {} (não permanente). Tentativas serão mantidas.",
                    file.getName(), readerEx.getStatusCode());
            result = handleGenericRuntimeError(file, readerEx);
            recordErrorType(file, ErrorType.GENERIC_ERROR);

        } else {
            result = handleGenericRuntimeError(file, e);
            recordErrorType(file, ErrorType.GENERIC_ERROR);
        }
        return result;
    }

    /**
     * Obtém um registro existente de arquivo processado ou cria um novo.
     * Verifica se o arquivo já foi processado anteriormente.
     *
     *  - Se arquivo não existe: cria novo registro e retorna
     *  - Se arquivo existe com SUCCESS: salva registro DUPLICATE e move com sufixo {@link #DUPLICATE_SUFFIX}
     *  - Caso contrário: delega para {@link #handleExistingOrResetFile(File, ProcessedFileEntity)},
     *    que aplica o controle de limite de retentativas e fast-fail para erros permanentes
     *
     * @param file o arquivo a ser processado
     * @param template o template do coletor
     * @param fileHash hash SHA-256 do arquivo para verificar duplicatas
     * @return o registro de arquivo processado ou {@code null} se inválido
     */
    protected ProcessedFileEntity getOrCreateProcessedFile(File file, CollectorTemplateEntity template, String fileHash) {
        // DUPLICATE rows are excluded so a duplicate record can never become the reference for a
        // hash. Only the original SUCCESS, ERROR or PROCESSING row decides what happens next.
        Optional<ProcessedFileEntity> existingFile = processedFileRepository.findFirstByFileHashAndStatusNot(fileHash, ProcessStatus.DUPLICATE);

        if (existingFile.isEmpty()) {
            return createNewProcessedFile(file, template, fileHash);
        }

        ProcessedFileEntity existing = existingFile.get();

        if (existing.getStatus() == ProcessStatus.SUCCESS) {
            log.debug("Arquivo {} já foi processado com sucesso. Marcando como duplicado.", file.getName());
            // The move uses only the File object's name and path, so the record below still gets
            // the original name and absolute path.
            renameDuplicateFile(file);
            saveDuplicateRecord(file, template, fileHash);
            return null;
        }

        return handleExistingOrResetFile(file, existing);
    }

    /**
     * Trata registros existentes com status ERROR antes de enviá-los para
     * {@link #handleExistingFile(File, ProcessedFileEntity)}.
     *
     * <p>Aplica duas regras em ordem de prioridade:</p>
     * <ol>
     *   <li>Se o registro tem status ERROR e atingiu o limite de retentativas ({@link ApiConstants#MAX_RETRY_COUNT}):
     *       <ul>
     *         <li>Se o tipo de erro é permanente ({@link ErrorType#isPermanent()}):
     *             move o arquivo para processados com sufixo {@link #ERROR_SUFFIX} sem reprocessar (fast-fail).</li>
     *         <li>Se o tipo de erro é temporário: reseta o contador para 1 e reprocessa.</li>
     *       </ul>
     *   </li>
     *   <li>Caso contrário: delega para {@link #handleExistingFile},
     *       que aplica os guards de erro permanente, intervalo mínimo e limite de tentativas.</li>
     * </ol>
     *
     * @param file        o arquivo a ser re-tentado
     * @param existing    o registro de arquivo processado existente
     * @return o registro existente ou {@code null} se o arquivo não deve ser reprocessado
     */
    private ProcessedFileEntity handleExistingOrResetFile(File file, ProcessedFileEntity existing) {
        // A null retryCount skips this branch and falls through to the normal guards. Only an
        // ERROR record at or above MAX_RETRY_COUNT gets the permanent/temporary decision here.
        if (existing.getStatus() == ProcessStatus.ERROR && existing.getRetryCount() != null
                && existing.getRetryCount() >= ApiConstants.MAX_RETRY_COUNT) {

            // A null lastErrorType counts as temporary, so the record is reset rather than
            // fast-failed.
            if (existing.getLastErrorType() != null && existing.getLastErrorType().isPermanent()) {
                log.error("Arquivo {} (mesmo conteúdo de arquivo já rejeitado) possui conteúdo inválido. Movendo para erro sem reprocessar.", file.getName());
                renameErrorFile(file);
                return null;
            }

            log.info("Arquivo {} com status ERROR e {} tentativas. Resetando contador para reprocessamento.",
                    file.getName(), existing.getRetryCount());
            // A reset record is returned straight to processing. It does not pass through the
            // minimum-interval guard in validateFileForRetry, so the new attempt runs in this same
            // execution.
            resetProcessedFileForRetry(existing);
            return existing;
        }
        return handleExistingFile(file, existing);
    }

    /**
     * Trata um arquivo já processado anteriormente (em retry).
     * Incrementa o contador de tentativas e atualiza a data da última tentativa,
     * exceto quando o último erro foi de autenticação, em que o contador é mantido
     * para não desperdiçar uma tentativa do arquivo.
     *
     *  - Se último erro é permanente ({@link ErrorType#isPermanent()}):
     *    marca como ERROR e move para processados sem enviar ao serviço (fast-fail)
     *  - Se ainda não atingiu o intervalo mínimo entre tentativas: retorna null (ignora)
     *  - Se limite de {@link ApiConstants#MAX_RETRY_COUNT} foi atingido:
     *    marca como ERROR e move para processados com sufixo {@link #ERROR_SUFFIX}
     *  - Se último erro foi {@link ErrorType#AUTHENTICATION}: não incrementa o
     *    contador pois a falha anterior não foi causada pelo conteúdo do arquivo
     *  - Caso contrário: incrementa retryCount, atualiza lastAttemptDate e libera para novo processamento
     *
     * @param file o arquivo a ser validado para reprocessamento
     * @param existing o registro existente de arquivo processado
     * @return o registro existente pronto para reprocessamento, ou null se não aplicável
     */
    protected ProcessedFileEntity handleExistingFile(File file, ProcessedFileEntity existing) {
        ProcessedFileEntity guardResult = validateFileForRetry(file, existing);
        // validateFileForRetry returns either the same instance or null, so this test passes only
        // when every guard succeeded. existing.equals(null) is false, which means a blocked file
        // returns null here and is skipped by processFile.
        if (!existing.equals(guardResult)) {
            return guardResult;
        }

        // A null retryCount counts as 0, so the first counted retry stores 1.
        int currentRetryCount = existing.getRetryCount() != null ? existing.getRetryCount() : 0;
        boolean wasAuthenticationError = existing.getLastErrorType() == ErrorType.AUTHENTICATION;
        // An authentication failure does not use up an attempt. For example, with retryCount 2 and
        // last error AUTHENTICATION, the count stays at 2 while lastAttemptDate still moves
        // forward.
        if (!wasAuthenticationError) {
            existing.setRetryCount(currentRetryCount + 1);
        } else {
            log.debug("Última tentativa de {} foi erro de autenticação. Mantendo contador em {} e tentando novamente.",
                    file.getName(), existing.getRetryCount());
        }
        // lastAttemptDate is updated even when the counter is kept. This restarts the
        // MINUTES_RETRY_INTERVAL window for the next check.
        existing.setLastAttemptDate(LocalDateTime.now());

        log.debug(PROCESSING_RETRY, existing.getRetryCount(), file.getName());
        return existing;
    }

    /**
     * Valida se um registro de arquivo processado existente é elegível para nova
     * tentativa de processamento, verificando três condições em ordem de prioridade:
     *
     * <ol>
     *   <li>Guarda de erro permanente ({@link ErrorType#isPermanent()}): arquivos que
     *       tiveram conteúdo inválido recebem fast-fail imediato,
     *       sem enviar à plataforma.</li>
     *   <li>Guarda de intervalo mínimo: arquivos cuja última tentativa ocorreu há
     *       menos de {@link #MINUTES_RETRY_INTERVAL} minutos são ignorados.</li>
     *   <li>Guarda de limite de retentativas: arquivos que já atingiram
     *       {@link ApiConstants#MAX_RETRY_COUNT} tentativas são marcados como erro
     *       permanente.</li>
     * </ol>
     *
     * <p>Retorna o próprio {@code existing} quando todas as guardas passarem,
     * ou {@code null} quando qualquer guarda bloquear o reprocessamento.
     *
     * @param file o arquivo a ser validado
     * @param existing o registro existente de arquivo processado
     * @return o registro existente (elegível) ou {@code null} (bloqueado)
     */
    private ProcessedFileEntity validateFileForRetry(File file, ProcessedFileEntity existing) {
        ProcessedFileEntity result = existing;

        // The guard order matters. A permanent error fast-fails even inside the retry interval,
        // while the retry limit is only checked once the interval has passed.
        if (existing.getLastErrorType() != null && existing.getLastErrorType().isPermanent()) {
            log.error("Arquivo {} teve falha permanente de conteúdo inválido. Movendo para erro sem novas tentativas.", file.getName());
            markFileAsError(file, existing);
            result = null;
        } else if (!hasMinimumRetryInterval(existing)) {
            log.debug(
                    "Arquivo {} teve última tentativa há menos de {} minutos. " +
                            "Aguardando intervalo de retentativa.",
                    file.getName(), MINUTES_RETRY_INTERVAL);
            result = null;
        } else if (hasExceededRetryCount(existing)) {
            log.error(RETRY_LIMIT_EXCEEDED, file.getName(), ApiConstants.MAX_RETRY_COUNT);
            markFileAsError(file, existing);
            result = null;
        } else {
            log.debug("Arquivo {} apto para nova tentativa de processamento.", file.getName());
        }

        return result;
    }

    /**
     * Verifica se o contador de tentativas do arquivo atingiu ou ultrapassou
     * o limite máximo configurado em {@link ApiConstants#MAX_RETRY_COUNT}.
     * Trata valores nulos de {@code retryCount} como zero.
     *
     * @param existing o registro de arquivo processado a verificar
     * @return {@code true} se o limite de tentativas foi atingido
     */
    private static boolean hasExceededRetryCount(ProcessedFileEntity existing) {
        int currentRetryCount = existing.getRetryCount() != null ? existing.getRetryCount() : 0;
        // The limit is inclusive: retryCount equal to MAX_RETRY_COUNT already counts as exceeded.
        return currentRetryCount >= ApiConstants.MAX_RETRY_COUNT;
    }

    /**
     * Marca o arquivo como erro permanente, persistindo o status ERROR no banco
     * de dados e movendo o arquivo para a pasta de processados com sufixo {@link #ERROR_SUFFIX}.
     *
     * @param file o arquivo a ser marcado
     * @param existing o registro de arquivo processado a atualizar
     */
    private void markFileAsError(File file, ProcessedFileEntity existing) {
        // Only the status changes here. retryCount and lastErrorType keep their values, so a later
        // file with the same hash reaches the fast-fail or reset branch in
        // handleExistingOrResetFile.
        existing.setStatus(ProcessStatus.ERROR);
        processedFileRepository.save(existing);
        renameErrorFile(file);
    }

    /**
     * Salva um registro de arquivo duplicado.
     * Mantém o hash para evitar processamento futuro de duplicatas.
     *
     * @param file o arquivo
     * @param template o template
     * @param fileHash hash SHA-256 do arquivo
     */
    protected void saveDuplicateRecord(File file, CollectorTemplateEntity template, String fileHash) {
        ProcessedFileEntity duplicate = ProcessedFileEntity.builder()
                .fileName(file.getName())
                .filePath(file.getAbsolutePath())
                .fileHash(fileHash)
                .collectorTemplate(template)
                .processedDate(LocalDateTime.now())
                .status(ProcessStatus.DUPLICATE)
                .errorMessage("Arquivo duplicado. Um arquivo com o mesmo conteúdo já foi processado com sucesso.")
                .retryCount(1)
                .lastAttemptDate(LocalDateTime.now())
                .build();
        // The duplicate row keeps the same hash but is never chosen by
        // findFirstByFileHashAndStatusNot, so the SUCCESS row stays the reference.
        processedFileRepository.save(duplicate);
        log.debug("Registro de arquivo duplicado salvo para: {}", file.getName());
    }

    /**
     * Cria um novo registro de arquivo processado com status PROCESSING.
     *
     * @param file o arquivo
     * @param template o template
     * @param fileHash hash SHA-256 do arquivo
     * @return o registro criado
     */
    protected static ProcessedFileEntity createNewProcessedFile(File file, CollectorTemplateEntity template, String fileHash) {
        return ProcessedFileEntity.builder()
                .fileName(file.getName())
                .filePath(file.getAbsolutePath())
                .fileHash(fileHash)
                .collectorTemplate(template)
                .processedDate(LocalDateTime.now())
                .status(ProcessStatus.PROCESSING)
                .retryCount(1)
                .lastAttemptDate(LocalDateTime.now())
                .build();
    }

    /**
     * Reseta um registro de arquivo com status ERROR para que seja reprocessado.
     * Volta o status para PROCESSING, o contador de tentativas para 1 e limpa
     * o tipo do último erro e o summaryId.
     *
     * <p>Arquivos com erro permanente já foram filtrados antes desta chamada por
     * {@link #handleExistingOrResetFile}.
     *
     * @param processedFile o registro a ser resetado
     */
    protected void resetProcessedFileForRetry(ProcessedFileEntity processedFile) {
        processedFile.setStatus(ProcessStatus.PROCESSING);
        processedFile.setRetryCount(1);
        processedFile.setLastAttemptDate(LocalDateTime.now());
        processedFile.setLastErrorType(null);
        processedFile.setSummaryId(null);

        processedFileRepository.save(processedFile);
        log.debug("Arquivo {} resetado para reprocessamento. Status: PROCESSING, Tentativas: 1",
                processedFile.getFileName());
    }

    /**
     * Executa o fluxo completo de processamento de um arquivo que passou
     * pelas validações iniciais em {@link #processFile}.
     *
     * <p>Etapas executadas em ordem:</p>
     * <ol>
     *   <li>Atualiza o status do {@link ProcessedFileEntity} para {@code PROCESSING}
     *       e persiste no banco.</li>
     *   <li>Solicita uma URL de upload ao {@link BlobServiceService} e persiste
     *       o {@code fileId} e {@code version} retornados.</li>
     *   <li>Realiza o upload do conteúdo do arquivo para a URI retornada.</li>
     *   <li>Monta o {@link ClockingEventFileDto} e invoca o {@link ClockingEventReaderService}
     *       para processar as marcações.</li>
     *   <li>Atualiza o status para {@code SUCCESS}, persiste o {@code summaryId}
     *       e move o arquivo com o sufixo {@link #PROCESSED_SUFFIX}.</li>
     * </ol>
     *
     * Exceções não são capturadas aqui; propagam para que {@link #processFile}
     * as direcione para os handlers correspondentes.
     *
     * @param file o arquivo físico a ser processado
     * @param template a configuração do coletor que define o tipo de arquivo
     *                 e o collectorLayoutId
     * @param processedFile o registro de arquivo processado
     * @return {@code true} após conclusão bem-sucedida
     * @throws IOException se houver falha de I/O na leitura ou upload do arquivo
     * @see #getOrCreateProcessedFile
     * @see #processFile
     */
    protected boolean performFileProcessing(File file, CollectorTemplateEntity template, ProcessedFileEntity processedFile)
            throws IOException {
        // save returns the persisted instance, and later changes are applied to it. That is why
        // the parameter is reassigned.
        processedFile.setStatus(ProcessStatus.PROCESSING);
        processedFile = processedFileRepository.save(processedFile);

        BlobServiceUploadResponseDto uploadResponse = blobServiceService.requestUpload(file.getName());

        // A null response becomes a runtime exception. processFile then routes it to the generic
        // handler, and the attempt counts as a retry.
        if (uploadResponse == null) {
            throw new BlobServiceException("Upload response was null for file: " + file.getName());
        }

        processedFile.setFileId(uploadResponse.getFileId());
        processedFile.setVersion(uploadResponse.getVersion());
        // fileId and version are saved before the upload and the reader call. A failure after this
        // point still leaves them on the record.
        processedFileRepository.save(processedFile);

        blobServiceService.uploadFile(file, uploadResponse.getLocationURI());

        String rawLayoutId = template.getCollectorLayoutId();
        // A blank layout id is sent as null instead of an empty string.
        String collectorLayoutId = (rawLayoutId != null && !rawLayoutId.isBlank()) ? rawLayoutId : null;

        ClockingEventFileDto clockingEventFile = ClockingEventFileDto.builder()
                .fileName(file.getName())
                .fileType(template.getFileType())
                .collectorLayoutId(collectorLayoutId)
                .fileId(uploadResponse.getFileId())
                .version(uploadResponse.getVersion())
                .build();

        log.debug("Enviando arquivo {} para clockingEventReader. FileId: {}, Version: {}, FileType: {}, CollectorLayoutId: {}",
                file.getName(), uploadResponse.getFileId(), uploadResponse.getVersion(), template.getFileType(), collectorLayoutId);

        ClockingEventReaderResponseDto readerResponse =
                clockingEventReaderService.processClockingEvents(Collections.singletonList(clockingEventFile));

        // A null reader response throws here, before SUCCESS is saved. The failure is then handled
        // as a generic runtime error.
        processedFile.setSummaryId(readerResponse.getSummaryId());
        processedFile.setStatus(ProcessStatus.SUCCESS);
        processedFileRepository.save(processedFile);

        // The move happens after SUCCESS is committed to the entity. If the move fails, it is only
        // logged and the file stays in the source folder; the next run then finds the SUCCESS hash
        // and moves it as a duplicate.
        renameProcessedFile(file);
        log.debug(SUCCESS_LOG, file.getName(), readerResponse.getSummaryId());

        return true;
    }

    /**
     * Trata o cenário de conteúdo inválido devido a erro HTTP 4xx permanente.
     *
     * O arquivo não possui conteúdo válido para o layout informado; reenviá-lo
     * resultará na mesma falha. Este método apenas registra o erro.
     *
     * @param file o arquivo com conteúdo inválido
     * @param e a exceção de runtime
     * @return false, pois o arquivo não pôde ser processado
     */
    protected boolean handleInvalidContentError(File file, RuntimeException e) {
        log.error(
                "Arquivo {} possui conteúdo inválido para processamento. " +
                        "Não serão realizadas novas tentativas. Erro: {}",
                file.getName(), e.getMessage());
        return false;
    }

    /**
     * Determina se o status HTTP indica um erro permanente de cliente (4xx)
     * que não deve ser retentado.
     *
     * <p>Exclui explicitamente:</p>
     * <ul>
     *   <li>{@link #STATUS_UNAUTHORIZED} (401): erro de autenticação, temporário.</li>
     *   <li>{@link #STATUS_TOO_MANY_REQUESTS} (429): rate limiting, temporário.</li>
     * </ul>
     *
     * <p>Todos os demais status 4xx (400, 403, 404, 409, 422, etc.) são
     * tratados como erros permanentes de conteúdo inválido.</p>
     *
     * @param statusCode o código de status HTTP a verificar
     * @return {@code true} se o erro é permanente e não deve ser retentado
     */
    private static boolean isPermanentHttpError(int statusCode) {
        // Only 4xx counts as permanent, excluding 401 and 429. Examples: 400, 403 and 422 give
        // true; 401, 429, 399 and 500 give false.
        return statusCode >= STATUS_BAD_REQUEST
                && statusCode < STATUS_INTERNAL_SERVER_ERROR
                && statusCode != STATUS_UNAUTHORIZED
                && statusCode != STATUS_TOO_MANY_REQUESTS;
    }

    /**
     * Trata erros de autenticação com a plataforma Senior X.
     * Registra o erro e mantém o arquivo na pasta de origem.
     *
     * @param file o arquivo que gerou o erro de autenticação
     * @param e a exceção de runtime
     * @return false, pois o processamento não foi bem-sucedido
     */
    protected boolean handleAuthenticationError(File file, RuntimeException e) {
        if (!isAuthenticationError(e)) {
            return false;
        }

        log.warn("Erro de autenticação ao processar arquivo {}. Sistema não em estado válido para processar arquivos. Tentando na próxima execução.", file.getName(), e);
        return false;
    }

    /**
     * Trata erros específicos da plataforma Senior X.
     * Registra o erro e mantém o arquivo na pasta de origem para reprocessamento.
     *
     * @param file o arquivo que gerou o erro
     * @param e a exceção da plataforma
     * @return false, pois o processamento não foi bem-sucedido
     */
    protected boolean handlePlatformError(File file, SeniorXApiException e) {
        log.error("Erro na plataforma Senior X ao processar arquivo: {}", file.getName(), e);
        return false;
    }

    /**
     * Trata erros genéricos de execução (RuntimeException).
     * Registra o erro e retorna false para tentar novamente.
     *
     * @param file o arquivo que gerou o erro
     * @param e a exceção de execução
     * @return false, pois o processamento não foi bem-sucedido
     */
    protected boolean handleGenericRuntimeError(File file, RuntimeException e) {
        log.error("Erro ao processar arquivo: {}", file.getName(), e);
        return false;
    }

    /**
     * Trata erros do pipeline de processamento que não são {@link RuntimeException}
     * (exceções verificadas, ex: {@code IOException} de leitura do arquivo).
     *
     * <p>Registra o erro e retorna false para tentar novamente.</p>
     *
     * @param file o arquivo que gerou o erro
     * @param e    a exceção verificada lançada durante o processamento
     * @return false, pois o processamento não foi bem-sucedido
     */
    protected boolean handleProcessingError(File file, Exception e) {
        log.error("Erro ao processar arquivo: {}", file.getName(), e);
        return false;
    }

    /**
     * Verifica se a exceção é um erro de autenticação.
     */
    boolean isAuthenticationError(Exception e) {
        return e instanceof AuthenticationException;
    }

    /**
     * Verifica se a extensão do arquivo é suportada pelo sistema.
     * O sistema aceita apenas arquivos com extensão {@code .txt} ou {@code .afd}.
     *
     * @param file o arquivo a validar
     * @return {@code true} se a extensão é suportada, {@code false} caso contrário
     */
    boolean isAllowedFileExtension(File file) {
        // Lower-casing makes ".TXT" and ".Afd" valid too. The check is a plain endsWith, so
        // "x.afd" passes and "x.afd.bak" does not.
        String lowerName = file.getName().toLowerCase();
        return ALLOWED_EXTENSIONS.stream().anyMatch(lowerName::endsWith);
    }

    /**
     * Calculates SHA-256 hash of file content.
     *
     * @param file the file to hash
     * @return hex-encoded SHA-256 hash
     * @throws IOException if file cannot be read or is empty
     */
    String calculateFileHash(File file) throws IOException {
        byte[] fileBytes = Files.readAllBytes(file.toPath());

        // An empty file is rejected as an IOException, so it takes the checked-exception path and
        // is retried like any other processing error.
        if (fileBytes.length == 0) {
            throw new IOException(FILE_EMPTY + file.getName());
        }

        // The hex SHA-256 string is the duplicate key used by every lookup in this class. Files
        // with the same bytes share one record regardless of their name.
        return Hashing.sha256().hashBytes(fileBytes).toString();
    }

    /**
     * Cria a pasta {@code processados/MMAAAA} dentro do diretório pai informado.
     * A pasta é criada apenas se ainda não existir; caso contrário, apenas retorna o path.
     *
     * @param parentPath diretório pai onde a subpasta será criada
     * @return path da pasta criada
     */
    protected Path createProcessedFolder(Path parentPath) {
        // The folder name uses the month and four-digit year of the move, for example
        // processados/03YYYY for the third month. A file is placed by when it was moved, not by
        // when it was created.
        String today = LocalDate.now().format(DATE_FOLDER_FORMATTER);
        Path processedFolderPath = parentPath.resolve(PROCESSED_FOLDER_NAME).resolve(today);

        try {
            if (!Files.exists(processedFolderPath)) {
                Files.createDirectories(processedFolderPath);
                log.info("Pasta '{}' criada em: {}", PROCESSED_FOLDER_NAME, processedFolderPath);
            }
        } catch (IOException e) {
            // A failure to create the folder is only logged and the path is still returned. The
            // following Files.move then throws, and the calling rename method catches that.
            log.error("Erro ao criar pasta de arquivos processados: {}", processedFolderPath, e);
        }

        return processedFolderPath;
    }

    /**
     * Gera um nome de arquivo único em {@code parentPath}.
     * Tenta primeiro {@code originalFileName + suffix}.
     * Se já existir, incrementa um contador: {@code originalFileName.1 + suffix},
     * {@code originalFileName.2 + suffix}, etc. até encontrar um nome livre, no máximo
     * {@link #LIMITE_ITERACTIONS} vezes; depois disso retorna o nome base.
     *
     * @param originalFileName nome original do arquivo (sem sufixo)
     * @param suffix sufixo a ser concatenado
     * @param parentPath pasta onde o nome será verificado
     * @return nome de arquivo único
     */
    protected String generateUniqueFileName(String originalFileName, String suffix, Path parentPath) {
        String baseFileName = originalFileName + suffix;
        Path targetPath = parentPath.resolve(baseFileName);

        if (!Files.exists(targetPath)) {
            return baseFileName;
        }

        // Example: if "a.txt" plus the suffix exists, the names tried are "a.txt.1" plus the
        // suffix, then "a.txt.2" plus the suffix, and so on, up to LIMITE_ITERACTIONS (1000).
        int sequence = 1;
        do {
            String sequentialFileName = originalFileName + "." + sequence + suffix;
            Path sequentialPath = parentPath.resolve(sequentialFileName);

            if (!Files.exists(sequentialPath)) {
                log.debug("Arquivo {} já existe. Usando nome sequencial: {}", baseFileName, sequentialFileName);
                return sequentialFileName;
            }
            sequence++;
        } while (sequence <= LIMITE_ITERACTIONS);

        log.error("Não foi possível gerar nome único após {} tentativas para arquivo {}", LIMITE_ITERACTIONS, originalFileName);
        // The base name returned here already exists. For processed and error moves, Files.move
        // without options throws and the failure is logged, so the file stays put.
        return baseFileName;
    }

    /**
     * Move o arquivo processado com sucesso para a pasta de processados com sufixo
     * {@link #PROCESSED_SUFFIX}.
     *
     * @param file arquivo a ser movido
     */
    void renameProcessedFile(File file) {
        try {
            String fileName = file.getName();
            Path parentPath = file.toPath().getParent();
            Path processedFolderPath = createProcessedFolder(parentPath);
            String newFileName = generateUniqueFileName(fileName, PROCESSED_SUFFIX, processedFolderPath);

            Path sourcePath = file.toPath();
            Path targetPath = processedFolderPath.resolve(newFileName);
            // Without copy options this move fails if the target exists. The exception is caught
            // below, and the source file stays where it is.
            Files.move(sourcePath, targetPath);

            log.debug("Arquivo movido de {} para processados/{}", fileName, newFileName);

        } catch (Exception e) {
            log.error(ERROR_RENAMING_FILE, file.getName(), e.getMessage(), e);
        }
    }

    /**
     * Move o arquivo com falha permanente para a pasta de processados com sufixo
     * {@link #ERROR_SUFFIX}.
     *
     * @param file arquivo a ser movido
     */
    void renameErrorFile(File file) {
        try {
            String fileName = file.getName();
            Path parentPath = file.toPath().getParent();
            Path processedFolderPath = createProcessedFolder(parentPath);
            String newFileName = generateUniqueFileName(fileName, ERROR_SUFFIX, processedFolderPath);

            Path sourcePath = file.toPath();
            Path targetPath = processedFolderPath.resolve(newFileName);
            Files.move(sourcePath, targetPath);

            log.debug("Arquivo com erro movido de {} para processados/{}", fileName, newFileName);

        } catch (Exception e) {
            log.error(ERROR_RENAMING_ERROR_FILE, file.getName(), e.getMessage(), e);
        }
    }

    /**
     * Move o arquivo duplicado para a pasta de processados com sufixo
     * {@link #DUPLICATE_SUFFIX}.
     *
     * @param file arquivo duplicado a ser movido
     */
    void renameDuplicateFile(File file) {
        try {
            String fileName = file.getName();
            Path parentPath = file.toPath().getParent();
            Path processedFolderPath = createProcessedFolder(parentPath);
            String newFileName = generateUniqueFileName(fileName, DUPLICATE_SUFFIX, processedFolderPath);

            Path sourcePath = file.toPath();
            Path targetPath = processedFolderPath.resolve(newFileName);
            // REPLACE_EXISTING is used only for duplicates. If the unique-name search gave up, an
            // existing file with the same target name is overwritten.
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);

            log.debug("Arquivo duplicado movido de {} para processados/{}", fileName, newFileName);

        } catch (Exception e) {
            log.error(ERROR_RENAMING_DUPLICATE_FILE, file.getName(), e.getMessage(), e);
        }
    }

    /**
     * Verifica se o nome do arquivo corresponde ao padrão especificado.
     * Ignora arquivos que já possuem sufixos de processamento conhecidos.
     *
     * @param fileName nome do arquivo
     * @param pattern padrão regex
     * @return true se o arquivo corresponde ao padrão e não possui sufixo de processamento
     */
    public boolean matchesPattern(String fileName, String pattern) {
        // The suffix check runs before the regex, so files already renamed with a processing
        // suffix never match again, even if the pattern would accept them.
        if (hasProcessingSuffix(fileName)) {
            log.trace("Arquivo {} ignorado pois contém sufixo de processamento", fileName);
            return false;
        }

        try {
            // matches() must match the whole name, not just part of it. An invalid regex is caught
            // below and rejects the file instead of failing the scan.
            Pattern regex = Pattern.compile(pattern);
            return regex.matcher(fileName).matches();
        } catch (Exception e) {
            log.error("Erro ao verificar padrão de arquivo", e);
            return false;
        }
    }

    /**
     * Verifica se o nome do arquivo possui sufixo de processamento conhecido.
     *
     * @param fileName nome do arquivo
     * @return true se o arquivo possui sufixo de processamento
     */
    boolean hasProcessingSuffix(String fileName) {
        return FileSuffixType.hasProcessingSuffix(fileName);
    }

    /**
     * Verifica se um arquivo está pronto para processamento.
     * Realiza duas verificações principais:
     * <ol>
     *   <li>O arquivo existe, é um arquivo válido e tem mais de 1 minuto</li>
     *   <li>O tamanho do arquivo é estável (não está sendo escrito)</li>
     * </ol>
     *
     * @param file       o arquivo a ser verificado
     * @return true se o arquivo está pronto para processamento, false caso contrário
     */
    public boolean isFileReadyForProcessing(File file) {
        if (!isValidFile(file)) {
            return false;
        }

        // The age check runs first, so the 2-second sleep only happens for files that are already
        // old enough.
        return hasMinimumAge(file) && isFileSizeStable(file);
    }

    /**
     * Verifica se o arquivo é válido.
     *
     * @param file o arquivo a ser verificado
     * @return true se o arquivo é válido, false caso contrário
     */
    protected boolean isValidFile(File file) {
        if (!file.exists() || !file.isFile()) {
            log.debug("Arquivo {} não existe ou não é um arquivo válido", file.getName());
            return false;
        }
        return true;
    }

    /**
     * Verifica se o arquivo tem a idade mínima necessária.
     *
     * @param file o arquivo a ser verificado
     * @return true se o arquivo tem mais de 1 minuto, false caso contrário
     */
    protected boolean hasMinimumAge(File file) {
        long lastModified = file.lastModified();
        long currentTime = System.currentTimeMillis();
        // With the current constants this is 1 × 60 × 1000 = 60000 ms. A file modified less than a
        // minute ago is skipped.
        long minimumAgeInMillis = MINUTES_FILE_AGE_CHECK * SECONDS_IN_MINUTE * MILLIS_IN_SECOND;

        if ((currentTime - lastModified) < minimumAgeInMillis) {
            log.debug("Arquivo {} foi modificado há menos de {} minutos. Aguardando estabilização.",
                    file.getName(), MINUTES_FILE_AGE_CHECK);
            return false;
        }

        log.debug("Arquivo {} está pronto para processamento", file.getName());
        return true;
    }

    /**
     * Verifica se o tamanho do arquivo é estável (não está sendo escrito).
     *
     * @param file o arquivo a ser verificado
     * @return true se o tamanho do arquivo é estável, false caso contrário
     */
    protected boolean isFileSizeStable(File file) {
        try {
            long initialSize = file.length();
            // This blocks the calling thread for FILE_STABILITY_CHECK_WAIT_MILLIS (2000 ms) for
            // each file checked.
            Thread.sleep(FILE_STABILITY_CHECK_WAIT_MILLIS);
            long finalSize = file.length();

            return checkSizeStability(file, initialSize, finalSize);

        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see the interruption. The
            // file counts as not ready.
            Thread.currentThread().interrupt();
            log.warn("Verificação de estabilidade do arquivo {} foi interrompida", file.getName());
            return false;
        } catch (Exception e) {
            log.error("Erro ao verificar estabilidade do arquivo {}", file.getName(), e);
            return false;
        }
    }

    /**
     * Verifica se o tamanho inicial é igual ao tamanho final do arquivo.
     *
     * @param file o arquivo verificado
     * @param initialSize tamanho inicial em bytes
     * @param finalSize tamanho final em bytes
     * @return true se os tamanhos são iguais, false caso contrário
     */
    protected boolean checkSizeStability(File file, long initialSize, long finalSize) {
        boolean stable = initialSize == finalSize;

        if (!stable) {
            log.debug("Tamanho do arquivo {} mudou de {} para {} bytes. Arquivo ainda sendo escrito.",
                    file.getName(), initialSize, finalSize);
        }

        return stable;
    }

    /**
     * Verifica se respeita o intervalo mínimo entre tentativas de reprocessamento.
     *
     * @param processedFile o arquivo processado para verificar
     * @return {@code true} se pode reprocessar, {@code false} se ainda não passou tempo mínimo
     */
    protected boolean hasMinimumRetryInterval(ProcessedFileEntity processedFile) {
        // A record with no attempt date can always be retried.
        if (processedFile.getLastAttemptDate() == null) {
            return true;
        }

        LocalDateTime lastAttempt = processedFile.getLastAttemptDate();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime minimumRetryTime = lastAttempt.plusMinutes(MINUTES_RETRY_INTERVAL);

        // The boundary counts as allowed. With a last attempt at 10:00 and an interval of 5
        // minutes, a retry is possible from exactly 10:05.
        boolean canRetry = now.isAfter(minimumRetryTime) || now.isEqual(minimumRetryTime);

        if (!canRetry) {
            log.debug("Arquivo {} não pode ser reprocessado ainda. " +
                            "Última tentativa: {}. Próxima tentativa após: {}",
                    processedFile.getFileName(),
                    lastAttempt,
                    minimumRetryTime);
        }

        return canRetry;
    }

    /**
     * Remove registros de arquivos processados que ultrapassaram o limite de dias.
     * A limpeza é baseada na última tentativa de processamento (lastAttemptDate).
     *
     * @param daysThreshold limite em dias para retenção dos registros
     * @return quantidade de registros deletados
     */
    @Transactional
    public Long deleteOldProcessedFiles(Integer daysThreshold) {
        // A null daysThreshold fails on unboxing. A negative value puts the cutoff in the future,
        // so every record with an earlier attempt date is deleted.
        LocalDateTime cutoffDate = LocalDateTime.now().minusDays(daysThreshold);

        log.debug("Iniciando limpeza de arquivos processados com última tentativa anterior a {}", cutoffDate);

        Long deletedCount = processedFileRepository.deleteByLastAttemptDateBefore(cutoffDate);

        if (deletedCount != null && deletedCount > 0) {
            log.debug("Limpeza concluída: {} registros de arquivos processados foram deletados", deletedCount);
        } else {
            log.debug("Nenhum registro antigo encontrado para limpeza");
        }

        // The count is returned as the repository gives it, which may be null. The log branch
        // above treats null like zero.
        return deletedCount;
    }

    /**
     * Registra um arquivo com extensão não suportada como erro de conteúdo inválido.
     *
     * @return {@code true} se já existia registro com o mesmo hash
     */
    private boolean persistExtensionError(File file, CollectorTemplateEntity template) {
        try {
            String fileHash = calculateFileHash(file);
            // This lookup has no status filter, unlike the one in getOrCreateProcessedFile. Any
            // earlier row with this hash, including a DUPLICATE or a previous extension error,
            // makes the file move with the duplicate suffix.
            boolean existed = processedFileRepository.existsByFileHash(fileHash);
            ProcessedFileEntity entity = ProcessedFileEntity.builder()
                    .fileName(file.getName())
                    .filePath(file.getAbsolutePath())
                    .fileHash(fileHash)
                    .collectorTemplate(template)
                    .processedDate(LocalDateTime.now())
                    .retryCount(1)
                    .lastAttemptDate(LocalDateTime.now())
                    .status(ProcessStatus.ERROR)
                    .lastErrorType(ErrorType.INVALID_CONTENT)
                    .build();
            processedFileRepository.save(entity);
            return existed;
        } catch (Exception e) {
            // On any failure, such as an empty or unreadable file or a repository error, false is
            // returned. The caller then treats the file as not a duplicate and moves it with the
            // error suffix.
            log.warn("Não foi possível persistir erro de extensão para arquivo {}: {}", file.getName(), e.getMessage());
            return false;
        }
    }

    /**
     * Grava o tipo do último erro no registro do arquivo; erros permanentes também
     * marcam o registro como ERROR.
     */
    private void recordErrorType(File file, ErrorType errorType) {
        try {
            // The hash is recalculated from disk, so this only works while the file is still at
            // its original path and still has the same bytes.
            String fileHash = calculateFileHash(file);
            Optional<ProcessedFileEntity> existingFile =
                    processedFileRepository.findFirstByFileHashAndStatusNot(fileHash, ProcessStatus.DUPLICATE);

            if (existingFile.isPresent()) {
                ProcessedFileEntity entity = existingFile.get();
                entity.setLastErrorType(errorType);
                // Temporary error types leave the status unchanged. A record can therefore stay
                // PROCESSING and still go through the retry guards on the next run.
                if (errorType.isPermanent()) {
                    entity.setStatus(ProcessStatus.ERROR);
                }
                processedFileRepository.save(entity);
                log.debug("Tipo de erro registrado para arquivo {}: {}", file.getName(), errorType);
            }
        } catch (Exception e) {
            log.warn("Não foi possível registrar tipo de erro '{}' para arquivo {}: {}",
                    errorType, file.getName(), e.getMessage());
        }
    }

}
