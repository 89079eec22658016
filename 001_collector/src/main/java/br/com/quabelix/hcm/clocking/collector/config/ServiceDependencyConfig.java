/*
 * Hands the AuthenticationService bean to ConfigurationService through a setter once Spring Boot
 * has started, rather than through constructor injection.
 */
package br.com.quabelix.hcm.clocking.collector.config;

import br.com.quabelix.hcm.clocking.collector.service.AuthenticationService;
import br.com.quabelix.hcm.clocking.collector.service.ConfigurationService;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Injeta dependências entre serviços após a inicialização da aplicação.
 */
@Component
@RequiredArgsConstructor
public class ServiceDependencyConfig implements ApplicationRunner {

  private final ConfigurationService configurationService;
  private final AuthenticationService authenticationService;

  @Override
  public void run(ApplicationArguments args) {
    // Injeta AuthenticationService no ConfigurationService
    configurationService.setAuthenticationService(authenticationService);
  }
}
