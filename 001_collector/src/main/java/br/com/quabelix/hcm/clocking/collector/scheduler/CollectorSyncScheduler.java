package br.com.quabelix.hcm.clocking.collector.scheduler;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.service.CollectorSyncService;

import java.security.SecureRandom;
import java.time.LocalTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler para sincronização automática de coletores de arquivos.
 * 
 * <p>Este scheduler é responsável por executar a sincronização de todos os
 * coletores uma vez por dia em um horário
 * aleatório entre 1:00 e 5:00 da manhã.</p>
 * 
 * <p><strong>Configuração:</strong></p>
 * <ul>
 * <li>Frequência: uma vez por dia</li>
 * <li>Horário: aleatório entre 1:00 e 5:00 da manhã</li>
 * <li>Tipo: Automático via Spring Scheduler</li>
 * </ul>
 * 
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class CollectorSyncScheduler {

  /**
   * Hora de início da janela de sincronização (01:00 da manhã).
   */
  static final int SYNC_HOUR_START = 1;
  
  /**
   * Hora de fim da janela de sincronização (05:00 da manhã).
   */
  static final int SYNC_HOUR_END = 5;

  //Service
  private final CollectorSyncService collectorSyncService;
  private final SecureRandom secureRandom = new SecureRandom();

  //Variáveis de controle
  private LocalTime nextExecutionTime;
  /**
   * This state lives only in this instance's memory. A restart clears it and draws a new time, so
   * a second sync on the same day is possible after a restart inside the window.
   */
  private boolean executedToday = false;

  /**
   * Initializes the scheduler after the application is fully started,
   * calculating a random execution time and logging
   * the next scheduled automatic sync.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void onApplicationReady() {
    // The first execution time is drawn here, once the context is fully started.
    calculateNextExecutionTime();
    log.debug(
      "Próxima sincronização automática de coletores agendada para: {}",
      this.nextExecutionTime
    );
  }

  /**
   * Executa a sincronização automática de coletores.
   * 
   * <p>Método executado automaticamente pelo Spring Scheduler
   * respeitando o horário programada e a frequência configurada.</p>
   * 
   * <p>O método utiliza o {@link CollectorSyncService} para executar
   * a sincronização e registra o resultado no logs. Erros são capturados
   * e registrados sem interromper a execução do scheduler.</p>
   */
  @Scheduled(cron = "${scheduler.collector.sync.cron:" + ApiConstants.CRON_EVERY_MINUTE + "}")
  public void checkAndSync() {
    var now = this.getCurrentTime();
    
    // Reset da flag no início de um novo dia (meia-noite)
    if (this.shouldResetDailyFlag(now)) {
      this.resetDailyFlag();
    }
    
    if (this.shouldExecuteSync(now)) {
      this.executeSync(now);
    }
  }

  /**
   * Verifica se a execução está dentro da janela de sincronização.
   * 
   * @param now horário atual
   * @return true se está dentro da janela de 1:00 às 5:00 e não foi executada hoje
   */
  protected boolean isWithinSyncWindow(LocalTime now) {
    // The window covers hours 1 through 4 only, so a 05:00 tick is already outside it. The
    // executedToday check keeps a later tick on the same day from running a second sync.
    return now.getHour() >= SYNC_HOUR_START && 
           now.getHour() < SYNC_HOUR_END && 
           !this.executedToday;
  }
  
  /**
   * Verifica se a sincronização pode ser executada no horário atual.
   * 
   * @param now horário atual
   * @return true se o horário da execução já foi definido e já chegou a hora de executar
   */
  protected boolean canExecuteNow(LocalTime now) {
    // nextExecutionTime stays null until onApplicationReady has run, so earlier ticks never sync.
    return this.nextExecutionTime != null && this.isTimeToExecute(now);
  }
  
  /**
   * Verifica se chegou o momento de executar com base no horário agendado.
   * 
   * @param now horário atual
   * @return true se já chegou ou passou do horário agendado para execução
   */
  protected boolean isTimeToExecute(LocalTime now) {
    // Only hour and minute are compared. The default cron fires every minute, so a scheduled time
    // such as 04:37 is reached at the 04:37 tick, inside the window.
    return now.getHour() > this.nextExecutionTime.getHour() ||
           (now.getHour() == this.nextExecutionTime.getHour() && now.getMinute() >= this.nextExecutionTime.getMinute());
  }

  /**
   * Calcula um horário aleatório para o dia atual dentro da janela de sincronização.
   */
  void calculateNextExecutionTime() {
    // Gera um minuto aleatório a partir do mínimo configurado
    final var randomMinutes = ApiConstants.SCHEDULER_MIN_MINUTES + secureRandom.nextInt(ApiConstants.SCHEDULER_RANDOM_RANGE);
    
    // Calcula horas e minutos
    var hour = randomMinutes / ApiConstants.SECONDS_PER_MINUTE;
    // The random total minutes are split into hour (quotient) and minute (remainder). For example,
    // 150 minutes with a divisor of 60 gives 02:30.
    var minute = randomMinutes % ApiConstants.SECONDS_PER_MINUTE;
    
    // Cria o horário de execução
    this.nextExecutionTime = LocalTime.of(hour, minute);
  }
  
  /**
   * Obtém o horário atual do sistema.
   * 
   * <p>Método protegido para permitir mock em testes.</p>
   * 
   * @return horário atual
   */
  protected LocalTime getCurrentTime() {
    return LocalTime.now();
  }
  
  /**
   * Verifica se deve resetar a flag diária.
   * 
   * @param now horário atual
   * @return true se é meia-noite e a flag está ativa
   */
  private boolean shouldResetDailyFlag(LocalTime now) {
    // The reset happens only on a tick in hour 0, and only when a sync has run. If the process is
    // down for that whole hour, the flag stays set and the next day's window is skipped.
    return now.getHour() == ApiConstants.MIDNIGHT_HOUR && this.executedToday;
  }
  
  /**
   * Reseta a flag de execução diária.
   */
  private void resetDailyFlag() {
    this.executedToday = false;
    log.debug("Novo dia iniciado, sincronização diária resetada");
  }
  
  /**
   * Verifica se deve executar a sincronização.
   * 
   * @param now horário atual
   * @return true se está na janela, pode executar e ainda não foi executada hoje
   */
  private boolean shouldExecuteSync(LocalTime now) {
    return this.isWithinSyncWindow(now) && this.canExecuteNow(now);
  }
  
  /**
   * Executa a sincronização dos coletores.
   * 
   * @param now horário atual
   */
  private void executeSync(LocalTime now) {
    log.debug("Iniciando sincronização automática de coletores no horário: {}", now);
    
    try {
      // If this throws, executedToday stays false and nextExecutionTime is unchanged. Every later
      // tick inside the window then retries the sync.
      CollectorSyncService.SyncResult result = this.collectorSyncService.syncCollectors();
      log.debug("Sincronização automática concluída: {}", result.getMessage());
      
      // Marcar como executado hoje
      this.executedToday = true;
      
      // Recalcular o próximo horário para o dia seguinte
      this.calculateNextExecutionTime();
      log.debug("Próxima sincronização automática agendada para amanhã às: {}", this.nextExecutionTime);
      
    } catch (Exception e) {
      log.error("Erro na sincronização automática de coletores", e);
    }
  }
}
