/*
 * Serves an update from a local HTTP server and checks that UpdaterManager, running at version
 * 1.0.0, downloads it. Each test calls publish to write the version file the server answers and to
 * point config.properties at it. It then starts a manager whose listener opens the downloaded
 * latch when fileDownloaded is called. The config file is saved before each test and written back
 * after it, and earlier download files are deleted first. The version-file handler counts each
 * answer it sends, so a test can wait for a given number of completed checks.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A atualização do client: o UpdaterManager baixa o download.zip de um servidor local e pede a saída.
 */
class SelfUpdateTest {

  /**
   * A path relative to the working folder; publish appends to this file and restore writes back
   * what serveUpdate read.
   */
  static final Path CONFIG = Paths.get("config.properties");

  HttpServer server;
  String savedConfig;
  byte[] zip;
  String versionFile;
  AtomicInteger checks = new AtomicInteger();
  /**
   * Only the listener's fileDownloaded counts this latch down. JUnit makes a new test instance per
   * test, so each test starts with this latch unopened and with checks at 0.
   */
  CountDownLatch downloaded = new CountDownLatch(1);

  @BeforeEach
  void serveUpdate() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry("updater.properties"));
      out.write("updater.copy.files=mobilidade-client.jar\n".getBytes());
    }
    zip = bytes.toByteArray();
    // Port 0 lets the system choose a free port; publish reads the chosen one back through
    // getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/update.zip", exchange -> {
      exchange.sendResponseHeaders(200, zip.length);
      exchange.getResponseBody().write(zip);
      exchange.close();
    });
    server.createContext("/version.properties", exchange -> {
      exchange.sendResponseHeaders(200, versionFile.length());
      exchange.getResponseBody().write(versionFile.getBytes());
      exchange.close();
      // The count goes up only after close, so a count of n means n version answers have been
      // fully sent.
      checks.incrementAndGet();
    });
    server.start();
    // A missing config is saved as "", so restore leaves an empty config.properties behind.
    savedConfig = Files.exists(CONFIG) ? Files.readString(CONFIG) : "";
    // Stale downloads are removed so a file left by an earlier run cannot satisfy the byte
    // comparison below.
    Files.deleteIfExists(Paths.get("download.zip"));
    Files.deleteIfExists(Paths.get("download-2.0.0.zip"));
  }

  @AfterEach
  void restore() throws Exception {
    server.stop(0);
    Files.writeString(CONFIG, savedConfig);
  }

  void publish(String version, String releaseDate, boolean forced) throws Exception {
    // For example, publish("2.0.0", today, false) gives four lines: version=2.0.0, new_url
    // pointing at this server's /update.zip, release_date=today and force_update=false.
    versionFile = "version=" + version + "\nnew_url=http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip\n"
        + "release_date=" + releaseDate + "\nforce_update=" + forced + "\n";
    // The key is appended after the saved content, so the rest of the config stays intact; restore
    // drops it again.
    Files.writeString(CONFIG, savedConfig + "\nmobilidadeclient.S3.version.URL.v2=http://127.0.0.1:"
        + server.getAddress().getPort() + "/version.properties\n");
  }

  UpdaterManager manager() {
    UpdaterManager manager = new UpdaterManager(new UpdaterListener() {
      @Override
      public void updateFailed(Throwable e) {
      }

      @Override
      public void foundNewVersion(String msg) {
      }

      @Override
      public void fileDownloaded() {
        downloaded.countDown();
      }
    });
    manager.setApplicationVersion("1.0.0");
    return manager;
  }

  boolean checkForUpdate(UpdaterManager manager) throws Exception {
    manager.start();
    try {
      // The result is true only if fileDownloaded fired within 10 seconds. The finally block stops
      // the manager even on a timeout or an interrupt.
      return downloaded.await(10, TimeUnit.SECONDS);
    } finally {
      manager.stop();
    }
  }

  @Test
  void newVersionInTheReleaseWindowIsDownloaded() throws Exception {
    publish("2.0.0", LocalDate.now().toString(), false);

    assertThat(checkForUpdate(manager())).isTrue();
    // The saved download.zip must hold exactly the bytes the server sent.
    assertThat(Files.readAllBytes(Paths.get("download.zip"))).isEqualTo(zip);
  }

  @Test
  void forcedUpdateIsTakenOutsideTheReleaseWindow() throws Exception {
    // A release date 60 days back, with force_update=true.
    publish("2.0.0", LocalDate.now().minusDays(60).toString(), true);

    assertThat(checkForUpdate(manager())).isTrue();
  }

  @Test
  void checksThatFindNoNewVersionDoNotUseUpTheDailyAttempts() throws Exception {
    publish("1.0.0", LocalDate.now().toString(), false);
    UpdaterManager manager = manager();
    // Three start/stop rounds against version 1.0.0, the same as the application's. The fourth
    // round below must still download, so these checks must not block a later one.
    for (int check = 1; check <= 3; check++) {
      manager.start();
      // Wait until this round's check has been answered before stopping the manager.
      while (checks.get() < check) {
        Thread.sleep(10);
      }
      // The extra 200 ms leaves time after the answer is sent, before stop is called.
      Thread.sleep(200);
      manager.stop();
    }

    publish("2.0.0", LocalDate.now().toString(), false);
    // The same manager instance, now offered 2.0.0.
    assertThat(checkForUpdate(manager)).isTrue();
  }
}
