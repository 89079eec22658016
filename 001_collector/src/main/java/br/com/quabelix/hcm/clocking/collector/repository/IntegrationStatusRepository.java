package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.IntegrationStatusEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para status de integração do sistema.
 * 
 * <p>Fornece acesso aos dados de status de integração armazenados,
 * incluindo métodos para busca e persistência de status.</p>
 * 
 */
@Repository
public interface IntegrationStatusRepository extends JpaRepository<IntegrationStatusEntity, String> {

}
