package br.com.quabelix.hcm.clocking.collector.scheduler;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.service.FileProcessingService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler para limpeza automática de arquivos processados antigos.
 * 
 * <p>Este scheduler executa semanalmente para remover registros de arquivos processados
 * mais antigos que o período de retenção configurado.</p>
 * 
 * <p><strong>Configuração padrão:</strong></p>
 * <ul>
 * <li>Frequência: uma vez por semana</li>
 * <li>Horário: domingo às 2:00 da manhã</li>
 * <li>Tipo: Automático via Spring Scheduler</li>
 * </ul>
 * 
 */
@Component
@RequiredArgsConstructor
@Log4j2
public class ProcessedFileCleanupScheduler {
  
  /**
   * Serviço de processamento de arquivos
   */
  private final FileProcessingService fileProcessingService;
  
  /**
   * Executa a limpeza de arquivos processados antigos.
   * 
   * <p>Método executado automaticamente pelo Spring Scheduler
   * respeitando o horário programado e a frequência configurada.</p>
   * 
   * <p>O método utiliza o {@link #fileProcessingService} para remover
   * registros mais antigos que o período de retenção e registra o resultado nos logs.
   * Erros são capturados e registrados sem interromper a execução do scheduler.</p>
   */
  @Scheduled(cron = "${scheduler.processed.file.cleanup.cron:" + ApiConstants.CRON_WEEKLY_SUNDAY_2AM + "}")
  public void cleanupOldProcessedFiles() {
    // This runs on Sunday at 02:00 unless the cron property overrides it.
    log.debug("Iniciando limpeza automática de arquivos processados antigos");
    
    try {
      // Records whose last attempt is older than the retention period are deleted in bulk. The
      // count returned is the number of rows removed.
      Long deletedCount = this.fileProcessingService.deleteOldProcessedFiles(ApiConstants.PROCESSED_FILE_RETENTION_DAYS);
      log.debug("Limpeza automática concluída: {} registros removidos", deletedCount);
    } catch (Exception e) {
      // The exception is only logged and the method returns normally, so the schedule stays
      // active. The next attempt is the following scheduled run, weekly by default, with no retry
      // in between.
      log.error("Erro ao executar limpeza automática de arquivos processados", e);
    }
  }
}
