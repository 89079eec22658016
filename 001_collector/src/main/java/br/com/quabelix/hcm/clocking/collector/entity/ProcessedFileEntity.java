/*
 * Persists in processed_file each file the collector handled: where it was, its hash, the template
 * it matched, its status, its retry bookkeeping and the fileId, version and summaryId strings.
 * Equality uses only the generated id. Both enums are stored as names, so renaming a constant
 * breaks the reading of existing rows.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import br.com.quabelix.hcm.clocking.collector.enums.ErrorType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
@Table(name = "processed_file")
public class ProcessedFileEntity extends AbstractBaseEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @EqualsAndHashCode.Include
  @Column(name = "id", updatable = false, nullable = false)
  private UUID id;

  @Column(name = "file_name", nullable = false, length = 500)
  private String fileName;

  @Column(name = "file_path", length = 2000)
  private String filePath;

  @Column(name = "file_hash", length = 64)
  private String fileHash;

  /**
   * The link is lazy, so reading the template's fields outside an open persistence context can
   * fail. It is also nullable: the statistics test saves files that have no template.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "collector_template_id")
  private CollectorTemplateEntity collectorTemplate;

  @Column(name = "processed_date")
  private LocalDateTime processedDate;

  /**
   * Required. The 20-character column fits every ProcessStatus name.
   */
  @Column(name = "status", nullable = false, length = 20)
  @Enumerated(EnumType.STRING)
  private ProcessStatus status;

  @Column(name = "error_message", length = 4000)
  private String errorMessage;

  /**
   * An Integer that can be null, so readers must handle a record that has no count yet.
   */
  @Column(name = "retry_count")
  private Integer retryCount;

  @Column(name = "last_attempt_date")
  private LocalDateTime lastAttemptDate;

  /**
   * Holds the last ErrorType by name. The tests expect INVALID_CONTENT for rejected content and
   * GENERIC_ERROR for a retried 503.
   */
  @Column(name = "last_error_type", length = 30)
  @Enumerated(EnumType.STRING)
  private ErrorType lastErrorType;

  @Column(name = "file_id")
  private String fileId;

  @Column(name = "version")
  private String version;

  @Column(name = "summary_id")
  private String summaryId;
}
