package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessedFileEntity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para gerenciamento de arquivos processados pelos coletores.
 * 
 * <p>Fornece acesso aos dados de arquivos processados armazenados,
 * incluindo métodos para verificação de duplicatas e busca por filtros.</p>
 * 
 */
@Repository
public interface ProcessedFileRepository extends JpaRepository<ProcessedFileEntity, UUID> {

  
  /**
   * Verifica se existe um arquivo com o hash especificado.
   *
   * @param fileHash hash do arquivo a ser verificado
   * @return true se o arquivo existe, false caso contrário
   */
  boolean existsByFileHash(String fileHash);

  /**
   * Busca um arquivo processado pelo hash.
   *
   * @param fileHash hash do arquivo
   * @return arquivo encontrado
   */
  Optional<ProcessedFileEntity> findByFileHash(String fileHash);

  /**
   * Busca um arquivo processado por hash com status diferente do especificado.
   *
   * @param fileHash hash do arquivo a ser verificado
   * @param status status a ser EXCLUÍDO da consulta
   * @return Optional contendo o primeiro arquivo encontrado que atenda aos critérios
   * 
   * @see ProcessStatus
   */
  Optional<ProcessedFileEntity> findFirstByFileHashAndStatusNot(String fileHash, ProcessStatus status);

  /**
   * Busca todos os arquivos processados com um status específico.
   *
   * @param status status a ser filtrado
   * @return lista de arquivos com o status especificado
   */
  List<ProcessedFileEntity> findByStatus(ProcessStatus status);

  /**
   * Conta o número total de arquivos com um status específico.
   *
   * @param status status a ser contado
   * @return quantidade de arquivos com o status especificado
   */
  Long countByStatus(ProcessStatus status);

  /**
   * Busca arquivos processados com um status específico com paginação.
   *
   * @param status status a ser filtrado
   * @param pageable parâmetros de paginação
   * @return página de arquivos processados
   */
  Page<ProcessedFileEntity> findByStatus(ProcessStatus status, Pageable pageable);

  /**
   * Busca arquivos processados em um período específico.
   *
   * @param start data inicial do período
   * @param end data final do período
   * @return lista de arquivos processados no período
   */
  List<ProcessedFileEntity> findByProcessedDateBetween(LocalDateTime start, LocalDateTime end);

  /**
   * Busca arquivos processados em um período específico com paginação.
   *
   * @param start data inicial do período
   * @param end data final do período
   * @param pageable parâmetros de paginação
   * @return página de arquivos processados no período
   */
  Page<ProcessedFileEntity> findByProcessedDateBetween(LocalDateTime start, LocalDateTime end, Pageable pageable);

  /**
   * Conta o número de arquivos processados após uma data específica.
   *
   * @param processedDate data limite
   * @return quantidade de arquivos processados após a data especificada
   */
  Long countByProcessedDateAfter(LocalDateTime processedDate);

  /**
   * Busca arquivos processados por template.
   *
   * @param templateId ID do template
   * @return lista de arquivos do template especificado
   */
  List<ProcessedFileEntity> findByCollectorTemplateId(UUID templateId);

  /**
   * Busca arquivos processados por template com paginação.
   *
   * @param templateId ID do template
   * @param pageable parâmetros de paginação
   * @return página de arquivos do template especificado
   */
  Page<ProcessedFileEntity> findByCollectorTemplateId(UUID templateId, Pageable pageable);

  /**
   * Busca arquivos processados por lista de status.
   *
   * @param statuses lista de status a serem filtrados
   * @return lista de arquivos com qualquer um dos status especificados
   */
  List<ProcessedFileEntity> findByStatusIn(List<ProcessStatus> statuses);

  /**
   * Busca registros de arquivos processados que tiveram sua última tentativa
   * anterior a uma data específica.
   *
   * @param lastAttemptDate data limite para busca
   * @return lista de registros de arquivos antigos
   */
  List<ProcessedFileEntity> findByLastAttemptDateBefore(LocalDateTime lastAttemptDate);

  /**
   * Exclui em lote registros de arquivos processados com última tentativa
   * anterior a uma data específica.
   *
   * @param lastAttemptDate data limite para exclusão
   * @return número de registros excluídos
   */
  Long deleteByLastAttemptDateBefore(LocalDateTime lastAttemptDate);
}
