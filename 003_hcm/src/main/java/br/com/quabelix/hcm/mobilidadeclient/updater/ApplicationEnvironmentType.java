package br.com.quabelix.hcm.mobilidadeclient.updater;

/** Enum para fazer a escolha onde será feita a consulta para atualização do LeitorBiometrico. */
public enum ApplicationEnvironmentType {
  PROD,
  DEV;

  /**
   * Matching ignores case, so "dev" and "Dev" both give DEV.
   */
  public static ApplicationEnvironmentType getFromValue(String value) {
    for (ApplicationEnvironmentType applicationEnvironmentType : ApplicationEnvironmentType.values()) {
      if (applicationEnvironmentType.toString().equalsIgnoreCase(value)) {
        return applicationEnvironmentType;
      }
    }
    // Caso o valor vindo para escolher o ambiente, não esteja corretamente preenchido.
    return PROD;
  }
}
