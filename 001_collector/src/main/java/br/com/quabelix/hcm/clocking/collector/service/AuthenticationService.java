package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.CachedTokenDto;
import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.dto.LoginRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.LoginResponseDto;
import br.com.quabelix.hcm.clocking.collector.exception.AuthenticationException;
import br.com.quabelix.hcm.clocking.collector.exception.SeniorXApiException;
import br.com.quabelix.hcm.clocking.collector.util.HttpResponseUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.stereotype.Service;

/**
 * Service that obtains and caches platform access tokens and retries calls that fail with an
 * unauthorized error. The cache entry is tied to a hash of the stored configuration, so changing
 * credentials or the tenant makes the cached token unusable.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class AuthenticationService {

    /**
     * Detection of unauthorized errors works by matching text in exception messages and class
     * names. Changing these strings changes which failures get retried.
     */
    static final String UNAUTHORIZED = "Unauthorized";
    static final String FORBIDDEN = "Forbidden";
    /**
     * This is matched as a substring anywhere in a message, so any message containing "401" (for
     * example in an ID) counts as unauthorized.
     */
    static final String ERROR_401 = "401";

    private final ObjectMapper objectMapper;
    private final ConfigurationService configurationService;
    private final TokenCacheService tokenCacheService;
    private final ConfigurationHashService configurationHashService;
    private final SeniorPlatformConfiguration platformConfig;

    /**
     * Obtém token de autenticação (do cache ou nova autenticação)
     */
    public String getAuthToken() {
        Optional<ConfigurationDto> configOptional = configurationService.getConfigurationWithCredentials();

        if (configOptional.isEmpty()) {
            throw new AuthenticationException("Configuração de autenticação não encontrada");
        }

        String currentConfigHash =
                configurationHashService.generateConfigHash(configOptional.get());

        // Tenta carregar do cache
        CachedTokenDto cachedToken = tokenCacheService.loadToken();

        // The cached token is used only if it is present, still valid and was issued for the
        // current configuration hash. Any other case falls through to a new login.
        if (cachedToken != null && cachedToken.isValid() &&
                currentConfigHash.equals(cachedToken.getConfigHash())) {
            log.debug("Usando token do cache (expira em: {})", cachedToken.getExpirationTime());
            return cachedToken.getAccessToken();
        }

        // Token inválido, expirado ou hash da configuração mudou
        if (cachedToken != null && !currentConfigHash.equals(cachedToken.getConfigHash())) {
            log.debug("Configuração alterada, invalidando cache");
            tokenCacheService.deleteCache();
        }

        log.debug("Token inválido ou expirado, autenticando novamente");
        return authenticateWithKey(configOptional.get(), currentConfigHash);
    }

    /**
     * Obtém token de autenticação com retry automático em caso de falha
     * Se a primeira tentativa falhar, invalida o cache e tenta novamente
     */
    public String getAuthTokenWithRetry() {
        // This catches every exception, including a missing configuration. Those cases get one
        // more attempt after the cache is cleared, and a second failure propagates to the caller.
        try {
            return getAuthToken();
        } catch (Exception e) {
            log.warn("Primeira tentativa de autenticação falhou, invalidando cache e tentando novamente", e);
            invalidateToken();
            // Segunda tentativa (vai forçar nova autenticação)
            return getAuthToken();
        }
    }

    /**
     * Valida se a autenticação está funcionando corretamente
     * Tenta obter um token e verifica se a resposta é válida
     * 
     * @return true se a autenticação foi bem-sucedida, false caso contrário
     */
    public boolean validateAuthentication() {
        try {
            String token = getAuthToken();
            log.debug("Autenticação validada com sucesso (token em cache ou obtido com sucesso)");
            // Any exception from getAuthToken makes this return false instead of throwing.
            return token != null && !token.isEmpty();
        } catch (Exception e) {
            log.error("Falha na validação de autenticação: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Autentica com a plataforma Senior X usando chave de acesso
     */
    String authenticateWithKey(ConfigurationDto config, String configHash) {
        try {
            // A null tenant name is not checked here, and Map.of rejects null values with a
            // NullPointerException. An empty key or secret passes this check.
            if (config.getAppKey() == null || config.getAppSecret() == null) {
                log.error("Chave de acesso ou secret não configurados");
                throw new AuthenticationException("Chave de acesso ou secret não configurados");
            }

            String tenantName = config.getTenantName();

            // Usa URL da configuração
            String authUrl =
                    platformConfig.getApiBaseUrl() + ApiConstants.ENDPOINT_LOGIN_WITH_KEY;

            log.debug("Autenticando com tenant: {} na URL: {}", tenantName, authUrl);

            // A new client is created and closed for each call, so no connection pool is kept
            // between logins.
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(authUrl);
                httpPost.setHeader(ApiConstants.HEADER_CONTENT_TYPE, ApiConstants.CONTENT_TYPE_JSON);

                Map<String, String> authPayload =
                        Map.of("accessKey", config.getAppKey(), "secret", config.getAppSecret(), "tenantName",
                                tenantName);

                String jsonBody = objectMapper.writeValueAsString(authPayload);
                httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));

                // The handler runs while the response is still open. Its AuthenticationException
                // and SeniorXApiException are not IOException, so they bypass the catch below and
                // reach the caller unchanged.
                return httpClient.execute(httpPost,
                        response -> handleAuthenticationResponse(response, configHash));
            }

        } catch (IOException e) {
            log.error("Erro ao autenticar com a plataforma", e);
            throw new AuthenticationException("Erro ao autenticar", e);
        }
    }

    /**
     * Trata a resposta HTTP da autenticação.
     */
    protected String handleAuthenticationResponse(ClassicHttpResponse response, String configHash) throws IOException {
        Integer statusCode = response.getCode();

        if (statusCode.equals(ApiConstants.HTTP_OK)) {
            return processSuccessfulAuthentication(response, configHash);
        } else {
            String errorBody = HttpResponseUtils.readResponseBody(response);
            log.error("Erro ao autenticar. Status: {}, Response: {}", statusCode, errorBody);

            // Only 401 and 403 are reported as AuthenticationException. Other non-200 codes,
            // including 5xx, become SeniorXApiException.
            if (statusCode.equals(ApiConstants.HTTP_UNAUTHORIZED) || statusCode.equals(ApiConstants.HTTP_FORBIDDEN)) {
                throw new AuthenticationException("Falha na autenticação: " + statusCode);
            } else {
                throw new SeniorXApiException("Erro na plataforma Senior X: " + statusCode);
            }
        }
    }

    /**
     * Processa autenticação bem-sucedida.
     */
    protected String processSuccessfulAuthentication(ClassicHttpResponse response, String configHash)
            throws IOException {
        String responseBody = HttpResponseUtils.readResponseBody(response);
        @SuppressWarnings("unchecked")
        Map<String, Object> authResponse = objectMapper.readValue(responseBody, new TypeReference<>() {
        });

        // The access token is nested twice: the response body has a jsonToken field, and that
        // field is itself a JSON string with access_token.
        String jsonToken = extractJsonToken(authResponse);
        String accessToken = extractAccessToken(jsonToken);
        // The token is cached before being returned, so a failure in saveToken means the caller
        // gets no token.
        cacheToken(accessToken, configHash);

        log.debug("Autenticação realizada com sucesso.");
        return accessToken;
    }

    /**
     * Extrai jsonToken da resposta de autenticação.
     */
    protected String extractJsonToken(Map<String, Object> authResponse) {
        // This throws ClassCastException if jsonToken is present but not a string.
        String jsonToken = (String) authResponse.get("jsonToken");
        if (jsonToken == null || jsonToken.isEmpty()) {
            log.error("jsonToken não retornado na resposta");
            throw new AuthenticationException("jsonToken não retornado");
        }
        return jsonToken;
    }

    /**
     * Extrai access_token do jsonToken.
     */
    protected String extractAccessToken(String jsonToken) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> tokenData = objectMapper.readValue(jsonToken, new TypeReference<>() {
        });
        String accessToken = (String) tokenData.get("access_token");
        // An empty access_token string passes this check, unlike the empty check on jsonToken.
        if (accessToken == null) {
            log.error("Token de acesso não retornado no jsonToken");
            throw new AuthenticationException("Token de acesso não retornado");
        }
        return accessToken;
    }

    /**
     * Cacheia o token de acesso.
     */
    protected void cacheToken(String accessToken, String configHash) {
        // Expiry is computed locally from the time of caching, not from any expiry the server
        // returns.
        LocalDateTime expirationTime =
                LocalDateTime.now().plusHours(ApiConstants.TOKEN_CACHE_EXPIRATION_HOURS);
        CachedTokenDto cachedToken = CachedTokenDto.builder()
                .accessToken(accessToken)
                .expirationTime(expirationTime)
                .configHash(configHash)
                .build();
        tokenCacheService.saveToken(cachedToken);
    }

    /**
     * Testa a autenticação com as credenciais fornecidas
     */
    public String testAuthentication(String appKey, String appSecret, String tenantName) {
        ConfigurationDto testConfig = new ConfigurationDto();
        testConfig.setAppKey(appKey);
        testConfig.setAppSecret(appSecret);
        testConfig.setTenantName(tenantName);

        // "test" is used as the hash, and the token obtained is cached under it. A later
        // getAuthToken call compares against the real hash, so it sees a mismatch, deletes that
        // entry and logs in again.
        return authenticateWithKey(testConfig, "test");
    }

    /**
     * Invalida o token em cache, forçando autenticação na próxima chamada
     * Use este método quando receber erro 401 Unauthorized
     */
    public void invalidateToken() {
        log.debug("Invalidando token em cache");
        tokenCacheService.deleteCache();
    }

    /**
     * Força renovação do token de autenticação
     * Invalida o token em cache e obtém um novo token
     * 
     * @return Novo token de acesso
     */
    public String forceTokenRefresh() {
        // Deleting the cache first forces getAuthToken to log in again, unless its configuration
        // check throws.
        log.debug("Forçando renovação do token após erro 401");
        invalidateToken();
        return getAuthToken();
    }

    /**
     * Executa uma ação com retry automático em caso de erro 401
     * Se receber 401, renova o token e tenta novamente
     * 
     * @param operation Operação a ser executada
     * @param <T> Tipo de retorno
     * @return Resultado da operação
     */
    public <T> T executeWithTokenRefresh(Supplier<T> operation) {
        try {
            // The operation is retried once. A second failure, or an error from the refresh
            // itself, propagates.
            return operation.get();
        } catch (Exception e) {
            // Verifica se é erro 401 Unauthorized
            if (isUnauthorizedError(e)) {
                log.warn("Erro 401 detectado, renovando token e tentando novamente...");
                // If the operation fails partway through, the retry repeats it from the start, so
                // the operation must tolerate running twice.
                forceTokenRefresh();
                // Segunda tentativa com novo token
                return operation.get();
            }
            // Only unchecked exceptions can reach this point, because Supplier.get declares none,
            // so rethrowing needs no wrapping.
            throw e;
        }
    }

    /**
     * Executa uma ação void com retry automático em caso de erro 401
     * Se receber 401, renova o token e tenta novamente
     * 
     * @param operation Operação a ser executada
     */
    public void executeWithTokenRefreshVoid(Runnable operation) {
        try {
            operation.run();
        } catch (Exception e) {
            // Verifica se é erro 401 Unauthorized
            if (isUnauthorizedError(e)) {
                log.warn("Erro 401 detectado, renovando token e tentando novamente...");
                forceTokenRefresh();
                // Segunda tentativa com novo token
                operation.run();
            } else {
                throw e;
            }
        }
    }

    /**
     * Verifica se uma mensagem contém indicadores de erro Unauthorized.
     *
     * @param message A mensagem a ser verificada
     * @return true se a mensagem contiver indicadores de Unauthorized
     */
    protected static boolean containsUnauthorizationMessage(String message) {
        return message != null && (message.contains(ERROR_401) || message.contains(UNAUTHORIZED));
    }

    /**
     * Verifica se a exceção é relacionada a 401 Unauthorized.
     * Verifica tanto a mensagem da exceção quanto as causas em cadeia.
     * 
     * @param e Exceção a ser verificada
     * @return true se for erro 401 Unauthorized
     */
    public boolean isUnauthorizedError(Exception e) {
        if (e == null) {
            return false;
        }
        // The class-name check also matches names containing "Forbidden", so 403-type exception
        // classes are refreshed and retried too.
        return checkUnauthorizationInChain(e) || isUnauthorizedException(e.getClass());
    }

    /**
     * Verifica indicadores de Unauthorized na mensagem da exceção e em suas causas.
     *
     * @param e Exceção a ser verificada
     * @return true se algum indicador de Unauthorized foi encontrado
     */
    protected static boolean checkUnauthorizationInChain(Exception e) {
        String message = e.getMessage();
        if (containsUnauthorizationMessage(message)) {
            return true;
        }

        // Verifica a causa
        Throwable cause = e.getCause();
        // This walks the whole cause chain. A cyclic cause chain would loop forever.
        while (cause != null) {
            message = cause.getMessage();
            if (containsUnauthorizationMessage(message)) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Verifica se a classe da exceção é uma exceção de autorização.
     *
     * @param exceptionClass Classe da exceção
     * @return true se for uma exceção de Unauthorized ou Forbidden
     */
    protected static boolean isUnauthorizedException(Class<?> exceptionClass) {
        String className = exceptionClass.getSimpleName();
        return className.contains(UNAUTHORIZED) || className.contains(FORBIDDEN);
    }

    /**
     * Realiza login do usuário na plataforma Senior X
     * 
     * @param loginRequest DTO com credenciais do usuário
     * @return LoginResponseDto com token de acesso
     * @throws AuthenticationException se houver erro na autenticação ou na comunicação
     */
    public LoginResponseDto login(LoginRequestDto loginRequest) throws IOException {
        log.debug("Tentando autenticação para usuário: {}", loginRequest.getUsername());

        String loginUrl =
                platformConfig.getApiBaseUrl() + ApiConstants.ENDPOINT_LOGIN;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(loginUrl);

            String jsonBody = objectMapper.writeValueAsString(loginRequest);
            httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));

            return httpClient.execute(httpPost,
                    response -> handleLoginResponse(response, loginRequest));

        } catch (Exception e) {
            log.error("Erro ao autenticar com a plataforma", e);
            throw new AuthenticationException("Erro ao autenticar", e);
        }
    }

    /**
     * Trata a resposta HTTP do login.
     */
    protected LoginResponseDto handleLoginResponse(ClassicHttpResponse response, LoginRequestDto loginRequest)
            throws IOException {
        Integer statusCode = response.getCode();

        if (statusCode.equals(ApiConstants.HTTP_OK)) {
            return processSuccessfulLogin(response, loginRequest);
        } else {
            String errorBody = HttpResponseUtils.readResponseBody(response);
            log.error("Erro na autenticação. Status: {}, Response: {}", statusCode, errorBody);

            if (statusCode.equals(ApiConstants.HTTP_UNAUTHORIZED) || statusCode.equals(ApiConstants.HTTP_FORBIDDEN)) {
                throw new AuthenticationException("Falha na autenticação: " + statusCode);
            } else {
                throw new SeniorXApiException("Erro na plataforma Senior X: " + statusCode);
            }
        }
    }

    /**
     * Processa login bem-sucedido.
     */
    protected LoginResponseDto processSuccessfulLogin(ClassicHttpResponse response, LoginRequestDto loginRequest)
            throws IOException {
        String responseBody = HttpResponseUtils.readResponseBody(response);
        LoginResponseDto loginResponse = objectMapper.readValue(responseBody, LoginResponseDto.class);

        // Se houver jsonToken, parsear e extrair os dados internos
        if (loginResponse.getJsonToken() != null && !loginResponse.getJsonToken().isEmpty()) {
            // A malformed nested jsonToken is only logged. The top-level fields are still
            // returned.
            try {
                LoginResponseDto nestedToken =
                        objectMapper.readValue(loginResponse.getJsonToken(), LoginResponseDto.class);
                mergeNestedTokenFields(loginResponse, nestedToken);
            } catch (Exception e) {
                log.warn("Erro ao parsear jsonToken aninhado, continuando com campos principais: {}", e.getMessage());
            }
        }

        log.debug("Autenticação realizada com sucesso para usuário: {}", loginRequest.getUsername());
        return loginResponse;
    }

    /**
     * Valida um token de acesso
     * 
     * @param accessToken Token a ser validado
     * @return true se o token é válido, false caso contrário
     */
    public boolean validateToken(String accessToken) {
        try {
            String validateUrl =
                    platformConfig.getApiBaseUrl() + ApiConstants.ENDPOINT_VALIDATE_TOKEN;

            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpPost httpPost = new HttpPost(validateUrl);
                httpPost.setHeader(ApiConstants.HEADER_AUTHORIZATION, ApiConstants.BEARER_PREFIX + accessToken);

                // Only exactly 200 counts as valid. Any other status or any exception gives false.
                return httpClient.execute(httpPost, response -> ApiConstants.HTTP_OK.equals(response.getCode()));
            }
        } catch (Exception e) {
            log.error("Erro ao validar token", e);
            return false;
        }
    }

    /**
     * Mescla campos do token aninhado no objeto de resposta.
     */
    protected static void mergeNestedTokenFields(LoginResponseDto loginResponse, LoginResponseDto nestedToken) {
        // Fields from the top-level response take precedence. Nested values only fill fields that
        // are null.
        if (loginResponse.getAccessToken() == null) {
            loginResponse.setAccessToken(nestedToken.getAccessToken());
        }
        if (loginResponse.getRefreshToken() == null) {
            loginResponse.setRefreshToken(nestedToken.getRefreshToken());
        }
        if (loginResponse.getExpiresIn() == null) {
            loginResponse.setExpiresIn(nestedToken.getExpiresIn());
        }
        if (loginResponse.getUsername() == null) {
            loginResponse.setUsername(nestedToken.getUsername());
        }
        if (loginResponse.getTokenType() == null) {
            loginResponse.setTokenType(nestedToken.getTokenType());
        }
        if (loginResponse.getScope() == null) {
            loginResponse.setScope(nestedToken.getScope());
        }
        if (loginResponse.getVersion() == null) {
            loginResponse.setVersion(nestedToken.getVersion());
        }
    }
}
