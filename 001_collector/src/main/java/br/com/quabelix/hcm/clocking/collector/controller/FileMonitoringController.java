/*
 * Provides POST /api/job/execute, which runs the file monitoring job synchronously on the request
 * thread and reports how many files it found and processed. When more files were found than
 * processed, it schedules one extra job run through ScheduledTaskManager after the delay supplied
 * by FileProcessingService. It reports that delay in whole seconds. A failure becomes a 500 with
 * an ERROR status DTO and zeroed counts.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.config.ScheduledTaskManager;
import br.com.quabelix.hcm.clocking.collector.dto.JobExecutionResponseDto;
import br.com.quabelix.hcm.clocking.collector.job.FileMonitoringJob;
import br.com.quabelix.hcm.clocking.collector.job.MonitoringResult;
import br.com.quabelix.hcm.clocking.collector.service.FileProcessingService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para controlar o job de monitoramento de arquivos
 */
@Log4j2
@RestController
@RequestMapping("/api/job")
@RequiredArgsConstructor
public class FileMonitoringController {

    /** Número de milissegundos por segundo para conversão de tempo */
    static final long MILLIS_PER_SECOND = 1000L;

    /**
     * Called both directly and through the scheduled retry.
     */
    private final FileMonitoringJob fileMonitoringJob;
    private final ScheduledTaskManager scheduledTaskManager;
    /**
     * Consulted only for the retry delay.
     */
    private final FileProcessingService fileProcessingService;

    /**
     * Dispara o job de monitoramento manualmente
     * Após o disparo manual, agenda retentativa para arquivos pendentes
     * (aguardando período de estabilização)
     *
     * @return Resposta indicando que o job foi disparado e quantidade de arquivos
     */
    @PostMapping("/execute")
    public ResponseEntity<JobExecutionResponseDto> executeJob() {
        log.info("Disparo manual do job de monitoramento requisitado");

        try {
            // Executa o job de monitoramento
            MonitoringResult result = fileMonitoringJob.monitorFiles();

            // A positive gap means files were left pending; for example, 5 found and 3 processed
            // gives true and logs 2 pending. If processed were equal to or greater than found, no
            // retry is scheduled.
            boolean hasPendingFiles = result.filesFound() > result.filesProcessed();
            // Fetched on every call, even when no retry is needed.
            long retryDelayMillis = fileProcessingService.getRetryDelayMillis();

            if (hasPendingFiles) {
                log.info("Arquivos encontrados mas não processados (aguardando período de estabilização): {}. "
                        + "Agendando retentativa em {} ms.",
                        result.filesFound() - result.filesProcessed(), retryDelayMillis);

                // Agenda retentativa após o período de estabilização
                scheduledTaskManager.scheduleOneTimeTask(
                        fileMonitoringJob::monitorFiles,
                        retryDelayMillis
                );
            }

            log.info("Job de monitoramento disparado manualmente com sucesso");
            // Integer division truncates, so 2500 ms is reported as 2 seconds; the value is 0 when
            // nothing is pending.
            return ResponseEntity.ok(new JobExecutionResponseDto(
                    "SUCCESS",
                    "Job de monitoramento executado com sucesso",
                    result.filesFound(),
                    result.filesProcessed(),
                    hasPendingFiles,
                    hasPendingFiles ? retryDelayMillis / MILLIS_PER_SECOND : 0L
            ));
        } catch (Exception e) {
            log.error("Erro ao executar job manualmente", e);
            // The counts are zero because no MonitoringResult is available once the job has
            // thrown.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new JobExecutionResponseDto(
                            "ERROR",
                            "Erro ao executar job: " + e.getMessage(),
                            0, 0, false, 0L
                    ));
        }
    }
}
