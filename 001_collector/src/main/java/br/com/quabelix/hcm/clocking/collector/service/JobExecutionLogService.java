package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.JobExecutionLogDto;
import br.com.quabelix.hcm.clocking.collector.entity.JobExecutionLogEntity;
import br.com.quabelix.hcm.clocking.collector.repository.JobExecutionLogRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço para gerenciamento de logs de execução de jobs.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class JobExecutionLogService {

    /**
     * Each job run gets one row: it is created at start and updated in place at the end.
     */
    private final JobExecutionLogRepository jobExecutionLogRepository;

    /**
     * Inicia a execução de um job e cria um log inicial.
     *
     * @return entidade do log de execução
     */
    @Transactional
    public JobExecutionLogEntity startExecution() {
        // Counters start at 0 so a run that never finishes still shows zero counts and a null
        // endTime.
        var execution = JobExecutionLogEntity.builder()
                .executionTime(LocalDateTime.now())
                .startTime(LocalDateTime.now())
                .filesProcessed(0)
                .filesFound(0)
                .build();

        return jobExecutionLogRepository.save(execution);
    }

    /**
     * Finaliza a execução de um job atualizando o log com informações finais.
     *
     * @param execution log de execução a ser finalizado
     * @param filesFound quantidade de arquivos encontrados
     * @param filesProcessed quantidade de arquivos processados
     */
    @Transactional
    public void finishExecution(JobExecutionLogEntity execution, int filesFound, int filesProcessed) {
        // Takes the entity returned by startExecution; saving it updates that row through its id,
        // and does not insert a new one.
        execution.setEndTime(LocalDateTime.now());
        execution.setFilesFound(filesFound);
        execution.setFilesProcessed(filesProcessed);

        jobExecutionLogRepository.save(execution);
        log.debug("Job finalizado: {} arquivos encontrados, {} processados", filesFound, filesProcessed);
    }

    /**
     * Finaliza a execução de um job com erro.
     *
     * @param execution log de execução a ser finalizado
     * @param errorMessage mensagem de erro
     */
    @Transactional
    public void finishExecutionWithError(JobExecutionLogEntity execution, String errorMessage) {
        execution.setEndTime(LocalDateTime.now());
        // The file counts are left as they are, normally the zeros set at start, so an error run
        // does not record partial progress.
        execution.setErrorMessage(errorMessage);

        jobExecutionLogRepository.save(execution);
        log.error("Job finalizado com erro: {}", errorMessage);
    }

    /**
     * Retorna a última execução registrada.
     *
     * @return Optional com o último log de execução, ou vazio se não houver registros
     */
    @Transactional(readOnly = true)
    public Optional<JobExecutionLogDto> getLastExecution() {
        // Empty when no job has run yet.
        return jobExecutionLogRepository.findFirstByOrderByExecutionTimeDesc()
                .map(JobExecutionLogService::toDto);
    }

    /**
     * Retorna uma página com todas as execuções registradas ordenadas pela data de execução em ordem decrescente.
     *
     * @param pageable parâmetros de paginação
     * @return página de logs de execução
     */
    @Transactional(readOnly = true)
    public Page<JobExecutionLogDto> getAllExecutions(Pageable pageable) {
        return jobExecutionLogRepository.findAllByOrderByExecutionTimeDesc(pageable)
                .map(JobExecutionLogService::toDto);
    }

    /**
     * Converte uma entidade JobExecutionLogEntity para JobExecutionLogDto.
     *
     * @param entity entidade a ser convertida
     * @return DTO correspondente
     */
    private static JobExecutionLogDto toDto(JobExecutionLogEntity entity) {
        return JobExecutionLogDto.builder()
                .id(entity.getId())
                .executionTime(entity.getExecutionTime())
                .startTime(entity.getStartTime())
                .endTime(entity.getEndTime())
                .filesFound(entity.getFilesFound())
                .filesProcessed(entity.getFilesProcessed())
                .errorMessage(entity.getErrorMessage())
                .build();
    }
}
