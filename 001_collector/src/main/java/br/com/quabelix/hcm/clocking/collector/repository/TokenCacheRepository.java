package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.TokenCacheEntity;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para cache de tokens de autenticação.
 * 
 * <p>Fornece acesso aos dados de cache de tokens armazenados,
 * incluindo métodos para limpeza de tokens expirados.</p>
 * 
 */
@Repository
public interface TokenCacheRepository extends JpaRepository<TokenCacheEntity, String> {
  
  /**
   * Remove tokens expirados antes da data especificada.
   * 
   * @param now data limite para remoção de tokens expirados
   */
  void deleteByExpirationTimeBefore(LocalDateTime now);
}
