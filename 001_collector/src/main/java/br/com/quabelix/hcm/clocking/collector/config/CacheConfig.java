package br.com.quabelix.hcm.clocking.collector.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Classe de configuração de cache.
 * Configura o Caffeine Cache para armazenar em cache tokens de autenticação.
 */
@Configuration
@EnableCaching
public class CacheConfig {

  /** Nome do cache para tokens de autenticação. */
  public static final String AUTH_TOKEN_CACHE = "authTokenCache";

  /** Capacidade máxima. */
  private static final int CACHE_MAXIMUM_SIZE = 10;

  /**
   * Cria o gerenciador de cache Caffeine.
   * Configura o cache com tamanho máximo de 10 entradas e expiração de 24 horas.
   *
   * @return Gerenciador de cache configurado
   */
  @Bean
  public CacheManager cacheManager() {
    // Only the named authTokenCache is created up front; all caches built by this manager share
    // the builder below.
    CaffeineCacheManager cacheManager = new CaffeineCacheManager(AUTH_TOKEN_CACHE);
    cacheManager.setCaffeine(caffeineCacheBuilder());
    return cacheManager;
  }

  /**
   * Cria o construtor do cache Caffeine.
   *
   * @return Construtor configurado com especificações do cache
   */
  Caffeine<Object, Object> caffeineCacheBuilder() {
    // Entries expire 24 hours after they are written, not after their last read. Past 10 entries,
    // Caffeine evicts older ones no matter how old they are.
    return Caffeine.newBuilder()
        .expireAfterWrite(ApiConstants.CACHE_EXPIRATION_HOURS, TimeUnit.HOURS)
        .maximumSize(CACHE_MAXIMUM_SIZE)
        .recordStats(); // Enable statistics recording
  }
}
