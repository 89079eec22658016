/*
 * Runs UpdaterMain end to end with real child processes: collector jars are built in memory around
 * FakeCollector and written to relative paths in the working folder. A local HttpServer serves
 * version.properties and update.zip. Each collector that starts appends a "version pid" line to
 * collector.log, and awaitCollector polls that file to tell which version is running and under
 * which PID. The folder is emptied before each test. After each test the updater is shut down,
 * then any collector started outside it is killed, then the server is stopped. The tests cover
 * startup, test-mode scheduling, a download that is applied, a download refused by its hash, a
 * pending update, a backup that cannot be made and an extraction stopped partway.
 */
package br.com.quabelix.hcm.clocking.collector.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Executa os trabalhos do updater na pasta de trabalho dos testes (target/test-install),
 * com o coletor de teste e o stand-in do PowerShell (WINDIR definido pelo surefire).
 */
class UpdaterMainTest {

    /**
     * This is the jar the updater manages. The tests expect the suffixes ".new" for a pending copy
     * and ".bak" for the backup kept after an update.
     */
    static final String COLLECTOR_JAR = "hcm-clocking-event-file-collector.jar";

    /**
     * Maps each request path to its response body. Replacing an entry changes what the next
     * request receives while the server keeps running.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private UpdaterMain updater;
    private Process external;

    /** UpdaterMain sem bloquear no keepAlive. */
    static class TestUpdater extends UpdaterMain {
        final boolean standalone;
        final List<Long> testCheckSeconds = new ArrayList<>();

        TestUpdater(boolean standalone) {
            this.standalone = standalone;
        }

        @Override
        protected boolean isRunningStandalone() {
            return standalone;
        }

        @Override
        protected void keepAlive() {
        }

        @Override
        protected void scheduleTestCheckAt(long delay, TimeUnit unit, int checkNumber) {
            // The delay is stored in seconds so that the assertion compares 30, 60 and 120
            // whatever unit the caller passes.
            testCheckSeconds.add(unit.toSeconds(delay));
        }
    }

