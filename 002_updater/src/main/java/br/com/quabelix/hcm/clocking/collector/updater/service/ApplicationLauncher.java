package br.com.quabelix.hcm.clocking.collector.updater.service;

import br.com.quabelix.hcm.clocking.collector.updater.config.UpdaterConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

/**
 * Starts, stops and restarts the collector JAR and the updater as child processes. Variables
 * missing from this process's environment are looked up in the Windows registry. At most one
 * application process is tracked, and each start replaces the reference.
 */
@Log4j2
@RequiredArgsConstructor
public class ApplicationLauncher {

    private static final String SYSTEM_ROOT = "SystemRoot";
    
    // Constantes para parsing do Windows Registry
    private static final int VALUE_ENVIRONMENT_POSITION = 2;
    /**
     * reg query prints "name  type  value". A limit of 3 keeps spaces inside the value, e.g. "X
     * REG_SZ    C:\My Tools\jdk" gives "C:\My Tools\jdk".
     */
    private static final int PARTS_ENVIRONMENT_RECORD = 3;
    /**
     * UNICODE_CHARACTER_CLASS makes \s also match Unicode whitespace, not only ASCII.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);
    private static final String REGISTRY_PATH = "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";

    // Timeout constants
    static final int GRACEFUL_SHUTDOWN_SECONDS = 30;
    /**
     * Upper bound for the wait after destroyForcibly.
     */
    static final int FORCED_SHUTDOWN_SECONDS = 5;
    /**
     * How long restartUpdater blocks before checking that the new updater is still alive.
     */
    static final long RESTART_DELAY_MS = 3000;

    private final UpdaterConfig config;
    @Getter
    private Process applicationProcess;

    /**
     * Inicia a aplicação principal (modo standalone - não aguarda processo).
     *
     * @throws IOException se houver erro ao iniciar o processo
     */
    public void startApplication() throws IOException {
        startApplicationInternal(false);
    }

    /**
     * Inicia a aplicação e aguarda o processo encerrar (modo embedded).
     * Este método bloqueia até o processo filho terminar.
     *
     * @throws IOException se houver erro ao iniciar o processo
     */
    public void startApplicationAndWait() throws IOException {
        startApplicationInternal(true);
    }

    /**
     * Método interno para iniciar a aplicação com ou sem aguardar.
     *
     * @param waitForCompletion true para aguardar o processo encerrar
     * @throws IOException se houver erro ao iniciar o processo
     */
    protected void startApplicationInternal(boolean waitForCompletion) throws IOException {
        log.info("Iniciando aplicação principal...");

        // Obter JAVA_HOME - primeiro tenta a variável configurada, depois java.home
        String javaHome = getJavaHome();
        String javaExe = javaHome + File.separator + "bin" + File.separator + "java";

        // Construir caminho do JAR
        String currentDir = System.getProperty("user.dir");
        // The configured classpath is joined to user.dir, so it must be a relative file name.
        String jarPath = currentDir + File.separator + config.getClasspath();

        log.info("Executando: {} -jar {}", javaExe, jarPath);

        // Criar ProcessBuilder para executar o JAR
        ProcessBuilder pb = new ProcessBuilder(javaExe, "-jar", jarPath);
        // The child shares our working directory, so its relative paths resolve the same way.
        pb.directory(new File(currentDir));

        // Redirecionar output para o console desta JVM
        pb.inheritIO();

        // Configurar variáveis de ambiente necessárias para a aplicação
        configureEnvironmentVariables(pb);

        // Iniciar o processo
        applicationProcess = pb.start();

        log.info("Aplicação iniciada com sucesso!");

        // In standalone mode the reference is kept so stopApplication can end the child later.
        if (waitForCompletion) {
            log.info("Aguardando conclusão da aplicação (modo embedded)...");
            waitForProcess(applicationProcess);
        } else {
            log.info("Aplicação executando em background (modo standalone)...");
        }
    }

    /**
     * Para a aplicação principal se estiver em execução.
     * Tenta encerrar graciosamente primeiro, forçando o encerramento se necessário.
     */
    public void stopApplication() {
        if (!isApplicationRunning()) {
            return;
        }

        log.info("Parando aplicação principal...");
        try {
            // Per the Process contract, whether destroy is graceful or forcible depends on the
            // platform.
            applicationProcess.destroy();

            // Aguardar processo encerrar graciosamente (máximo de segundos)
            boolean terminated = applicationProcess.waitFor(GRACEFUL_SHUTDOWN_SECONDS, TimeUnit.SECONDS);
            if (terminated) {
                // exitValue is valid here only because waitFor reported termination; otherwise it
                // throws IllegalThreadStateException.
                log.info("Aplicação encerrada com sucesso (exit code: {})", applicationProcess.exitValue());
            } else {
                // Forçar encerramento se não responder
                forceStopApplication();
            }
        } catch (InterruptedException e) {
            log.error("Interrompido ao aguardar encerramento da aplicação", e);
            // On interrupt the child is killed without waiting, and the flag is restored for the
            // caller.
            applicationProcess.destroyForcibly();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Erro ao parar aplicação", e);
        }
    }

