/*
 * Each updater kind carries the location of the version properties file it checks, exposed through
 * its getter.
 */
package br.com.quabelix.hcm.mobilidadeclient.updater;

public enum ConfigUpdaterType {

  NONE(""),

  SAM_PROXY_SDK("http://config.example/download/config/driver_sdk/version.properties");

  private String versionPropertiesURL;

  private ConfigUpdaterType(String versionPropertiesURL) {
    this.versionPropertiesURL = versionPropertiesURL;
  }

  public String getVersionPropertiesURL() {
    return versionPropertiesURL;
  }
}
