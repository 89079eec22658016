/*
 * Persists one run of the collection job in job_execution_log. Equality and hash code use only the
 * generated id. Under Lombok's null-safe comparison, two unsaved rows whose ids are both null
 * therefore compare equal.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true, callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "job_execution_log")
public class JobExecutionLogEntity extends AbstractBaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @EqualsAndHashCode.Include
  @Column(name = "id", updatable = false, nullable = false)
  private UUID id;

  /**
   * The only required column besides the id. Start, end, counts and error may all be null.
   */
  @Column(name = "execution_time", nullable = false)
  private LocalDateTime executionTime;

  @Column(name = "start_time")
  private LocalDateTime startTime;

  @Column(name = "end_time")
  private LocalDateTime endTime;

  @Column(name = "files_found")
  private Integer filesFound;

  @Column(name = "files_processed")
  private Integer filesProcessed;

  /**
   * The column caps the message at 4000 characters.
   */
  @Column(name = "error_message", length = 4000)
  private String errorMessage;
}
