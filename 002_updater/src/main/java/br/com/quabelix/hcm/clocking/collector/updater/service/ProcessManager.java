package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

/**
 * Serviço responsável por gerenciar processos Java usando o JAR especificado.
 * <p>
 * Verifica e encerra processos Java que estão usando o JAR da aplicação,
 * exceto o processo atual (UpdaterMain).
 * </p>
 */
@Log4j2
public class ProcessManager {

    /**
     * Fixed name, independent of the classpath configured in UpdaterConfig.
     */
    static final String JAR_NAME = "hcm-clocking-event-file-collector.jar";
    static final long PROCESS_WAIT_TIME_MS = 2000;
    static final String PS_NO_PROFILE = "-NoProfile";
    static final String PS_NON_INTERACTIVE = "-NonInteractive";
    static final String PS_COMMAND = "-Command";
    /**
     * Used to keep only lines that are pure PIDs and drop error text from the merged stream.
     */
    static final Pattern ONLY_DIGITS_PATTERN = Pattern.compile("\\d+");
    
    private final String powershellPath;

    /**
     * Construtor padrão que resolve o caminho do PowerShell automaticamente.
     */
    public ProcessManager() {
        // Throws IllegalStateException where powershell.exe is not executable, so construction
        // itself fails there.
        this.powershellPath = resolvePowerShellPath();
    }

    /**
     * Construtor protegido para testes com caminho customizado do PowerShell.
     *
     * @param powershellPath o caminho para o executável do PowerShell
     */
    protected ProcessManager(String powershellPath) {
        this.powershellPath = powershellPath;
    }

