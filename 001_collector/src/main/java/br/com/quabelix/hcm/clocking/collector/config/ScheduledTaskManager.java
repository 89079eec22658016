package br.com.quabelix.hcm.clocking.collector.config;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.log4j.Log4j2;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Gerenciador de tarefas agendadas que permite reagendar a execução em tempo de execução.
 * Essa classe encapsula o ThreadPoolTaskScheduler e fornece métodos para gerenciar
 * tarefas agendadas de forma dinâmica.
 */
@Log4j2
@Component
public class ScheduledTaskManager {

  /**
   * One thread serves both the cron task and one-time tasks, so a long-running run delays
   * everything else.
   */
  private final ThreadPoolTaskScheduler taskScheduler;
  /**
   * Holds the only handle to the cron task; one-time tasks are not tracked, and shutdown does not
   * cancel them individually.
   */
  private final AtomicReference<ScheduledFuture<Object>> monitoringTaskRef = new AtomicReference<>();

  /**
   * Construtor que cria e inicializa o ThreadPoolTaskScheduler com configurações padrão.
   */
  public ScheduledTaskManager() {
    this.taskScheduler = new ThreadPoolTaskScheduler();
    this.taskScheduler.setPoolSize(1); // Tarefa de monitoramento única
    this.taskScheduler.setThreadNamePrefix("file-monitoring-");
    // It must be initialised here because it is built by hand, not as a Spring bean, so Spring
    // never starts it.
    this.taskScheduler.initialize();
  }

  /**
   * Reagenda a tarefa de monitoramento com uma nova expressão cron.
   * Cancela a tarefa anterior se existir e agenda uma nova.
   *
   * @param task Tarefa a ser executada
   * @param newCronExpression Nova expressão cron
   * @throws IllegalArgumentException Se a expressão cron for inválida
   */
  public void rescheduleMonitoringTask(Runnable task, String newCronExpression) {
    try {
      // CronTrigger throws IllegalArgumentException on a malformed expression, and that is
      // rethrown below before the old task is cancelled, so it keeps running.
      CronTrigger newTrigger = new CronTrigger(newCronExpression);
      // Cancela a tarefa anterior se existir
      ScheduledFuture<Object> previousTask = monitoringTaskRef.get();
      if (previousTask != null && !previousTask.isCancelled()) {
        // false lets a run already in progress finish, so old and new schedules never interrupt each
        // other mid-run.
        previousTask.cancel(false);
        log.info("Tarefa de monitoramento anterior cancelada");
      }

      // Agenda a nova tarefa
      ScheduledFuture<?> newTask = taskScheduler.schedule(task, newTrigger);
      // Wrapped so the reference can keep a single ScheduledFuture<Object> type.
      monitoringTaskRef.set(new ScheduledFutureAdapter(newTask));
      log.info("Tarefa de monitoramento re-agendada com sucesso. Nova expressão cron: {}", newCronExpression);
    } catch (Exception e) {
      log.error("Erro ao reschedule tarefa de monitoramento com cron: {}", newCronExpression, e);
      throw new IllegalArgumentException("Expressão cron inválida: " + newCronExpression, e);
    }
  }

  /**
   * Agenda uma tarefa única para execução após um determinado atraso.
   *
   * @param task Tarefa a ser executada
   * @param delayMillis Atraso em milissegundos
   */
  public void scheduleOneTimeTask(Runnable task, long delayMillis) {
    // Usa ThreadPoolTaskScheduler para tarefas únicas
    Instant triggerTime = Instant.now().plusMillis(delayMillis);
    // A negative or zero delay gives a trigger time that has already passed, so the task runs as
    // soon as the thread is free.
    taskScheduler.schedule(task, triggerTime);
    log.info("Tarefa única agendada para execução em {} ms", delayMillis);
  }

  /**
   * Obtém a tarefa atualmente agendada.
   *
   * @return Future representando a tarefa agendada, ou null se nenhuma tarefa estiver agendada
   */
  public ScheduledFuture<Object> getCurrentTask() {
    return monitoringTaskRef.get();
  }

  /**
   * Desliga o scheduler, cancelando a tarefa de monitoramento atual e encerrando
   * o ThreadPoolTaskScheduler.
   */
  @PreDestroy
  public void shutdown() {
    log.info("Iniciando shutdown do ScheduledTaskManager");

    // Cancela a tarefa de monitoramento atual se estiver agendada
    ScheduledFuture<Object> currentTask = monitoringTaskRef.get();
    if (currentTask != null && !currentTask.isCancelled()) {
      // false waits for any run already under way instead of interrupting it.
      boolean cancelled = currentTask.cancel(false);
      log.info("Tarefa de monitoramento cancelada: {}", cancelled);
    }

    // Desliga o thread pool scheduler
    if (taskScheduler != null) {
      log.info("Fazendo shutdown do ThreadPoolTaskScheduler");
      taskScheduler.shutdown();
      log.info("ThreadPoolTaskScheduler encerrado com sucesso");
    }
  }

  /**
   * Adaptador para converter ScheduledFuture<?> para ScheduledFuture<Object>.
   */
  private static class ScheduledFutureAdapter implements ScheduledFuture<Object> {
    private final ScheduledFuture<?> delegate;

    /**
     * Every method forwards directly, so cancellation and state always reflect the real scheduled
     * task.
     */
    ScheduledFutureAdapter(ScheduledFuture<?> delegate) {
      this.delegate = delegate;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return delegate.getDelay(unit);
    }

    @Override
    public int compareTo(Delayed other) {
      return delegate.compareTo(other);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
      return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
      return delegate.isDone();
    }

    @Override
    public Object get() throws ExecutionException, InterruptedException {
      return delegate.get();
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
        throws ExecutionException, InterruptedException, TimeoutException {
      return delegate.get(timeout, unit);
    }
  }
}
