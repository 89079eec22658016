package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.util.Properties;

/**
 * Classe para armazenar as configurações do LeitorBiometrico e o valor de suas variáveis.
 */
public class ReadersConfig {

  /**
   * Every getter below rereads config.properties from the working directory, so edits take effect
   * without a restart.
   */
  private static final String PROPERTY_UPDATER_ENABLE = "updater.enable";
  private static final String PROPERTY_UPDATER_ENVIRONMENT = "updater.environment";
  private static final String PROPERTY_URL_VERSION = "mobilidadeclient.S3.version.URL.v2";
  private static final String PROPERTY_URL_VERSION_DEV =
      "http://updates-dev.example:7076/version.properties";
  private static final String PROPERTY_PROFILE = "profile";
  private static final String SERVER_PORT = "port";
  private static final String BIOMETRICS_SECURITY_LEVEL = "biometrics.security.level";

  /**
   * Not instantiable; only the static getters are meant to be used.
   */
  private ReadersConfig() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Identifica se o recurso de atualização deve ser iniciado ou não.
   *
   * @return true or false.
   */
  public static boolean isUpdaterEnabled() {
    // Missing key means enabled; any value other than "true", ignoring case, means disabled.
    return Boolean.parseBoolean(getProperties(PROPERTY_UPDATER_ENABLE, "true"));
  }
  /**
   * Perfil de execução da aplicação.
   *
   * @return String
   */
  public static String getProfile() {
    return getProperties(PROPERTY_PROFILE, "prod");
  }

  /**
   * método para obter a porta disponível para dar start no server do leitor biométrico
   *
   * @return String
   */
  public static String getServerPort() {
    return getProperties(SERVER_PORT, "8080");
  }

  /**
   * método pa obter o nivel de segurança selecionado pelo usuário.
   *
   * @return String
   */
  public static String getSecurityLevel() {
    return getProperties(BIOMETRICS_SECURITY_LEVEL, "5");
  }

  /**
   * Identifica em qual ambiente será feita a consulta por atualização.
   *
   * @return {@link ApplicationEnvironmentType}.
   */
  public static ApplicationEnvironmentType getUpdaterEnvironment() {
    // An unrecognised value resolves to PROD through getFromValue.
    return ApplicationEnvironmentType.getFromValue(getProperties(PROPERTY_UPDATER_ENVIRONMENT, "PROD"));
  }

  /**
   * Url em que será verificada a atualização do sistema.
   *
   * @return String
   */
  public static String getVersionURL() {
    // Without the property, the default is the dev update URL.
    return getProperties(PROPERTY_URL_VERSION, PROPERTY_URL_VERSION_DEV);
  }

  /**
   * Returns defaultValue when the key is absent or config.properties cannot be read.
   */
  protected static String getProperties(String property, String defaultValue) {
    return PropertiesUtil.getProperties("config.properties").getProperty(property, defaultValue);
  }

  public static Properties getProperties() {
    return PropertiesUtil.getProperties("config.properties");
  }
}
