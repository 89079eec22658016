/*
 * Reads the application version from the Maven pom.properties on the classpath, returning X.X.X
 * when that resource is absent.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

public class VersionProperties {

  private static final String GROUP_ID = "br.com.quabelix.hcm.mobilidade-client";
  private static final String ARTIFACT_ID = "mobilidade-client";
  public static final String VERSION_FILE_URL = "/META-INF/maven/%s/%s/pom.properties";
  public static final String VERSION_PROPERTY = "version";
  public static final String VERSION_DEV = "X.X.X";

  private VersionProperties() {
    // Previne que seja possível instanciar aqui.
  }

  public static Optional<String> getVersion(final Class<?> clazz) throws IOException {
    try (InputStream is =
        clazz.getResourceAsStream(
            String.format(VERSION_FILE_URL, GROUP_ID, ARTIFACT_ID))) {
      // With the resource present, the Optional is empty if the file has no version key.
      if (is != null) {
        return Optional.ofNullable(getVersionProperty(is));
      }
      // An absent resource gives the X.X.X development marker rather than an empty Optional.
      return Optional.ofNullable(VERSION_DEV);
    }
  }

  private static String getVersionProperty(final InputStream is) throws IOException {
    Properties p = new Properties();
    p.load(is);
    return p.getProperty(VERSION_PROPERTY);
  }
}