    /**
     * Verifica se a aplicação está em execução.
     *
     * @return true se a aplicação estiver executando, false caso contrário
     */
    protected boolean isApplicationRunning() {
        // Stays null until one of the start methods has run.
        if (applicationProcess == null) {
            log.debug("Nenhum processo da aplicação para parar");
            return false;
        }
        if (!applicationProcess.isAlive()) {
            log.debug("Processo da aplicação já está parado");
            return false;
        }
        return true;
    }

    /**
     * Força o encerramento da aplicação quando não responde ao destroy gracioso.
     *
     * @throws InterruptedException se interrompido ao aguardar
     */
    protected void forceStopApplication() throws InterruptedException {
        log.warn("Aplicação não respondeu após {}s. Forçando encerramento...", GRACEFUL_SHUTDOWN_SECONDS);
        applicationProcess.destroyForcibly();
        applicationProcess.waitFor(FORCED_SHUTDOWN_SECONDS, TimeUnit.SECONDS);
        log.info("Aplicação encerrada forçadamente");
    }

    /**
     * Reinicia o próprio processo UpdaterMain.
     *
     * @throws IOException se houver erro ao iniciar o novo processo
     */
    public void restartUpdater() throws IOException {
        log.info("Reiniciando processo UpdaterMain...");

        // Obter JAVA_HOME - primeiro tenta a variável configurada, depois java.home
        String javaHome = getJavaHome();
        String javaExe = javaHome + File.separator + "bin" + File.separator + "java";

        // Construir caminho do JAR
        String currentDir = System.getProperty("user.dir");
        // Expects the updater at <user.dir>/updater/Updater.jar, i.e. a subfolder of the
        // application folder.
        String updaterJar = currentDir + File.separator + "updater" + File.separator + "Updater.jar";

        // Criar ProcessBuilder para executar o JAR
        ProcessBuilder pb = new ProcessBuilder(
                javaExe,
                "-Dlog4j.configurationFile=log4j2.xml",
                "-Dupdater.restart=true",
                "-cp", updaterJar,
                "br.com.quabelix.hcm.clocking.collector.updater.UpdaterMain"
        );
        // The relative log4j2.xml in the arguments resolves against this directory.
        pb.directory(new File(currentDir));

        // Redirecionar output para o console desta JVM
        pb.inheritIO();

        // Configurar variáveis de ambiente necessárias para a aplicação
        configureEnvironmentVariables(pb);

        // Iniciar o novo processo
        log.info("Iniciando novo processo...");
        Process newProcess = pb.start();

        // Aguardar um pouco e verificar se o novo processo continua ativo
        try {
            // Blocks the caller for 3000 ms. Only an exit within that window is detected, and this
            // method never ends the current JVM itself.
            Thread.sleep(RESTART_DELAY_MS);
            if (!newProcess.isAlive()) {
                log.error("Novo processo UpdaterMain encerrou prematuramente (exit code: {})", newProcess.exitValue());
                return;
            }
            log.info("Novo processo UpdaterMain iniciado com sucesso (PID aprox: {})", newProcess.pid());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrompido ao aguardar novo processo");
        }

        log.info("Novo processo UpdaterMain iniciado com sucesso. Encerrando processo atual.");
    }

    /**
     * Obtém o caminho do JAVA_HOME.
     * Primeiro tenta a variável de ambiente configurada em updater.properties
     * e, se não existir, a propriedade do sistema java.home.
     *
     * @return o caminho do JAVA_HOME
     */
    String getJavaHome() {
        // getJavaHomeEnv names the variable to read (default "JAVA_HOME"). Only an unset variable
        // falls back to java.home of the running JVM.
        String javaHome = System.getenv(config.getJavaHomeEnv());
        if (javaHome == null) {
            javaHome = System.getProperty("java.home");
        }
        return javaHome;
    }

