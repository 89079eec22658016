/*
 * Serves /api/configuration: it reports whether the integration is configured, returns the stored
 * configuration with or without credentials, saves a configuration, and tests candidate
 * credentials without saving them. Reads turn the service's Optional into 200 or 404. The
 * connection test validates the required fields and then attempts a trial authentication. Static
 * helpers fill the map they receive with success and message entries, and the status code encodes
 * the outcome: 400 for missing fields, 422 for an empty token, 500 for an exception and 200 for
 * success.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.service.AuthenticationService;
import br.com.quabelix.hcm.clocking.collector.service.ConfigurationService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para gerenciar configurações da integração
 */
@Log4j2
@RestController
@RequestMapping("/api/configuration")
@RequiredArgsConstructor
public class ConfigurationController {

    // Chaves e mensagens de resposta
    static final String RESPONSE_KEY_SUCCESS = "success";
    /**
     * Package-private so code in the same package can refer to the exact response keys and message
     * texts.
     */
    static final String RESPONSE_KEY_MESSAGE = "message";
    static final String ERROR_MISSING_FIELDS = "Campos obrigatórios não preenchidos: App Key, App Secret e Tenant Name são necessários.";
    static final String SUCCESS_MESSAGE = "Conexão bem-sucedida!";
    static final String ERROR_EMPTY_TOKEN = "Falha na autenticação: token não foi retornado.";
    /**
     * The exception message is appended as is; a null message makes the text end in "null".
     */
    static final String ERROR_CONNECTION_PREFIX = "Erro ao conectar com a plataforma: ";

    private final ConfigurationService configurationService;
    /**
     * Used only by the connection test; the other endpoints rely on configurationService alone.
     */
    private final AuthenticationService authenticationService;

    /**
     * Verifica se a integração está configurada
     */
    @GetMapping("/status")
    public ResponseEntity<Boolean> isConfigured() {
        // The body is a bare JSON boolean taken straight from the service.
        return ResponseEntity.ok(configurationService.isConfigured());
    }

    /**
     * Obtém a configuração atual
     */
    @GetMapping
    public ResponseEntity<ConfigurationDto> getConfiguration() {
        // The explicit type witness fixes the mapped type so the generically built notFound
        // response fits orElse; an empty Optional gives 404 with no body.
        return configurationService.getConfiguration()
                .<ResponseEntity<ConfigurationDto>>map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Obtém a configuração com credenciais
     */
    @GetMapping("/credentials")
    public ResponseEntity<ConfigurationDto> getConfigurationWithCredentials() {
        // Same Optional-to-404 mapping as getConfiguration, but from the service call that
        // includes credentials.
        return configurationService.getConfigurationWithCredentials()
                .<ResponseEntity<ConfigurationDto>>map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Salva ou atualiza a configuração
     */
    @PostMapping
    public ResponseEntity<ConfigurationDto> saveConfiguration(
            @RequestBody ConfigurationDto configurationDto
    ) {
        try {
            ConfigurationDto saved = configurationService.saveConfiguration(configurationDto);
            return ResponseEntity.ok(saved);
        } catch (Exception e) {
            log.error("Erro ao salvar configuração", e);
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Testa a conexão com a plataforma Senior
     */
    @PostMapping("/test-connection")
    public ResponseEntity<Map<String, Object>> testConnection(
            @RequestBody ConfigurationDto testConfig
    ) {
        // A single map is shared by every branch; the helpers write into it and wrap it in the
        // response.
        Map<String, Object> response = new HashMap<>();

        try {
            log.debug("Testando conexão com a plataforma Senior...");

            // Validação: verificar se campos obrigatórios foram preenchidos
            if (!areRequiredFieldsValid(testConfig)) {
                // The true flag selects 400; for example, a blank tenant name returns {success:
                // false, message: ERROR_MISSING_FIELDS} with status 400.
                return buildErrorResponse(response, ERROR_MISSING_FIELDS, true);
            }

            // Tenta autenticar para validar credenciais
            String token = authenticationService.testAuthentication(
                    testConfig.getAppKey(),
                    testConfig.getAppSecret(),
                    testConfig.getTenantName()
            );

            // Valida o resultado da autenticação
            return buildAuthenticationResponse(response, token);
        } catch (Exception e) {
            log.error("Erro ao testar conexão", e);
            // The false flag selects 500, with the exception text appended to the prefix.
            return buildErrorResponse(response, ERROR_CONNECTION_PREFIX + e.getMessage(), false);
        }
    }

    /**
     * Valida se todos os campos obrigatórios foram preenchidos
     */
    protected static boolean areRequiredFieldsValid(ConfigurationDto config) {
        // isBlank treats empty and whitespace-only values as missing, so an app key of "  " fails
        // validation just like null.
        boolean hasAppKey = config.getAppKey() != null && !config.getAppKey().isBlank();
        boolean hasAppSecret = config.getAppSecret() != null && !config.getAppSecret().isBlank();
        boolean hasTenantName = config.getTenantName() != null && !config.getTenantName().isBlank();
        return hasAppKey && hasAppSecret && hasTenantName;
    }

    /**
     * Constrói resposta de erro
     */
    protected static ResponseEntity<Map<String, Object>> buildErrorResponse(
            Map<String, Object> response,
            String message,
            boolean isBadRequest
    ) {
        // Writes into the caller's map rather than building a new one, so any entries already
        // present stay in the body.
        response.put(RESPONSE_KEY_SUCCESS, false);
        response.put(RESPONSE_KEY_MESSAGE, message);
        return isBadRequest
                ? ResponseEntity.badRequest().body(response)
                : ResponseEntity.internalServerError().body(response);
    }

    /**
     * Constrói resposta baseada no resultado da autenticação
     */
    protected ResponseEntity<Map<String, Object>> buildAuthenticationResponse(
            Map<String, Object> response,
            String token
    ) {
        // Any non-null, non-empty string counts as success; the token's content is not inspected
        // further.
        if (token != null && !token.isEmpty()) {
            response.put(RESPONSE_KEY_SUCCESS, true);
            response.put(RESPONSE_KEY_MESSAGE, SUCCESS_MESSAGE);
            log.debug("Teste de conexão realizado com sucesso");
            return ResponseEntity.ok(response);
        } else {
            response.put(RESPONSE_KEY_SUCCESS, false);
            response.put(RESPONSE_KEY_MESSAGE, ERROR_EMPTY_TOKEN);
            log.warn("Teste de conexão falhou: token vazio ou nulo");
            // A call that completes but returns no token is reported as 422, which keeps it
            // distinct from the 500 used for thrown exceptions.
            return ResponseEntity.unprocessableEntity().body(response);
        }
    }
}
