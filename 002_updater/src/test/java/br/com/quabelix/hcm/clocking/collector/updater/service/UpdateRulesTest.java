/*
 * Checks update rules one at a time without starting processes or a server. ZipExtractor must
 * reject an entry name that leaves the target folder and an entry with an extreme compression
 * ratio; in both cases the reason appears in the cause of the IOException. UpdateChecker decides
 * from version, release date and force flag whether to try an update. ApplicationLauncher must
 * keep the spaces inside a value read from a registry query line.
 */
package br.com.quabelix.hcm.clocking.collector.updater.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabelix.hcm.clocking.collector.updater.config.UpdaterConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateRulesTest {

    @TempDir
    Path temp;

    @Test
    void zipEntryLeavingTheFolderIsRejected() throws Exception {
        // "../" in the entry name would resolve outside the extraction folder.
        Path zip = zip(temp.resolve("evil.zip"), "../evil.txt", "x".getBytes());

        IOException e = assertThrows(IOException.class, () -> new ZipExtractor().extractZipUpdate(zip));
        // The reason is expected on the cause, so the extractor wraps the original exception.
        assertTrue(e.getCause().getMessage().contains("Nome de arquivo inválido"));
    }

    @Test
    void zipWithSuspiciousCompressionRatioIsRejected() throws Exception {
        // A MiB of zeros compresses to a tiny entry, which gives the extreme compression ratio the
        // extractor checks for.
        Path zip = zip(temp.resolve("bomb.zip"), "target/bomb.txt", new byte[1024 * 1024]);

        IOException e = assertThrows(IOException.class, () -> new ZipExtractor().extractZipUpdate(zip));
        assertTrue(e.getCause().getMessage().contains("ratio de compressão"));
    }

    @Test
    void releaseWindowAndForcedUpdate() {
        UpdateChecker checker = new UpdateChecker("http://127.0.0.1/version.properties", "1.0");
        Properties notForced = new Properties();
        Properties forced = new Properties();
        forced.setProperty(UpdateChecker.PROPERTIES_FORCE_UPDATE, "true");
        // A release dated exactly UPDATE_WINDOW_DAYS ago is expected to count as outside the
        // window.
        LocalDate old = LocalDate.now().minusDays(UpdateChecker.UPDATE_WINDOW_DAYS);

        // A newer version released today is attempted. The same version released earlier is not,
        // unless forced. The current version 1.0 is never attempted, even when forced.
        assertTrue(checker.mustAttemptUpdateVersion("2.0", LocalDate.now(), 0, notForced));
        assertFalse(checker.mustAttemptUpdateVersion("2.0", old, 0, notForced));
        assertTrue(checker.mustAttemptUpdateVersion("2.0", old, 0, forced));
        assertFalse(checker.mustAttemptUpdateVersion("1.0", LocalDate.now(), 0, forced));
    }

    @Test
    void registryValueKeepsItsSpaces() {
        ApplicationLauncher launcher = new ApplicationLauncher(new UpdaterConfig());

        // The name, type and value are separated by runs of spaces. The value "C:\Program
        // Files\Java\jdk-17" contains a single space and must come back whole.
        assertEquals("C:\\Program Files\\Java\\jdk-17",
                launcher.processRegistryLine("JAVA_HOME    REG_SZ    C:\\Program Files\\Java\\jdk-17", "JAVA_HOME"));
    }

    private static Path zip(Path path, String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return Files.write(path, bytes.toByteArray());
    }
}
