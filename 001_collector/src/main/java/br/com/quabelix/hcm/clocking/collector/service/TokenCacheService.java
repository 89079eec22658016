/*
 * Keeps one platform access token in the database so it can be reused. saveToken stores it, and
 * loadToken returns it only while CachedTokenDto.isValid holds, deleting it otherwise. A scheduled
 * job removes rows whose expiration time has passed. Every method catches and logs exceptions, so
 * callers see null or no effect rather than an error.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.dto.CachedTokenDto;
import br.com.quabelix.hcm.clocking.collector.entity.TokenCacheEntity;
import br.com.quabelix.hcm.clocking.collector.repository.TokenCacheRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
public class TokenCacheService {

    /**
     * Every save, lookup and delete uses this single key.
     */
    static final String CACHE_KEY = "PLATFORM_TOKEN";

    private final TokenCacheRepository tokenCacheRepository;
    private final ApplicationContext applicationContext;

    public TokenCacheService(TokenCacheRepository tokenCacheRepository,
                            ApplicationContext applicationContext) {
        this.tokenCacheRepository = tokenCacheRepository;
        this.applicationContext = applicationContext;
    }

    /**
     * createdDate is stamped at save time. A failed save is only logged, so the next load finds no
     * token or an older one.
     */
    @Transactional
    public void saveToken(CachedTokenDto cachedToken) {
        try {
            TokenCacheEntity entity = TokenCacheEntity.builder()
                    .cacheKey(CACHE_KEY)
                    .accessToken(cachedToken.getAccessToken())
                    .expirationTime(cachedToken.getExpirationTime())
                    .configHash(cachedToken.getConfigHash())
                    .createdDate(LocalDateTime.now())
                    .build();

            tokenCacheRepository.save(entity);
            log.debug("Token salvo em cache no banco de dados");
        } catch (Exception e) {
            log.warn("Erro ao salvar token em cache no banco", e);
        }
    }

    /**
     * Returns null when there is no row, when the token is no longer valid, or on any exception.
     * Callers must treat null as a signal to obtain a fresh token.
     */
    public CachedTokenDto loadToken() {
        try {
            Optional<TokenCacheEntity> cachedEntity = tokenCacheRepository.findById(CACHE_KEY);

            if (cachedEntity.isEmpty()) {
                log.debug("Nenhum token em cache");
                return null;
            }

            return processCachedToken(cachedEntity.get());
        } catch (Exception e) {
            log.warn("Erro ao carregar token do cache", e);
            return null;
        }
    }

    protected CachedTokenDto processCachedToken(TokenCacheEntity entity) {
        CachedTokenDto dto = CachedTokenDto.builder()
                .accessToken(entity.getAccessToken())
                .expirationTime(entity.getExpirationTime())
                .configHash(entity.getConfigHash())
                .build();

        // Validity is decided entirely by CachedTokenDto.isValid. A stored token that fails it is
        // removed on this read.
        if (dto.isValid()) {
            log.debug("Token carregado do cache (expira em: {})", dto.getExpirationTime());
            return dto;
        }

        log.debug("Token em cache está expirado");
        // Called through the Spring bean so that @Transactional applies
        applicationContext.getBean(TokenCacheService.class).deleteCache();
        return null;
    }

    @Transactional
    public void deleteCache() {
        try {
            tokenCacheRepository.deleteById(CACHE_KEY);
            log.debug("Cache de token deletado");
        } catch (Exception e) {
            log.warn("Erro ao deletar cache de token", e);
        }
    }

    /**
     * The cron expression comes from the property scheduler.token.cleanup.cron and falls back to
     * ApiConstants.CRON_DAILY_3AM.
     */
    @Scheduled(cron = "${scheduler.token.cleanup.cron:" + ApiConstants.CRON_DAILY_3AM + "}")
    @Transactional
    public void cleanupExpiredTokens() {
        try {
            // Removes rows whose expirationTime is before now. This also covers tokens that
            // loadToken never reads again and so never deletes.
            tokenCacheRepository.deleteByExpirationTimeBefore(LocalDateTime.now());
            log.debug("Limpeza de tokens expirados executada");
        } catch (Exception e) {
            log.error("Erro ao executar limpeza de tokens expirados", e);
        }
    }
}
