package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.ConfigurationEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para configurações do sistema.
 * 
 * <p>Fornece acesso aos dados de configuração armazenados.</p>
 * 
 */
@Repository
public interface ConfigurationRepository extends JpaRepository<ConfigurationEntity, UUID> {

  /**
   * Busca a configuração mais recente do sistema.
   * 
   * <p>Retorna a configuração ordenada pela data de configuração
   * em ordem decrescente, garantindo que seja retornada
   * a configuração mais atual do sistema.</p>
   * 
   * @return Optional contendo a configuração mais recente ou vazio se não houver
   */
  Optional<ConfigurationEntity> findFirstByOrderByConfiguredDateDesc();
}
