package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.dto.IntegrationStatusDto;
import br.com.quabelix.hcm.clocking.collector.entity.IntegrationStatusEntity;
import br.com.quabelix.hcm.clocking.collector.repository.IntegrationStatusRepository;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Serviço para gerenciar o status de integração com SeniorX.
 */
@Service
@Log4j2
public class IntegrationStatusService {

    /**
     * Only one status row exists; it is always written and read under this fixed id, so each save
     * overwrites the last.
     */
    static final String SINGLETON_ID = "SINGLETON";
    static final String NOT_CONFIGURED = "Sistema não configurado";
    static final String INCOMPLETE_CONFIG = "Configuração incompleta";
    /**
     * Appended to the configured base URL, so the base URL must not end with a slash.
     */
    static final String LOGIN_URL_ENDPOINT = ApiConstants.ENDPOINT_LOGIN_WITH_KEY;
    static final String AUTH_SUCCESS = "Conexão estabelecida com sucesso";
    static final String AUTH_FAILED = "Falha na autenticação: ";
    static final String CONNECTION_ERROR = "Erro ao conectar: ";
    static final String ERROR_CHECK_CONNECTION = "Erro ao verificar conexão com SeniorX";
    static final String ACCEPT_LANGUAGE = "Accept-Language";
    static final String PT_BR = "pt-BR,pt;q=0.9";

    private ConfigurationService configurationService;
    private RestTemplate restTemplate;
    private IntegrationStatusRepository integrationStatusRepository;
    private SeniorPlatformConfiguration platformConfig;
    private TokenCacheService tokenCacheService;

    public IntegrationStatusService(
            ConfigurationService configurationService,
            RestTemplate restTemplate,
            IntegrationStatusRepository integrationStatusRepository,
            SeniorPlatformConfiguration platformConfig,
            TokenCacheService tokenCacheService) {
        this.configurationService = configurationService;
        this.restTemplate = restTemplate;
        this.integrationStatusRepository = integrationStatusRepository;
        this.platformConfig = platformConfig;
        this.tokenCacheService = tokenCacheService;
    }

    /**
     * Obtém o status atual da integração, usando cache no banco de dados se disponível.
     *
     * @param forceRefresh se true, força uma nova verificação
     * @return status da integração
     */
    public IntegrationStatusDto getIntegrationStatus(boolean forceRefresh) {
        // A refresh is forced, or the cache is skipped, when no row exists, when lastCheck is
        // null, or when the row is older than INTEGRATION_STATUS_CACHE_HOURS. For example, with 1
        // hour, a check at 10:00 is served until 11:00.
        var statusOpt = integrationStatusRepository.findById(SINGLETON_ID);
        if (!forceRefresh && statusOpt.isPresent()) {
            var entity = statusOpt.get();

            // Verifica se o cache ainda é válido (usando constante centralizada)
            if (entity.getLastCheck() != null &&
                entity.getLastCheck().plusHours(ApiConstants.INTEGRATION_STATUS_CACHE_HOURS).isAfter(LocalDateTime.now())) {
                return entityToDto(entity);
            }
        }

        var newStatus = checkIntegrationStatus();
        // Every fresh result is stored, failures included, so a failed check is also cached for
        // the full cache period.
        saveStatus(newStatus);
        return newStatus;
    }

    /**
     * Verifica o status da integração fazendo uma chamada à API do SeniorX.
     * Um login bem sucedido indica que a configuração está correta.
     */
    protected IntegrationStatusDto checkIntegrationStatus() {
        // Decryption failures throw out of this method and are not turned into a status; only a
        // missing row or missing key or secret gives a "not configured" result.
        var configOpt = configurationService.getConfigurationWithCredentials();

        if (configOpt.isEmpty()) {
            return buildStatus(false, false, NOT_CONFIGURED, null, null);
        }

        var config = configOpt.get();

        if (config.getAppKey() == null || config.getAppSecret() == null) {
            return buildStatus(false, false, INCOMPLETE_CONFIG,
                             platformConfig.getApiBaseUrl(), config.getTenantName());
        }

        return attemptAuthentication(config);
    }

