/*
 * Polls a remote version properties file every five minutes on one background thread. When that
 * file lists a different version within its release window, it downloads the package, stages it as
 * download.zip and tells the listener. start creates the schedule once, and stop cancels it so a
 * later start can run again. setApplicationVersion must be called before the first check, since
 * the comparison calls equals on that value. A per-day counter allows at most three update
 * attempts each day.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterManager {

  public static final int EXIT_CODE = 99;
  private static final String PROPERTIES_VERSION = "version";
  private static final String PROPERTIES_URL = "new_url";
  private static final String PROPERTIES_RELEASE_DATE = "release_date";
  private static final String PROPERTIES_FORCE_UPDATE = "force_update";

  private static final String THREAD_NAME = "Mobilidade-UpdateManager";
  private static final String DOWNLOAD_FILE_PART_NAME = "download-";
  private static final String ZIP_EXTENSION = ".zip";
  private static final String TEMP_EXTENSION = ".tmp";
  private static final String FILE_TO_INSTALL = "download.zip";
  private static final int MAX_ATTEMPTS_UPDATE_DAILY = 3;
  private int attemptsUpdateToday = 0;
  /**
   * Attempts keyed by date; only today's entry is read, and yesterday's is dropped on the first
   * check of a new day.
   */
  private HashMap<LocalDate, Integer> attemptsUpdates = new HashMap<>();

  static Logger logger = LoggerFactory.getLogger(UpdaterManager.class);
  private String applicationVersion;
  /**
   * Read once from config.properties when the manager is created, so later edits need a new
   * instance.
   */
  private String urlVersion = ReadersConfig.getVersionURL();

  private final UpdaterListener updaterListener;
  private ScheduledExecutorService executor;

  public UpdaterManager(UpdaterListener updaterListener) {
    this.updaterListener = updaterListener;
  }

  public void setApplicationVersion(String applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  public void start() {
    if (executor == null) {
      executor =
          new ScheduledThreadPoolExecutor(1, runnable -> new Thread(runnable, THREAD_NAME));
      // The first run is immediate, then one every five minutes; run catches all exceptions so a
      // failure does not suppress later runs.
      executor.scheduleAtFixedRate(new TimerTask(), 0, 5, TimeUnit.MINUTES);
    }
  }

  public void stop() {
    if (executor != null) {
      executor.shutdownNow(); // Cancela possível download em andamento.
      executor = null;
    }
  }

  private class TimerTask implements Runnable {

    /**
     * Método responsável por buscar por novas versões do LeitorBiometrico em um S3 da Amazon.
     *
     * @throws IOException Exception
     * @throws URISyntaxException Exception
     */
    private void checkAndGetNewApplication() throws IOException, URISyntaxException {
      final String urlWhiteListed = "http";
      final String urlVersion = UpdaterManager.this.urlVersion;

      // Non-http schemes are rejected with an IOException, which run reports through updateFailed.
      if (!urlVersion.startsWith(urlWhiteListed)) {
        throw new IOException();
      }

      URL url = new URL(urlVersion);
      // Rebuilding through the multi-argument URI constructor converts the host to its ASCII form
      // and quotes illegal characters in the other parts.
      URI uri =
          new URI(
              url.getProtocol(),
              url.getUserInfo(),
              IDN.toASCII(url.getHost()),
              url.getPort(),
              url.getPath(),
              url.getQuery(),
              url.getRef());

      if (getAttemptsToday() < MAX_ATTEMPTS_UPDATE_DAILY) {

        InputStream input = uri.toURL().openStream();
        try {
          Properties properties = new Properties();
          properties.load(input);

          final String propertiesVersion =
              properties.getProperty(UpdaterManager.PROPERTIES_VERSION);

          if (mustAttemptUpdateVersion(
              propertiesVersion, getReleaseDate(properties), getAttemptsToday(), properties)) {
            // The attempt is counted before downloading, so a failed download still uses up one of
            // the day's three attempts.
            attemptsUpdates.put(LocalDate.now(), ++attemptsUpdateToday);
            final String propertiesURL = properties.getProperty(UpdaterManager.PROPERTIES_URL);
            String msg =
                "Uma nova versao foi encontrada: "
                    + propertiesVersion
                    + ", URL: "
                    + propertiesURL
                    + ", começando o download.";
            updaterListener.foundNewVersion(msg);

            final String finalFileName =
                FilenameUtils.getName(
                    DOWNLOAD_FILE_PART_NAME + propertiesVersion + ZIP_EXTENSION);

            // A finished download for this version is reused. Otherwise the file is fetched to a
            // .tmp name and copied to the final name only after the transfer completes, so a
            // partial file never appears under the final name.
            if (!checkExistsLocalFile(finalFileName)) {
              final String tempFileName =
                  FilenameUtils.getName(
                      DOWNLOAD_FILE_PART_NAME + propertiesVersion + TEMP_EXTENSION);

              FileUtils.copyURLToFile(new URL(propertiesURL), new File(tempFileName));
              Files.copy(new File(tempFileName), new File(finalFileName));
              FileUtils.forceDelete(new File(tempFileName));
            }

            // The staged file is overwritten with the chosen version's package before
            // fileDownloaded fires.
            Files.copy(new File(finalFileName), new File(FilenameUtils.getName(FILE_TO_INSTALL)));

            updaterListener.fileDownloaded();
          }

        } finally {
          input.close();
        }
      }
    }

    private int getAttemptsToday() {
      // No entry for today means a new day: the counter is reset to 0, but today's entry is
      // written only when an attempt is made.
      if (attemptsUpdates.get(LocalDate.now()) == null) {
        attemptsUpdates.remove(LocalDate.now().minusDays(1));
        attemptsUpdateToday = 0;
        return attemptsUpdateToday;
      }
      return attemptsUpdates.get(LocalDate.now());
    }

    private LocalDate getReleaseDate(Properties properties) {
      final String releaseDate =
          properties.getProperty(UpdaterManager.PROPERTIES_RELEASE_DATE) != null
              ? properties.getProperty(UpdaterManager.PROPERTIES_RELEASE_DATE)
              : LocalDate.now().toString();
      final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
      // A missing release_date means today. Seven days are added here and seven more in
      // mustAttemptUpdateVersion, so a release on day D is tried through day D+13.
      return LocalDate.parse(releaseDate, formatter).plusDays(7);
    }

    private boolean mustAttemptUpdateVersion(
        String propertiesVersion, LocalDate releaseDate, int attemptsToday, Properties properties) {
      // Any version text different from the running one counts as new, including an older one.
      boolean newVersionFound = !applicationVersion.equals(propertiesVersion);
      // force_update=true skips the release window and the attempt check here, but the daily limit
      // checked before fetching still applies.
      if (newVersionFound
          && properties.getProperty(UpdaterManager.PROPERTIES_FORCE_UPDATE) != null
          && properties.getProperty(UpdaterManager.PROPERTIES_FORCE_UPDATE).equals("true")) {
        return true;
      }
      return newVersionFound
          && LocalDate.now().isBefore(releaseDate.plusDays(7))
          && attemptsToday < MAX_ATTEMPTS_UPDATE_DAILY;
    }

    private boolean checkExistsLocalFile(final String fileName) {
      return new File(FilenameUtils.getName(fileName)).exists();
    }

    @Override
    public void run() {
      try {
        checkAndGetNewApplication();
      } catch (Exception e) {
        updaterListener.updateFailed(e);
      }
    }
  }
}
