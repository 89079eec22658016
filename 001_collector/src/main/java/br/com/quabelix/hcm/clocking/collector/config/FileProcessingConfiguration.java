package br.com.quabelix.hcm.clocking.collector.config;

import br.com.quabelix.hcm.clocking.collector.job.FileMonitoringJob;
import br.com.quabelix.hcm.clocking.collector.service.ConfigurationService;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Configuration;

/**
 * Configuração para processamento de arquivos com configurações dinâmicas.
 * Carrega configurações do serviço de configuração e permite reagendar o monitoramento.
 */
@Log4j2
@Configuration
@RequiredArgsConstructor
public class FileProcessingConfiguration {

  /** Expressão cron padrão (a cada 5 minutos). */
  public static final String DEFAULT_SCHEDULE_CRON = "0 */5 * * * ?";

  /** Intervalo padrão em minutos. */
  public static final Integer DEFAULT_INTERVAL_MINUTES = 5;

  /** Configuração de processamento paralelo. */
  public static final Boolean PARALLEL_PROCESSING = false;

  /**
   * Constructor injection through Lombok; a missing bean makes context startup fail before the job
   * is scheduled.
   */
  private final ConfigurationService configurationService;
  private final ScheduledTaskManager scheduledTaskManager;
  private final FileMonitoringJob fileMonitoringJob;

  /** Expressão cron atual (padrão: a cada 5 minutos). */
  private String scheduleCron = DEFAULT_SCHEDULE_CRON;

  /** Intervalo de agendamento atual em minutos. */
  private Integer scheduleIntervalMinutes = DEFAULT_INTERVAL_MINUTES;

  /**
   * Inicializa a configuração carregando as configurações do serviço de configuração.
   * Este método é chamado após a construção do bean e a injeção de dependências.
   */
  @PostConstruct
  void loadScheduleConfiguration() {
    // With no stored configuration the five-minute defaults stay in force, and the job is still
    // scheduled.
    configurationService
        .getConfiguration()
        .ifPresent(
            config -> {
              // A blank or null cron from the stored configuration falls back to the default
              // rather than failing the trigger.
              scheduleCron = defaultCron(config.getScheduleCron());
              // The interval is only stored for callers; scheduling uses the cron alone.
              scheduleIntervalMinutes = defaultInterval(config.getScheduleIntervalMinutes());
            });
    // Agenda a tarefa de monitoramento de arquivos com a configuração carregada
    scheduleFileMonitoringJob();
  }

  /**
   * Agenda a tarefa de monitoramento de arquivos com a expressão cron atual.
   */
  private void scheduleFileMonitoringJob() {
    log.info("Agendando job de monitoramento de arquivos com cron: {}", scheduleCron);
    // Usa o scheduledTaskManager para agendar de forma dinâmica
    scheduledTaskManager.rescheduleMonitoringTask(fileMonitoringJob::monitorFiles, scheduleCron);
  }

  /**
   * Reagenda o job de monitoramento com uma nova expressão cron.
   *
   * @param newCron Nova expressão cron a ser usada
   */
  public void rescheduleWithCron(String newCron) {
    // The field changes before rescheduling, so a rejected cron stays stored after the exception
    // propagates.
    this.scheduleCron = newCron;
    scheduleFileMonitoringJob();
  }

  /**
   * Obtém a expressão cron atual.
   *
   * @return Expressão cron
   */
  public String getScheduleCron() {
    return scheduleCron;
  }

  /**
   * Obtém o intervalo atual em minutos.
   *
   * @return Intervalo em minutos
   */
  public Integer getScheduleIntervalMinutes() {
    return scheduleIntervalMinutes;
  }

  /**
   * Retorna cron padrão se não especificado.
   *
   * @param cron Expressão cron a ser validada
   * @return Expressão cron informada ou padrão
   */
  String defaultCron(String cron) {
    return isBlank(cron) ? DEFAULT_SCHEDULE_CRON : cron;
  }

  /**
   * Retorna intervalo padrão se não especificado.
   *
   * @param interval Intervalo a ser validado
   * @return Intervalo informado ou padrão
   */
  Integer defaultInterval(Integer interval) {
    return interval != null ? interval : DEFAULT_INTERVAL_MINUTES;
  }

  /**
   * Verifica se a string é nula ou em branco.
   *
   * @param value String a ser verificada
   * @return True se nula ou em branco
   */
  boolean isBlank(String value) {
    // Whitespace-only counts as blank, so "   " also takes the default.
    return value == null || value.trim().isEmpty();
  }
}
