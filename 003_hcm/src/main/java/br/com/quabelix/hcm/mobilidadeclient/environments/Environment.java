package br.com.quabelix.hcm.mobilidadeclient.environments;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Endereços da plataforma do perfil ativo (application-prod.properties, application-dev.properties).
 * Cada um termina em "/", e os caminhos dos serviços são acrescentados a ele. O nome do bean não é
 * "environment", que é o do Environment do Spring.
 */
@Component("platformEnvironment")
public class Environment {

    /**
     * Neither property has a default. If either is missing from the active profile, the bean
     * cannot be created and startup fails.
     */
    @Value("${mobilidade.platform.url}")
    private String baseUrl;

    @Value("${mobilidade.platform.anonymous-url}")
    private String baseAnonymousUrl;

    public String baseUrl() {
        return baseUrl;
    }

    public String baseAnonymousUrl() {
        return baseAnonymousUrl;
    }
}
