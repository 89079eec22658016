package br.com.quabelix.hcm.mobilidadeclient.updater;

/**
 * Callbacks from the update task, run on the updater thread.
 */
public interface UpdaterListener {

  /**
   * Executado quando uma nova versão é encontrada.
   *
   * @param message Mensagem recebida.
   */
  void foundNewVersion(String message);

  /** Executado quando o arquivo é baixado. */
  void fileDownloaded();

  /**
   * Executado quando o LeitorBiometrico não consegue buscar atualizações.
   *
   * @param error A exception que mostra o porque não foi possível verificar novas versões.
   */
  void updateFailed(Throwable error);
}
