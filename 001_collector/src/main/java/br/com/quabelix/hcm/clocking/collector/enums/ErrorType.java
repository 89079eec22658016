package br.com.quabelix.hcm.clocking.collector.enums;

/**
 * Tipo do último erro de processamento de um arquivo.
 * Um erro permanente (conteúdo inválido) não é reprocessado; os demais são temporários.
 */
public enum ErrorType {
  PROCESSING_ERROR(false),
  PLATFORM_ERROR(false),
  AUTHENTICATION(false),
  INVALID_CONTENT(true),
  GENERIC_ERROR(false);

  private final boolean permanent;

  ErrorType(boolean permanent) {
    this.permanent = permanent;
  }

  /**
   * Only INVALID_CONTENT returns true.
   */
  public boolean isPermanent() {
    return permanent;
  }
}
