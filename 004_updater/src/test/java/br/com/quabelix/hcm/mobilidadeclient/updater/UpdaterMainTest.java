/*
 * Runs UpdaterMain in its own JVM inside a temporary install folder. There, updater.properties
 * names SupervisedChild as the program to supervise, and download.zip carries app.txt with v2 plus
 * a copy list. The child logs each run's arguments and app.txt content, then exits with 99, 7 and
 * finally 98. The test checks that the updater finishes with exit code 0 within 60 seconds. It
 * also checks that no download folder is left behind and that the listed but absent missing.txt is
 * not created.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterMainTest {

    @TempDir
    Path install;

    @Test
    void exitCodesDriveUpdateRestartAndShutdown() throws Exception {
        Files.writeString(install.resolve("app.txt"), "v1");
        // The folder or jar that holds the compiled test classes, which the updater must use to
        // launch SupervisedChild.
        String childClasspath = Paths.get(SupervisedChild.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Files.writeString(install.resolve("updater.properties"), "updater.classpath=" + childClasspath.replace("\\", "/")
                + "\nupdater.mainclass=" + SupervisedChild.class.getName() + "\n");
        try (OutputStream os = Files.newOutputStream(install.resolve("download.zip"));
             ZipOutputStream zip = new ZipOutputStream(os)) {
            zip.putNextEntry(new ZipEntry("app.txt"));
            zip.write("v2".getBytes());
            zip.putNextEntry(new ZipEntry("updater.properties"));
            // missing.txt is named in the copy list but has no entry in the zip; the last
            // assertion requires that it not appear.
            zip.write("updater.copy.files=app.txt;missing.txt\n".getBytes());
        }

        String updaterClasspath = Paths.get(UpdaterMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The java binary comes from java.home, so the updater runs on the same runtime as the
        // test.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", updaterClasspath, UpdaterMain.class.getName());
        pb.directory(install.toFile());
        // Both variables are removed from the updater's environment, so nothing the updater might
        // read from them comes from the machine running the test.
        pb.environment().remove("JAVA_HOME");
        pb.environment().remove("JAVA_HOME_MOB");
        pb.redirectErrorStream(true);
        // stdout and stderr together go to updater.out in the install folder.
        pb.redirectOutput(install.resolve("updater.out").toFile());
        Process updater = pb.start();

        // If the updater is still running after 60 seconds, the assertion fails before exitValue
        // is called.
        assertTrue(updater.waitFor(60, TimeUnit.SECONDS), "o updater deve terminar quando o filho sai com 98");
        assertEquals(0, updater.exitValue());
        // 99: aplica o download.zip e reinicia; 7: apenas reinicia; 98: encerra.
        assertEquals(List.of("-start v1", "-start v2", "-start v2"), Files.readAllLines(install.resolve("runs.log")));
        assertFalse(new File(install.toFile(), "download").exists());
        assertFalse(Files.exists(install.resolve("missing.txt")));
    }
}
