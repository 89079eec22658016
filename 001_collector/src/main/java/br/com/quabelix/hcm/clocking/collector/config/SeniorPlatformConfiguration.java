package br.com.quabelix.hcm.clocking.collector.config;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Configuração centralizada da API base da Plataforma Senior.
 *
 * <p>O valor padrão pode ser sobrescrito pela propriedade:
 * {@code api.platform.base-url}</p>
 *
 * <p>Valor padrão: {@code https://platform.quabelix.com.br}</p>
 */
@Slf4j
@Component
public class SeniorPlatformConfiguration {

  /** URL base padrão da API da Plataforma Senior. */
  static final String DEFAULT_API_BASE_URL = "https://platform.quabelix.com.br";

  /**
   * URL base da API da Plataforma Senior.
   * Pode ser configurado via propriedade {@code api.platform.base-url}.
   * Valor padrão: {@code https://platform.quabelix.com.br}
   */
  @Value("${api.platform.base-url:}")
  private String apiBaseUrl;

  /**
   * Inicializa a configuração após a injeção de dependências.
   * Define o valor padrão caso não seja configurado.
   */
  @PostConstruct
  void initialize() {
    // The property defaults to the empty string, so this check is what applies the default URL;
    // whitespace-only also counts as unset.
    if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty()) {
      apiBaseUrl = DEFAULT_API_BASE_URL;
    }
    // Logged after the fallback, so the log shows the URL actually in use.
    log.info("API da Plataforma Senior configurada para: {}", apiBaseUrl);
  }

  /**
   * Retorna o URL base da API da Plataforma Senior.
   *
   * @return URL base da API (ex: https://platform.quabelix.com.br)
   */
  public String getApiBaseUrl() {
    return apiBaseUrl;
  }
}