    /**
     * Aguarda o processo filho terminar e loga o código de saída.
     *
     * @param process o processo a aguardar
     */
    void waitForProcess(Process process) {
        try {
            // Blocks with no timeout until the child exits.
            int exitCode = process.waitFor();
            log.info("Aplicação encerrada com código: {}", exitCode);
        } catch (InterruptedException e) {
            log.error("Processo interrompido", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Configura as variáveis de ambiente necessárias para o processo filho.
     * <p>
     * Repassa a variável JASYPT_ENCRYPTOR_PASSWORD ao processo filho. Primeiro verifica no ambiente
     * atual do processo pai; se não encontrar, consulta o Windows Registry
     * (HKLM\SYSTEM\CurrentControlSet\Control\Session Manager\Environment).
     * </p>
     *
     * @param pb o ProcessBuilder a ser configurado
     */
    void configureEnvironmentVariables(ProcessBuilder pb) {
        // The builder's environment starts as a copy of ours. The puts below matter mainly for
        // values that came from the registry.
        var env = pb.environment();

        // Primeiro tenta obter do ambiente atual, depois do registro
        String jasyptPassword = getEnvironmentVariable("JASYPT_ENCRYPTOR_PASSWORD");

        if (jasyptPassword != null && !jasyptPassword.isEmpty()) {
            env.put("JASYPT_ENCRYPTOR_PASSWORD", jasyptPassword);
            log.debug("Variável de ambiente JASYPT_ENCRYPTOR_PASSWORD configurada para o processo filho");
        } else {
            log.warn("Variável de ambiente JASYPT_ENCRYPTOR_PASSWORD não encontrada no ambiente atual");
        }

        // Também passar JAVA_HOME_CLOCKING se disponível
        String javaHomeClocking = getEnvironmentVariable("JAVA_HOME_CLOCKING");
        if (javaHomeClocking != null && !javaHomeClocking.isEmpty()) {
            env.put("JAVA_HOME_CLOCKING", javaHomeClocking);
            log.debug("Variável de ambiente JAVA_HOME_CLOCKING configurada para o processo filho");
        }
    }

    /**
     * Obtém uma variável de ambiente, tentando primeiro o ambiente atual e depois o Windows Registry.
     *
     * @param variableName o nome da variável de ambiente
     * @return o valor da variável ou null se não encontrada
     */
    protected String getEnvironmentVariable(String variableName) {
        // Primeiro tenta do ambiente atual
        String value = System.getenv(variableName);
        // An empty value counts as absent, so the registry is still tried.
        if (value != null && !value.isEmpty()) {
            return value;
        }

        // Se não encontrar, tenta do Windows Registry
        return readEnvironmentVariableFromRegistry(variableName);
    }

    /**
     * Lê uma variável de ambiente do Windows Registry.
     * Apenas funciona em sistemas Windows.
     *
     * @param variableName o nome da variável de ambiente
     * @return o valor da variável ou null se não encontrada
     */
    protected String readEnvironmentVariableFromRegistry(String variableName) {
        // Non-Windows systems return null without starting any process.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            log.debug("Sistema operacional não é Windows, pulando leitura do registro para variável: {}", variableName);
            return null;
        }

        try {
            Process process = createRegistryQueryProcess(variableName);
            return processRegistryOutput(process, variableName);
        } catch (InterruptedException e) {
            log.debug("Interrupted ao ler variável {} do registro", variableName, e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Every failure ends as null, the same result as a variable that is not set.
            log.debug("Erro ao ler variável {} do registro: {}", variableName, e.getMessage());
        }

        return null;
    }

    protected Process createRegistryQueryProcess(String variableName) throws IOException {
        var regQuery = new ProcessBuilder(
                resolveRegExe().toString(),
                "query",
                REGISTRY_PATH,
                "/v",
                variableName
        );

        var env = regQuery.environment();
        // Clearing leaves reg.exe only SystemRoot and ComSpec. A null value makes put throw
        // NullPointerException, which the caller turns into null.
        env.clear();
        env.put(SYSTEM_ROOT, System.getenv(SYSTEM_ROOT));
        env.put("ComSpec", System.getenv("ComSpec"));
        // Runs reg.exe from System32 as its working directory.
        regQuery.directory(resolveRegExe().getParent().toFile());

        return regQuery.start();
    }

    /**
     * Uses an absolute path so PATH is not searched. A missing SystemRoot throws
     * IllegalStateException, caught by readEnvironmentVariableFromRegistry.
     */
    protected Path resolveRegExe() {
        String systemRoot = System.getenv(SYSTEM_ROOT);
        if (systemRoot == null || systemRoot.isEmpty()) {
            throw new IllegalStateException("Variável de ambiente SystemRoot não encontrada");
        }
        return Paths.get(systemRoot, "System32", "reg.exe");
    }

    protected String processRegistryOutput(Process process, String variableName)
            throws IOException, InterruptedException {
        // Only stdout is read. On the first matching line the method returns without waitFor, so
        // the exit code is checked only when nothing matched.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {

            String line;
            while ((line = reader.readLine()) != null) {
                String result = processRegistryLine(line.trim(), variableName);
                if (result != null) {
                    return result;
                }
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            log.debug("Comando reg query falhou com código: {}", exitCode);
        }

        return null;
    }

    protected String processRegistryLine(String line, String variableName) {
        // Lines arrive trimmed. Matching is by prefix, so a value line whose name only begins with
        // variableName also matches.
        if (line.startsWith(variableName)) {
            String[] parts = WHITESPACE_PATTERN.split(line, PARTS_ENVIRONMENT_RECORD);
            if (isValidRegistryEntry(parts)) {
                // A line with fewer than three tokens, e.g. a value with no data, is skipped.
                return parts[VALUE_ENVIRONMENT_POSITION];
            }
        }
        return null;
    }

    protected boolean isValidRegistryEntry(String[] parts) {
        return parts != null && parts.length >= PARTS_ENVIRONMENT_RECORD;
    }

}
