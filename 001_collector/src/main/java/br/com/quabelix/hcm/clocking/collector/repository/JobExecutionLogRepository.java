package br.com.quabelix.hcm.clocking.collector.repository;

import br.com.quabelix.hcm.clocking.collector.entity.JobExecutionLogEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para logs de execução de tarefas agendadas.
 * 
 * <p>Fornece acesso aos dados de logs de execução armazenados,
 * incluindo métodos para busca ordenada e paginação.</p>
 * 
 */
@Repository
public interface JobExecutionLogRepository extends JpaRepository<JobExecutionLogEntity, UUID> {
  
  /**
   * Busca o último log de execução do job.
   * 
   * @return optional com o último registro de log ou vazio se não houver
   */
  Optional<JobExecutionLogEntity> findFirstByOrderByExecutionTimeDesc();
  
  /**
   * Busca todos os logs de execução ordenados por data (mais recente primeiro).
   * 
   * @param pageable configuração de paginação
   * @return página de logs de execução
   */
  Page<JobExecutionLogEntity> findAllByOrderByExecutionTimeDesc(Pageable pageable);
}
