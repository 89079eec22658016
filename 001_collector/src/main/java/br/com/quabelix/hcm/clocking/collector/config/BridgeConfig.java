package br.com.quabelix.hcm.clocking.collector.config;

import org.springframework.context.annotation.Configuration;

/**
 * Fornece o caminho base da Bridge para a aplicação.
 */
@Configuration
public class BridgeConfig {

  public String getBridgeBasePath() {
    return ApiConstants.BRIDGE_BASE_PATH;
  }
}
