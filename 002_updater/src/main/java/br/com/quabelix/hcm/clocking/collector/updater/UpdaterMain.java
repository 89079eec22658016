package br.com.quabelix.hcm.clocking.collector.updater;

import br.com.quabelix.hcm.clocking.collector.updater.config.UpdaterConfig;
import br.com.quabelix.hcm.clocking.collector.updater.service.ApplicationLauncher;
import br.com.quabelix.hcm.clocking.collector.updater.service.FileDownloader;
import br.com.quabelix.hcm.clocking.collector.updater.service.ProcessManager;
import br.com.quabelix.hcm.clocking.collector.updater.service.UpdateApplier;
import br.com.quabelix.hcm.clocking.collector.updater.service.UpdateChecker;
import br.com.quabelix.hcm.clocking.collector.updater.service.UpdateOrchestrator;
import br.com.quabelix.hcm.clocking.collector.updater.service.ZipExtractor;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

/**
 * Classe principal do sistema de atualização automática.
 * Responsável por inicializar e coordenar todos os serviços de atualização.
 */
@Log4j2
public class UpdaterMain {

    static final int EXIT_CODE_UPDATE_AVAILABLE = 99;
    static final String THREAD_NAME = "ClockingCollector-UpdateManager";
    static final long STABILIZATION_WAIT_MS = 2000;
    static final long SHUTDOWN_TIMEOUT_SECONDS = 5;
    static final int CHECKS_PER_DAY = 3;
    static final int HOURS_BETWEEN_CHECKS = 6;
    static final int EARLIEST_CHECK_HOUR = 6;
    static final int LATEST_FIRST_CHECK_HOUR = 10;
    static final int MINUTES_IN_HOUR = 60;
    static final int TEST_MODE_CHECKS_PER_DAY = 3;
    static final int TEST_MODE_MINUTES_BETWEEN_CHECKS = 1;
    static final int TEST_MODE_SECONDS_BETWEEN_CHECKS = 60;
    static final int TEST_MODE_FIRST_CHECK_DELAY_SECONDS = 30;

    private UpdaterConfig config;
    private UpdateChecker updateChecker;
    private UpdateOrchestrator updateOrchestrator;
    private ApplicationLauncher applicationLauncher;
    private ScheduledExecutorService executor;
    private SecureRandom random = new SecureRandom();

    /**
     * Entry point - roda Updater.jar, verifica updates e mantém verificações periódicas ativas.
     * O processo fica rodando indefinidamente para verificar atualizações periodicamente.
     * Para encerrar, pressione Ctrl+C.
     */
    public static void main(String[] args) {
        UpdaterMain updater = new UpdaterMain();
        updater.run();
    }

    /**
     * Verifica se está rodando como Updater.jar standalone.
     * Modo standalone = classpath contém "Updater.jar"
     *
     * @return true se rodando standalone, false se embarcado
     */
    protected boolean isRunningStandalone() {
        String classPath = System.getProperty("java.class.path");
        // This is a plain substring match, so any classpath entry whose name contains
        // "Updater.jar" counts as standalone.
        boolean standalone = classPath != null && classPath.contains("Updater.jar");
        log.debug("Modo de execução: {} (classpath: {})",
                standalone ? "STANDALONE" : "EMBEDDED", classPath);
        return standalone;
    }

    /**
     * Método principal de execução.
     * Não faz System.exit() para manter o processo vivo.
     */
    public void run() {
        try {
            log.debug("=== Iniciando UpdaterMain ===");

            // Inicializar configurações
            initializeConfiguration();

            // Verificar updates pendentes antes de iniciar a aplicação
            boolean applicationStarted = false;
            // Applying a pending update also starts the application. The flag set below prevents a
            // second start further down, unless the apply failed before starting it.
            if (hasPendingUpdate()) {
                log.debug("Atualização pendente detectada. Aplicando...");
                applyPendingUpdate();
                applicationStarted = applicationLauncher.getApplicationProcess() != null;
            }

            // Detecta se está rodando como Updater.jar standalone (não embarcado)
            boolean standalone = isRunningStandalone();
            // Boolean.getBoolean reads the system property, for example -Dupdater.restart=true,
            // not an environment variable. It is false when the property is absent.
            boolean isRestart = Boolean.getBoolean("updater.restart");

            // Aguardar estabilização se for restart após atualização
            if (isRestart) {
                log.debug("Detectado restart após atualização. Aguardando estabilização...");
                waitForStabilization();
            }

            // Agendar verificações de atualização
            if (standalone) {
                // Scheduling happens before the launch, because in standalone mode keepAlive
                // blocks afterwards. Checks are never scheduled in embedded mode.
                scheduleUpdateChecks();
            }

            // Iniciar aplicação principal se ainda não foi iniciada
            if (!applicationStarted) {
                log.debug("Iniciando aplicação principal...");

                // Only the embedded branch blocks, and run returns when the application ends.
                if (standalone) {
                    // Modo standalone (Updater.jar): não bloqueia aqui, apenas inicia
                    applicationLauncher.startApplication();
                } else {
                    // Modo embarcado: bloqueia até aplicação terminar
                    applicationLauncher.startApplicationAndWait();
                }
            }

            // Modo standalone: manter processo vivo para verificações periódicas
            if (standalone) {
                keepAlive();
            }

        } catch (Exception e) {
            log.error("Erro fatal no UpdaterMain", e);
            // Não fazer System.exit - deixar o processo continuar para logs
        }
    }

