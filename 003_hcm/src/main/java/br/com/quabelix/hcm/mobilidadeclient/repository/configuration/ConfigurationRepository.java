package br.com.quabelix.hcm.mobilidadeclient.repository.configuration;

import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Exportado pelo Spring Data REST: é por /configurationEntities que a configuração é gravada.
 */
public interface ConfigurationRepository extends JpaRepository<ConfigurationEntity, UUID> {

    /**
     * The client keeps a single configuration; ConfigurationPageTest expects a second save through
     * the page to rewrite that row, not add one.
     */
    Optional<ConfigurationEntity> findFirstBy();
}