    /** Esvazia a pasta de trabalho que o surefire dá aos testes, target/test-install, pelo seu caminho. */
    @BeforeEach
    void cleanInstallFolder() throws Exception {
        // The compiled test classes sit in a folder whose sibling is test-install. The tests use
        // relative paths, so they only land here when this is also the working directory.
        Path install = Paths.get(UpdaterMainTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("test-install");
        try (Stream<Path> files = Files.walk(Files.createDirectories(install))) {
            // Sorting in reverse order lists children before their parent directories, so every
            // delete finds its directory already empty. The root folder itself is kept.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                if (!p.equals(install)) {
                    Files.delete(p);
                }
            }
        }
    }

    @AfterEach
    void stopEverything() {
        // Each resource is checked for null because only some tests create an updater, an external
        // process or a server.
        if (updater != null) {
            updater.handleShutdown();
        }
        if (external != null) {
            external.destroyForcibly();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void standaloneStartsCollectorAndShutdownStopsIt() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        writeUpdaterProperties("1.0", "");
        updater = new TestUpdater(true);

        updater.run();

        long pid = awaitCollector("1.0");
        assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        // handleShutdown must end the collector that run started, so the same PID is expected to
        // be dead right after it returns.
        updater.handleShutdown();
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void testModeSchedulesChecksAt30And60And120Seconds() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        // The properties file sets only test mode, with no version and no update URL.
        Files.writeString(Paths.get("updater.properties"), "updater.test.mode=true\n");
        TestUpdater testUpdater = new TestUpdater(true);
        updater = testUpdater;

        updater.run();

        assertEquals(List.of(30L, 60L, 120L), testUpdater.testCheckSeconds);
    }

    @Test
    void scheduledCheckDownloadsAppliesAndRestartsCollector() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        byte[] zip = updateZip("2.0");
        // The hash sent matches the served zip, so the download passes the integrity check.
        serve("2.0", sha256(zip), zip);
        writeUpdaterProperties("1.0", url("/version.properties"));
        updater = new TestUpdater(true);
        updater.run();
        long oldPid = awaitCollector("1.0");

        // One check is expected to download, verify and extract the zip, stop 1.0, start 2.0, keep
        // a .bak and write the version from the zip's updater.properties.
        updater.checkForUpdates();

        long newPid = awaitCollector("2.0");
        assertFalse(ProcessHandle.of(oldPid).map(ProcessHandle::isAlive).orElse(false));
        assertTrue(ProcessHandle.of(newPid).map(ProcessHandle::isAlive).orElse(false));
        assertTrue(Files.exists(Paths.get(COLLECTOR_JAR + ".bak")));
        assertTrue(Files.readString(Paths.get("updater.properties")).contains("updater.application.version=2.0"));
    }

    @Test
    void refusedDownloadIsDeletedAndTheNextCheckDownloadsItAgain() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        byte[] zip = updateZip("2.0");
        // Only half of the zip is served, while version.properties still carries the hash of the
        // whole zip, so the download must fail the integrity check.
        serve("2.0", sha256(zip), Arrays.copyOf(zip, zip.length / 2));
        writeUpdaterProperties("1.0", url("/version.properties"));
        updater = new TestUpdater(true);
        updater.run();
        awaitCollector("1.0");

        updater.checkForUpdates();

        assertFalse(Files.exists(Paths.get(COLLECTOR_JAR + ".new")));
        assertFalse(Files.exists(Paths.get(COLLECTOR_JAR + ".bak")));
        // A single log line means the 1.0 collector was never restarted.
        assertEquals(1, Files.readAllLines(Paths.get("collector.log")).size());

        served.put("/update.zip", zip);
        // The full zip is served now, and the next check must download it again rather than reuse
        // the refused file.
        updater.checkForUpdates();

        awaitCollector("2.0");
    }

    @Test
    void pendingUpdateIsAppliedBeforeStart() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        writeUpdaterProperties("1.0", "");
        // A collector started outside the updater, with the same java and jar, stands for one
        // already running when the updater starts.
        external = new ProcessBuilder(javaExe(), "-jar", Paths.get(COLLECTOR_JAR).toAbsolutePath().toString()).start();
        long oldPid = awaitCollector("1.0");
        Files.write(Paths.get(COLLECTOR_JAR + ".new"), collectorJar("2.0"));
        Files.writeString(Paths.get("updater.properties.new"), "updater.application.version=2.0\n");
        // With standalone false, run is expected to apply the .new files first, stop the external
        // collector and start 2.0.
        updater = new TestUpdater(false);

        updater.run();

        long newPid = awaitCollector("2.0");
        assertFalse(external.isAlive(), "o coletor antigo deve ser encerrado pelo ProcessManager");
        assertTrue(ProcessHandle.of(newPid).map(ProcessHandle::isAlive).orElse(false));
        assertFalse(oldPid == newPid);
        assertFalse(Files.exists(Paths.get(COLLECTOR_JAR + ".new")));
        assertTrue(Files.exists(Paths.get(COLLECTOR_JAR + ".bak")));
    }

    @Test
    void updateThatCannotBeAppliedLeavesTheCollectorRunning() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        Files.write(Paths.get(COLLECTOR_JAR + ".new"), collectorJar("2.0"));
        // A non-empty directory is placed at the .bak path, so the old jar cannot be moved there
        // and the update cannot be applied.
        Files.createDirectories(Paths.get(COLLECTOR_JAR + ".bak", "ocupado"));
        byte[] zip = updateZip("2.0");
        serve("2.0", sha256(zip), zip);
        writeUpdaterProperties("1.0", url("/version.properties"));
        updater = new TestUpdater(true);

        updater.run();
        awaitCollector("1.0");

        updater.checkForUpdates();

        // The test waits for a second log line for up to 200 × 100 ms, that is 20 seconds.
        for (int wait = 0; wait < 200 && Files.readAllLines(Paths.get("collector.log")).size() < 2; wait++) {
            Thread.sleep(100);
        }
        // Two lines, both 1.0, mean the old collector was started again after the failed update
        // instead of a 2.0 collector.
        assertEquals(List.of("1.0", "1.0"), Files.readAllLines(Paths.get("collector.log")).stream()
                .map(line -> line.split(" ")[0]).toList());
    }

    @Test
    void extractionStoppedMidwayLeavesNoPendingFiles() throws Exception {
        Files.write(Paths.get(COLLECTOR_JAR), collectorJar("1.0"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(COLLECTOR_JAR));
            zip.write(collectorJar("2.0"));
            zip.putNextEntry(new ZipEntry("zeros.txt"));
            // One MiB of zeros compresses to very little. The test name expects extraction to stop
            // at this entry after the jar has already been written.
            zip.write(new byte[1024 * 1024]);
        }
        serve("2.0", sha256(bytes.toByteArray()), bytes.toByteArray());
        writeUpdaterProperties("1.0", url("/version.properties"));
        updater = new TestUpdater(true);
        updater.run();

        updater.checkForUpdates();

        // No pending update may remain, so files extracted before the stop must have been removed.
        assertFalse(updater.hasPendingUpdate());
    }

    private void writeUpdaterProperties(String version, String updateUrl) throws IOException {
        Files.writeString(Paths.get("updater.properties"),
                "updater.application.version=" + version + "\nupdater.update.url=" + updateUrl + "\n");
    }

    private void serve(String version, String sha256, byte[] zip) throws IOException {
        // Port 0 lets the system pick a free port, and url reads that port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body for any path not in served.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        served.put("/update.zip", zip);
        // The release date is today, which falls inside the release window, and force_update is
        // false, so the test covers an ordinary update.
        served.put("/version.properties", ("version=" + version + "\nnew_url=" + url("/update.zip")
                + "\nsha256=" + sha256 + "\nrelease_date=" + LocalDate.now() + "\nforce_update=false\n").getBytes());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Aguarda o coletor da versão dada registrar-se e devolve o seu PID. */
    static long awaitCollector(String version) throws Exception {
        // The log is polled every 100 ms for up to 20 seconds. The PID is taken from the first
        // line that starts with the version and a space.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        Path log = Paths.get("collector.log");
        while (System.nanoTime() < deadline) {
            if (Files.exists(log)) {
                for (String line : Files.readAllLines(log)) {
                    if (line.startsWith(version + " ")) {
                        return Long.parseLong(line.substring(version.length() + 1).trim());
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("coletor " + version + " não iniciou");
    }

    static String javaExe() {
        // Uses the java of the running JDK, so the external collector runs on the same runtime as
        // the tests.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static byte[] updateZip(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(COLLECTOR_JAR));
            zip.write(collectorJar(version));
            // The updater.properties entry carries the version that a successful update is
            // expected to write back to the working folder.
            zip.putNextEntry(new ZipEntry("updater.properties"));
            zip.write(("updater.application.version=" + version + "\n").getBytes());
        }
        return bytes.toByteArray();
    }

    /** Um jar executável do coletor de teste, com a versão no manifesto. */
    static byte[] collectorJar(String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, FakeCollector.class.getName());
        // FakeCollector reads this attribute through getImplementationVersion, so each jar logs
        // the version it was built with.
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        String classFile = FakeCollector.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
             InputStream in = FakeCollector.class.getClassLoader().getResourceAsStream(classFile)) {
            jar.putNextEntry(new JarEntry(classFile));
            in.transferTo(jar);
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        // Lowercase hex, the same format FileIntegrityValidator computes; it compares without
        // regard to case.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
