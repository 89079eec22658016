/*
 * Static helpers for properties files. They load a file from disk and read the packaged version
 * and build date from classpath resources. They also merge a map of settings into a file in the
 * working directory and write it back with a timestamp comment.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesUtil {

  private static final String GROUP_ID = "br.com.quabelix.hcm.mobilidade-client";
  private static final String ARTIFACT_ID = "mobilidade-client";
  private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtil.class);

  private PropertiesUtil() {
    // Para previnir que se faça uma nova instância dessa classe.
  }

  /**
   * Any I/O error, such as a missing file, is logged and yields an empty Properties, so callers
   * fall back on their own defaults.
   */
  public static Properties getProperties(String propertiesFilePath) {
    File file = new File(propertiesFilePath);
    Properties properties = new Properties();
    try (FileInputStream fis = new FileInputStream(file)) {
      properties.load(fis);
    } catch (IOException e) {
      LOGGER.error("{}", e.getMessage());
      return new Properties();
    }

    return properties;
  }

  /**
   * Reads the version key from the Maven pom.properties that packaging places under META-INF for
   * this group and artifact.
   */
  public static String getVersion(Class<?> clazz) throws IOException {
    try (InputStream is =
        clazz
            .getResourceAsStream(
                "/META-INF/maven/" + GROUP_ID + "/" + ARTIFACT_ID + "/pom.properties")) {
      Properties p = new Properties();
      p.load(is);
      return p.getProperty("version");
    }
  }

  public static String getBuildDate(Class<?> clazz) throws IOException {
    try (InputStream is = clazz.getResourceAsStream("/version.properties")) {
      Properties p = new Properties();
      p.load(is);
      // The build date text gets a UTC suffix appended.
      return p.getProperty("build.date") + " UTC";
    }
  }

  public static void saveProperties(Map<String, String> config, String propertiesFilePath)
      throws IOException {
    // Only the file name is kept, so conf/config.properties becomes config.properties and both the
    // read and the write happen in the working directory.
    propertiesFilePath = FilenameUtils.getName(propertiesFilePath);
    Properties properties = PropertiesUtil.getProperties(propertiesFilePath);

    // Entries from the map overwrite existing keys; keys absent from the map are kept.
    for (String key : config.keySet()) {
      properties.setProperty(key, config.get(key));
    }

    try (FileOutputStream fos = new FileOutputStream(propertiesFilePath)) {
      properties.store(
          fos,
          "Atualizado em :"
              + LocalDateTime.now()
                  .truncatedTo(ChronoUnit.SECONDS)
                  .atZone(ZoneId.systemDefault())
                  .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }
  }
}
