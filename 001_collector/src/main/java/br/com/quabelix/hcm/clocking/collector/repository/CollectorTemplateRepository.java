package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.entity.FileType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositório para gerenciamento de templates de coletores de arquivos.
 * 
 * <p>Fornece acesso aos dados de templates de coletores armazenados,
 * incluindo métodos para busca por filtros e paginação.</p>
 * 
 */
@Repository
public interface CollectorTemplateRepository extends JpaRepository<CollectorTemplateEntity, UUID> {

  /**
   * Busca todos os templates ativos.
   *
   * @return lista de templates ativos
   */
  List<CollectorTemplateEntity> findByActiveTrue();

  /**
   * Conta o número total de templates ativos.
   *
   * @return quantidade de templates ativos
   */
  Long countByActiveTrue();

  /**
   * Busca um template pelo ID do layout do coletor.
   *
   * @param collectorLayoutId ID do layout do coletor
   * @return template encontrado
   */
  Optional<CollectorTemplateEntity> findByCollectorLayoutId(String collectorLayoutId);

  /**
   * Busca templates ativos por tipo de arquivo.
   *
   * @param fileType tipo de arquivo
   * @return lista de templates ativos do tipo especificado
   */
  List<CollectorTemplateEntity> findByFileTypeAndActiveTrue(FileType fileType);

  /**
   * Busca templates com filtros opcionais.
   *
   * @param activeOnly filtrar apenas templates ativos
   * @param pageable parâmetros de paginação
   * @return página de templates
   */
  @Query("SELECT c FROM CollectorTemplateEntity c WHERE " +
      "(:activeOnly = false OR c.active = true)")
  Page<CollectorTemplateEntity> findFiltered(
      @Param("activeOnly") boolean activeOnly,
      Pageable pageable);

  /**
   * Grava só a data da última verificação, sem regravar o resto do template.
   *
   * @param id ID do template
   * @param lastCheckDate data da verificação
   */
  @Transactional
  @Modifying
  @Query("UPDATE CollectorTemplateEntity c SET c.lastCheckDate = :lastCheckDate WHERE c.id = :id")
  void updateLastCheckDate(@Param("id") UUID id, @Param("lastCheckDate") LocalDateTime lastCheckDate);
}