    /**
     * Resolve o caminho completo para o executável PowerShell do Windows,
     * usando a variável de ambiente WINDIR ou o caminho padrão do Windows.
     *
     * @return o caminho absoluto para powershell.exe
     * @throws IllegalStateException se o PowerShell não for encontrado ou não for executável
     */
    protected static String resolvePowerShellPath() {
        String windir = System.getenv("WINDIR");
        if (windir == null || windir.isEmpty()) {
            // Fallback used only when WINDIR is unset or empty.
            windir = "C:\\Windows";
        }
        Path psPath = Paths.get(windir, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        if (!Files.isExecutable(psPath)) {
            throw new IllegalStateException("PowerShell não encontrado ou não é executável: " + psPath);
        }
        return psPath.toString();
    }

    /**
     * Lista e encerra processos Java usando o JAR especificado.
     * Ignora o processo atual (UpdaterMain) para evitar auto-encerramento.
     */
    public void killProcessesUsingJar() {
        try {
            log.info("Verificando processos Java usando {}", JAR_NAME);

            // PID do processo atual (UpdaterMain)
            long currentPid = ProcessHandle.current().pid();
            log.debug("PID do processo atual (UpdaterMain): {}", currentPid);

            // Listar processos usando o JAR (exceto o atual)
            boolean foundProcesses = listProcessesUsingJar(currentPid);

            // Stops processes only when the first listing found something other than this process
            // and its PowerShell.
            if (foundProcesses) {
                killJarProcesses(currentPid);
            } else {
                log.info("Nenhum processo encontrado usando o JAR (exceto processo atual).");
            }

        } catch (InterruptedException e) {
            // Errors are logged, not rethrown, so callers cannot tell whether anything was
            // stopped.
            Thread.currentThread().interrupt();
            log.error("Processo interrompido ao verificar processos", e);
        } catch (Exception e) {
            log.error("Erro ao verificar/encerrar processos", e);
        }
    }

    /**
     * Lista processos que estão usando o JAR especificado.
     *
     * @param currentPid o PID do processo atual para ignorar
     * @return true se foram encontrados processos usando o JAR (exceto o atual)
     * @throws Exception se houver erro ao executar o comando
     */
    protected boolean listProcessesUsingJar(long currentPid) throws Exception {
        // -like '*name*' is a wildcard substring match. It also matches the PowerShell process
        // running this query, because its own command line contains the JAR name.
        String psCommand = String.format(
            "Get-WmiObject Win32_Process | Where-Object { $_.CommandLine -like '*%s*' } | "
            + "Select-Object ProcessId, CommandLine | ForEach-Object { \"ProcessId=$($_.ProcessId)|CommandLine=$($_.CommandLine)\" }",
            JAR_NAME
        );

        // Usando ProcessBuilder com -NoProfile -NonInteractive -Command
        ProcessBuilder pb = new ProcessBuilder(powershellPath, PS_NO_PROFILE, PS_NON_INTERACTIVE, PS_COMMAND, psCommand);
        // stderr is merged into stdout. Error lines fail isValidProcessLine and are skipped.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        String line;
        boolean foundProcesses = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)
        )) {
            while ((line = reader.readLine()) != null) {
                if (isValidProcessLine(line)) {
                    long pid = extractProcessIdFromPowerShell(line);

                    // Ignorar processo atual (UpdaterMain) e o próprio PowerShell da listagem
                    if (pid == currentPid || pid == process.pid()) {
                        log.debug("Ignorando processo atual (PID: {})", pid);
                        continue;
                    }

                    foundProcesses = true;
                    log.warn("Processo encontrado usando JAR (PID: {}): {}", pid, line);
                }
            }
        }

        // The exit code is not checked; only the parsed lines decide the result.
        process.waitFor();
        return foundProcesses;
    }

    /**
     * Valida se uma linha do output PowerShell contém informação de processo.
     *
     * @param line a linha a ser verificada
     * @return true se a linha é válida e contém informação de processo
     */
    protected static boolean isValidProcessLine(String line) {
        return line.contains("ProcessId=") && line.contains("|CommandLine=");
    }

    /**
     * Extrai o PID de uma linha de output do PowerShell.
     *
     * @param line a linha no formato "ProcessId=12345|CommandLine=..."
     * @return o PID extraído
     */
    protected static long extractProcessIdFromPowerShell(String line) {
        String[] parts = line.split("\\|");
        String pidPart = parts[0];
        // "ProcessId=4242|CommandLine=java -jar x" gives "ProcessId=4242", then 4242. A line with
        // no digits after '=' throws, and killProcessesUsingJar catches it.
        String pidValue = pidPart.split("=")[1];
        return Long.parseLong(pidValue);
    }

    /**
     * Encerra todos os processos que estão usando o JAR, exceto o processo atual.
     *
     * @param currentPid o PID do processo atual para ignorar
     * @throws Exception se houver erro ao executar comandos
     */
    protected void killJarProcesses(long currentPid) throws Exception {
        // Listar processos novamente para obter os PIDs corretos
        String psCommand = String.format(
            "Get-WmiObject Win32_Process | Where-Object { $_.CommandLine -like '*%s*' } | Select-Object -ExpandProperty ProcessId",
            JAR_NAME
        );

        // A second listing with one PID per line. Processes started since the first listing are
        // also stopped.
        ProcessBuilder listPb = new ProcessBuilder(powershellPath, PS_NO_PROFILE, PS_NON_INTERACTIVE, PS_COMMAND, psCommand);
        listPb.redirectErrorStream(true);
        Process listProcess = listPb.start();

        String line;
        try (BufferedReader listReader = new BufferedReader(
                new InputStreamReader(listProcess.getInputStream(), StandardCharsets.UTF_8)
        )) {
            while ((line = listReader.readLine()) != null) {
                String trimmedLine = line.trim();
                if (!trimmedLine.isEmpty() && ONLY_DIGITS_PATTERN.matcher(trimmedLine).matches()) {
                    long pid = Long.parseLong(trimmedLine);

                    // Não encerrar o processo atual nem o próprio PowerShell da listagem
                    if (pid != currentPid && pid != listProcess.pid()) {
                        // listProcess has its own PID, distinct from the first listing's
                        // PowerShell.
                        killProcessAndLogResult(pid);
                    }
                }
            }
        }

        listProcess.waitFor();
        log.info("Processos encerrados. Aguardando estabilização...");
        // A fixed 2 s pause that runs even when no PID passed the filters.
        Thread.sleep(PROCESS_WAIT_TIME_MS);
    }

    /**
     * Encerra um processo específico e loga o resultado.
     *
     * @param pid o PID do processo a ser encerrado
     * @throws Exception se houver erro ao executar o comando
     */
    protected void killProcessAndLogResult(long pid) throws Exception {
        log.info("Encerrando processo PID: {}", pid);
        String psCommand = String.format("Stop-Process -Id %d -Force", pid);
        // Unlike the listings, this call omits -NoProfile and -NonInteractive.
        ProcessBuilder killPb = new ProcessBuilder(powershellPath, PS_COMMAND, psCommand);
        killPb.redirectErrorStream(true);
        Process killProcess = killPb.start();

        // Output is drained before waitFor, so a full pipe cannot stall PowerShell.
        captureKillOutput(killProcess);

        int exitCode = killProcess.waitFor();
        // A non-zero exit is only logged; the loop continues with the next PID.
        if (exitCode == 0) {
            log.info("Processo {} encerrado com sucesso.", pid);
        } else {
            log.warn("Erro ao encerrar processo {}. Exit code: {}", pid, exitCode);
        }
    }

    /**
     * Captura e loga o output do processo de encerramento.
     *
     * @param killProcess o processo do PowerShell que executou o Stop-Process
     * @throws Exception se houver erro ao ler o output
     */
    protected void captureKillOutput(Process killProcess) throws Exception {
        String killOutput;
        try (BufferedReader killReader = new BufferedReader(
                new InputStreamReader(killProcess.getInputStream(), StandardCharsets.UTF_8)
        )) {
            while ((killOutput = killReader.readLine()) != null) {
                log.info("PowerShell output: {}", killOutput);
            }
        }
    }
}
