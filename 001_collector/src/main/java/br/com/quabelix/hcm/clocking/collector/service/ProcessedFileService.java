package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.ProcessedFileDto;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessedFileEntity;
import br.com.quabelix.hcm.clocking.collector.repository.ProcessedFileRepository;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço para operações de negócio relacionadas a arquivos processados.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ProcessedFileService {

    private final ProcessedFileRepository repository;

    /**
     * Busca todos os arquivos processados com paginação.
     *
     * @param pageable parâmetros de paginação
     * @return página de DTOs de arquivos processados
     */
    public Page<ProcessedFileDto> findAll(Pageable pageable) {
        // Returns rows in the order the pageable asks for, with no default sort; the other
        // listings here are sorted in the repository.
        return repository.findAll(pageable)
                .map(ProcessedFileService::toDto);
    }

    /**
     * Busca um arquivo processado pelo ID.
     *
     * @param id ID do arquivo processado
     * @return Optional com o DTO do arquivo processado se encontrado
     */
    public Optional<ProcessedFileDto> findById(UUID id) {
        return repository.findById(id)
                .map(ProcessedFileService::toDto);
    }

    /**
     * Busca arquivos processados por status com paginação.
     *
     * @param status status do processamento
     * @param pageable parâmetros de paginação
     * @return página de DTOs de arquivos processados
     */
    public Page<ProcessedFileDto> findByStatus(ProcessStatus status, Pageable pageable) {
        return repository.findByStatus(status, pageable)
                .map(ProcessedFileService::toDto);
    }

    /**
     * Busca arquivos processados em um intervalo de datas com paginação.
     *
     * @param startDate data inicial
     * @param endDate data final
     * @param pageable parâmetros de paginação
     * @return página de DTOs de arquivos processados
     */
    public Page<ProcessedFileDto> findByProcessedDateBetween(
            LocalDateTime startDate,
            LocalDateTime endDate,
            Pageable pageable) {
        // The date bounds are passed straight through; whether each end is inclusive and what null
        // does are decided by the repository query.
        return repository.findByProcessedDateBetween(startDate, endDate, pageable)
                .map(ProcessedFileService::toDto);
    }

    /**
     * Busca arquivos processados por ID do template de coletor com paginação.
     *
     * @param templateId ID do template de coletor
     * @param pageable parâmetros de paginação
     * @return página de DTOs de arquivos processados
     */
    public Page<ProcessedFileDto> findByCollectorTemplateId(UUID templateId, Pageable pageable) {
        return repository.findByCollectorTemplateId(templateId, pageable)
                .map(ProcessedFileService::toDto);
    }

    /**
     * Converte uma entidade ProcessedFileEntity para ProcessedFileDto.
     *
     * @param entity entidade a ser convertida
     * @return DTO correspondente
     */
    protected static ProcessedFileDto toDto(ProcessedFileEntity entity) {
        // A file with no template gives null id and null name, and does not fail.
        UUID templateId = null;
        String templateName = null;
        // Reading the template while building the DTO needs an open session if it is lazily
        // loaded; the read-only transaction keeps it open for these methods.
        if (entity.getCollectorTemplate() != null) {
            templateId = entity.getCollectorTemplate().getId();
            templateName = entity.getCollectorTemplate().getName();
        }

        return ProcessedFileDto.builder()
                .id(entity.getId())
                .fileName(entity.getFileName())
                .filePath(entity.getFilePath())
                .fileHash(entity.getFileHash())
                .collectorTemplateId(templateId)
                .collectorTemplateName(templateName)
                .processedDate(entity.getProcessedDate())
                .status(entity.getStatus())
                .errorMessage(entity.getErrorMessage())
                .fileId(entity.getFileId())
                .version(entity.getVersion())
                .summaryId(entity.getSummaryId())
                .retryCount(entity.getRetryCount())
                .lastAttemptDate(entity.getLastAttemptDate())
                .build();
    }
}