    /**
     * Tenta a autenticação com o SeniorX para verificar se a conexão está funcionando.
     *
     * @param config configuração com credenciais
     * @return status da tentativa de autenticação
     */
    protected IntegrationStatusDto attemptAuthentication(ConfigurationDto config) {
        try {
            String loginUrl = platformConfig.getApiBaseUrl() + LOGIN_URL_ENDPOINT;

            var headers = buildHeaders();
            var loginBody = buildLoginBody(config);
            var request = new HttpEntity<>(loginBody, headers);

            var response = restTemplate.exchange(
                loginUrl,
                HttpMethod.POST,
                request,
                new ParameterizedTypeReference<Map<String, Object>>() {}
            );

            // By default, RestTemplate throws on 4xx and 5xx responses, so a failed login usually
            // reaches the catch block and not this branch.
            boolean success = response.getStatusCode().is2xxSuccessful();
            String message = success
                ? AUTH_SUCCESS
                : AUTH_FAILED + response.getStatusCode();

            // Se o teste de conexão falhou, limpar o cache de token para forçar nova autenticação
            if (!success) {
                log.warn("Teste de conexão falhou. Limpando cache de token para forçar nova autenticação.");
                // Clears the token cache so a token from credentials that no longer work is not
                // reused.
                tokenCacheService.deleteCache();
            }

            // Once credentials are present, configured is true even if login fails; connected
            // alone tells whether login succeeded.
            return buildStatus(true, success, message, platformConfig.getApiBaseUrl(), config.getTenantName());

        } catch (Exception e) {
            log.error(ERROR_CHECK_CONNECTION, e);
            log.warn("Erro ao testar conexão. Limpando cache de token para forçar nova autenticação.");
            tokenCacheService.deleteCache();
            // The exception message goes straight into the stored status message and may be null,
            // which gives "Erro ao conectar: null".
            return buildStatus(true, false, CONNECTION_ERROR + e.getMessage(),
                             platformConfig.getApiBaseUrl(), config.getTenantName());
        }
    }

    /**
     * Constrói os headers HTTP para requisições de autenticação.
     *
     * @return headers configurados
     */
    protected static HttpHeaders buildHeaders() {
        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        headers.set(ACCEPT_LANGUAGE, PT_BR);
        return headers;
    }

    /**
     * Constrói o corpo da requisição de login.
     *
     * @param config configuração com credenciais
     * @return mapa com dados de login
     */
    protected static Map<String, String> buildLoginBody(ConfigurationDto config) {
        var loginBody = new HashMap<String, String>();
        loginBody.put("accessKey", config.getAppKey());
        // This is the plaintext secret, so this body must only go in the login request and never
        // be logged.
        loginBody.put("secret", config.getAppSecret());
        loginBody.put("tenantName", config.getTenantName());
        return loginBody;
    }

    /**
     * Constrói um objeto de status de integração.
     *
     * @param configured se o sistema está configurado
     * @param connected se a conexão está funcionando
     * @param message mensagem de status
     * @param apiUrl URL da API (pode ser null)
     * @param tenantName nome do tenant (pode ser null)
     * @return objeto de status
     */
    protected static IntegrationStatusDto buildStatus(
            boolean configured, boolean connected, String message, String apiUrl, String tenantName) {

        return IntegrationStatusDto.builder()
                .configured(configured)
                .connected(connected)
                .message(message)
                .lastCheck(LocalDateTime.now())
                .apiUrl(apiUrl)
                .tenantName(tenantName)
                .build();
    }

    /**
     * Salva o status no banco de dados.
     *
     * @param dto status a ser salvo
     */
    protected void saveStatus(IntegrationStatusDto dto) {
        // Fixed id, so save replaces the single status row and does not add rows.
        var entity = IntegrationStatusEntity.builder()
                .id(SINGLETON_ID)
                .configured(dto.getConfigured())
                .connected(dto.getConnected())
                .message(dto.getMessage())
                .lastCheck(dto.getLastCheck())
                .apiUrl(dto.getApiUrl())
                .tenantName(dto.getTenantName())
                .build();

        integrationStatusRepository.save(entity);
    }

    /**
     * Converte uma entidade de status para DTO.
     *
     * @param entity entidade a ser convertida
     * @return DTO correspondente
     */
    protected static IntegrationStatusDto entityToDto(IntegrationStatusEntity entity) {
        return IntegrationStatusDto.builder()
                .configured(entity.getConfigured())
                .connected(entity.getConnected())
                .message(entity.getMessage())
                .lastCheck(entity.getLastCheck())
                .apiUrl(entity.getApiUrl())
                .tenantName(entity.getTenantName())
                .build();
    }
}