    /**
     * Mantém o processo vivo indefinidamente para executar verificações periódicas.
     * Registra shutdown hook para cleanup graceful ao pressionar Ctrl+C.
     */
    protected void keepAlive() {
        log.debug("Mantendo Updater.jar ativo para verificações periódicas...");
        log.debug("Pressione Ctrl+C para encerrar o sistema de atualização.");

        // The hook is registered only on the standalone path, because keepAlive is only called
        // there. In embedded mode the application is not stopped by a hook.
        Runtime.getRuntime().addShutdownHook(new Thread(this::handleShutdown));

        try {
            // Joining the current thread never returns on its own. It blocks until the thread is
            // interrupted or the JVM shuts down, which is what keeps standalone mode resident.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            log.warn("Thread principal interrompida", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handle shutdown graceful do sistema de atualização.
     * Chamado pelo shutdown hook ao pressionar Ctrl+C.
     */
    protected void handleShutdown() {
        log.debug("Encerrando sistema de atualização...");

        if (applicationLauncher != null) {
            applicationLauncher.stopApplication();
        }

        shutdownExecutor();

        log.debug("Sistema de atualização encerrado.");
    }

    /**
     * Encerra o executor de forma graceful.
     */
    protected void shutdownExecutor() {
        // The executor is null when checks were never scheduled, as in embedded mode. The
        // isShutdown test makes a repeated call a no-op.
        if (executor == null || executor.isShutdown()) {
            return;
        }

        executor.shutdown();
        try {
            // Running tasks get 5 seconds to finish before shutdownNow interrupts them. This
            // bounds how long Ctrl+C can stall.
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    void initializeConfiguration() throws Exception {
        log.debug("Carregando configuração do sistema de atualização...");

        config = new UpdaterConfig();
        config.loadProperties();

        log.debug("Versão atual da aplicação: {}", config.getApplicationVersion());
        log.debug("URL de atualização: {}", config.getUpdateUrl());

        // An empty URL only logs a warning. The checker and orchestrator below are still built
        // with that URL.
        if (config.getUpdateUrl() == null || config.getUpdateUrl().isEmpty()) {
            log.warn("URL de atualização não configurada. Sistema de atualização desabilitado.");
        }

        updateChecker = new UpdateChecker(config.getUpdateUrl(), config.getApplicationVersion());
        FileDownloader fileDownloader = new FileDownloader();
        ZipExtractor zipExtractor = new ZipExtractor();
        ProcessManager processManager = createProcessManager();
        UpdateApplier updateApplier = new UpdateApplier(processManager);

        updateOrchestrator = new UpdateOrchestrator(updateChecker, fileDownloader, zipExtractor, updateApplier);
        applicationLauncher = new ApplicationLauncher(config);
    }

    protected ProcessManager createProcessManager() {
        return new ProcessManager();
    }

    boolean hasPendingUpdate() {
        log.debug("Verificando se há atualizações pendentes...");
        return updateOrchestrator.hasPendingUpdate();
    }

    void applyPendingUpdate() {
        try {
            log.debug("Aplicando atualização pendente...");

            // Parar aplicação principal se estiver rodando
            if (applicationLauncher.getApplicationProcess() != null && applicationLauncher.getApplicationProcess().isAlive()) {
                log.warn("Aplicação principal ainda está rodando. Parando antes de aplicar atualização...");
                applicationLauncher.stopApplication();
            }

            // Aplicar atualização
            updateOrchestrator.applyUpdate();

            // Recarregar updater.properties do disco para sincronizar versão
            reloadAndSyncVersion();

            log.debug("Atualização aplicada com sucesso! Iniciando aplicação atualizada...");
            applicationLauncher.startApplication();

        } catch (Exception e) {
            log.error("Erro ao aplicar atualização pendente", e);
            // Não usar System.exit - deixar processo continuar para disponibilizar logs
        }
    }

    /**
     * Recarrega updater.properties do disco após atualização
     * e sincroniza a versão atual no verificador de atualizações.
     */
    protected void reloadAndSyncVersion() {
        log.debug("Recarregando updater.properties para sincronizar versão...");
        try {
            config.loadProperties();
            // If the reload fails, the checker keeps the old version string.
            updateChecker.setCurrentVersion(config.getApplicationVersion());
            log.debug("Versão atualizada para: {}", config.getApplicationVersion());
        } catch (Exception e) {
            log.error("Erro ao recarregar updater.properties", e);
        }
    }

    protected static void waitForStabilization() {
        try {
            Thread.sleep(STABILIZATION_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void scheduleUpdateChecks() {
        // The config is null until initializeConfiguration succeeds, and a null config falls back
        // to production scheduling.
        boolean testModeActive = config != null && config.isTestMode();

        if (testModeActive) {
            log.warn("========================================");
            log.warn("MODO DE TESTE ATIVADO");
            log.warn("{} verificações a cada {} minuto(s)",
                TEST_MODE_CHECKS_PER_DAY, TEST_MODE_MINUTES_BETWEEN_CHECKS);
            log.warn("Primeira verificação em {} segundos", TEST_MODE_FIRST_CHECK_DELAY_SECONDS);
            log.warn("========================================");
        } else {
            log.info("Configurando {} verificações diárias de atualização a cada {} horas",
                CHECKS_PER_DAY, HOURS_BETWEEN_CHECKS);
        }

        // The pool has a single thread, so checks and recalculations never overlap and run one
        // after another. The thread is non-daemon, so pending tasks also keep the JVM alive.
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, THREAD_NAME);
            t.setDaemon(false);
            return t;
        });

        scheduleTodayChecks();

        log.info("Sistema de atualização automática ativado");
    }

    protected void scheduleTodayChecks() {
        boolean testModeActive = config != null && config.isTestMode();

        if (testModeActive) {
            scheduleTestModeChecks();
        } else {
            scheduleProductionModeChecks();
        }
    }

    /**
     * Agenda verificações em modo produção (a cada 6 horas a partir de um horário base aleatório).
     */
    protected void scheduleProductionModeChecks() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime baseTime = calculateBaseCheckTime(now);

        for (int i = 0; i < CHECKS_PER_DAY; i++) {
            // Each check is 6 hours after the previous one. A base of 08:15 gives 08:15, 14:15 and
            // 20:15, and the last one can be as late as 22:59.
            LocalDateTime checkTime = baseTime.plusHours(i * HOURS_BETWEEN_CHECKS);

            // Slots that are already in the past are dropped rather than run late, so a start in
            // the afternoon schedules fewer than CHECKS_PER_DAY checks.
            if (checkTime.isAfter(now)) {
                // ChronoUnit.MINUTES.between truncates any partial minute. A gap of 59 minutes 50
                // seconds becomes 59, so a check can fire up to a minute before its computed time.
                long delayMinutes = ChronoUnit.MINUTES.between(now, checkTime);
                scheduleCheckAt(delayMinutes, i + 1);
            }
        }

        scheduleNextDayRecalculation(now);
    }

    /**
     * Agenda verificações em modo de teste (1 minuto de intervalo).
     */
    protected void scheduleTestModeChecks() {
        log.info("Agendando verificações em modo de teste...");

        // Primeira verificação após TEST_MODE_FIRST_CHECK_DELAY_SECONDS
        long initialDelaySeconds = TEST_MODE_FIRST_CHECK_DELAY_SECONDS;
        scheduleTestCheckAt(initialDelaySeconds, TimeUnit.SECONDS, 1);

        // Demais verificações a cada TEST_MODE_MINUTES_BETWEEN_CHECKS minutos
        for (int i = 1; i < TEST_MODE_CHECKS_PER_DAY; i++) {
            // initialDelaySeconds / 60 is integer division, so 30 / 60 gives 0. Check #2 therefore
            // runs 1 minute after scheduling and check #3 after 2 minutes, with check #1 at 30
            // seconds.
            long delayMinutes = (initialDelaySeconds / 60) + (i * TEST_MODE_MINUTES_BETWEEN_CHECKS);
            scheduleTestCheckAt(delayMinutes, TimeUnit.MINUTES, i + 1);
        }

        log.info("Verificações de teste agendadas: Check #1 em {}s, demais a cada {}min",
            initialDelaySeconds, TEST_MODE_MINUTES_BETWEEN_CHECKS);
    }

    protected LocalDateTime calculateBaseCheckTime(LocalDateTime now) {
        // nextInt(10 - 6 + 1) returns 0..4, so the base hour is always between 6 and 10 inclusive.
        // The minute is between 0 and 59.
        int randomHour = EARLIEST_CHECK_HOUR + random.nextInt(LATEST_FIRST_CHECK_HOUR - EARLIEST_CHECK_HOUR + 1);
        int randomMinute = random.nextInt(MINUTES_IN_HOUR);

        // The base stays on today even when it has passed: the slots already past are dropped, and
        // the midnight recalculation draws the next day's. For example, at 11:00 with a base of
        // 07:30, the checks fall at 13:30 and 19:30.
        LocalDateTime baseTime = now.toLocalDate().atTime(randomHour, randomMinute);

        log.debug("Horário base calculado para verificações: {}", baseTime.toLocalTime());
        return baseTime;
    }

    protected void scheduleCheckAt(long delayMinutes, int checkNumber) {
        executor.schedule(() -> {
            log.debug("Executando verificação #{} de {}", checkNumber, CHECKS_PER_DAY);
            checkForUpdates();
        }, delayMinutes, TimeUnit.MINUTES);

        // The logged time is recomputed from a new now(), so it can differ slightly from the
        // instant the executor will actually use.
        LocalDateTime checkTime = LocalDateTime.now().plusMinutes(delayMinutes);
        log.info("Verificação #{} agendada para: {}",
            checkNumber, checkTime.toLocalTime());
    }

    /**
     * Agenda uma verificação em modo de teste com delay customizado.
     */
    protected void scheduleTestCheckAt(long delay, TimeUnit unit, int checkNumber) {
        executor.schedule(() -> {
            log.warn("[TESTE] Executando verificação #{} de {}", checkNumber, TEST_MODE_CHECKS_PER_DAY);
            checkForUpdates();
        }, delay, unit);

        long delaySeconds = unit.toSeconds(delay);
        log.warn("[TESTE] Verificação #{} agendada para daqui a {} segundos",
            checkNumber, delaySeconds);
    }

    protected void scheduleNextDayRecalculation(LocalDateTime now) {
        LocalDateTime tomorrow = now.toLocalDate().plusDays(1).atTime(LocalTime.MIDNIGHT);
        // The extra minute moves the recalculation to 00:01 instead of exactly midnight, so the
        // new base is computed on the new date. For example, at 23:30 the delay is 30 + 1 = 31
        // minutes.
        long delayMinutes = ChronoUnit.MINUTES.between(now, tomorrow) + 1;

        // scheduleTodayChecks reschedules itself through scheduleProductionModeChecks, which forms
        // a daily chain. Production mode has no fixed-rate schedule, so breaking this call stops
        // all later days.
        executor.schedule(this::scheduleTodayChecks, delayMinutes, TimeUnit.MINUTES);
        log.debug("Recálculo de horários agendado para: {}", tomorrow);
    }

    void checkForUpdates() {
        try {
            log.debug("Verificando atualizações...");
            boolean downloaded = updateOrchestrator.checkAndDownloadUpdate();

            if (downloaded) {
                handleDownloadedUpdate();
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the next scheduled check still runs.
            log.error("Erro durante verificação de atualizações: {}", e.getMessage());
        }
    }

    protected void handleDownloadedUpdate() {
        log.debug("Atualização baixada com sucesso. Parando aplicação para aplicar...");

        // The application is stopped before applying, so its files are not in use while the update
        // replaces them.
        applicationLauncher.stopApplication();

        log.debug("Aplicando atualização...");

        try {
            updateOrchestrator.applyUpdate();

            // Reloading after applying makes later checks compare against the newly installed
            // version instead of re-downloading the same one.
            reloadAndSyncVersion();

            log.debug("Atualização aplicada com sucesso! Iniciando aplicação atualizada...");
        } catch (Exception e) {
            // A failed apply leaves the version as it was, and the application is started again
            // as it is.
            log.error("Erro ao aplicar atualização", e);
        }

        try {
            applicationLauncher.startApplication();
        } catch (IOException e) {
            log.error("Erro ao iniciar aplicação", e);
        }

        log.debug("Mantendo verificações de atualização ativas para futuras versões");
    }
}
