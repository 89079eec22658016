package br.com.quabelix.hcm.clocking.collector.config;

import org.springframework.context.annotation.Configuration;

/**
 * Fornece o caminho base da Bridge para a aplicação.
 */
@Configuration
public class BridgeConfig {

  /**
   * Returns the same literal as ApiConstants.BRIDGE_BASE_PATH; if one changes, the other must
   * change too.
   */
  public String getBridgeBasePath() {
    return "/t/quabelix.com.br/bridge/1.0/rest";
  }
}
