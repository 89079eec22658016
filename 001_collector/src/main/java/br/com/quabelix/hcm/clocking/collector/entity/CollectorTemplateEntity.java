/*
 * Maps a collector template to the collector_template table. A template ties an optional collector
 * id and a required layout id to a file type and a file-name pattern. It also records when the
 * template was last checked and whether it is active.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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

/**
 * Equality and hash code use only id. Timestamps from the superclass are excluded. Two unsaved
 * instances both have a null id and therefore compare equal.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true, callSuper = false)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "collector_template")
public class CollectorTemplateEntity extends AbstractBaseEntity {

  /**
   * Hibernate generates the UUID when the entity is persisted, so the builder normally leaves it
   * unset.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @EqualsAndHashCode.Include
  @Column(name = "id", updatable = false, nullable = false)
  private UUID id;

  @Column(name = "name", nullable = false, length = 100)
  private String name;

  /**
   * This is the only reference column that is nullable. Its length of 36 fits a hyphenated UUID
   * string.
   */
  @Column(name = "collector_id", length = 36)
  private String collectorId;

  /**
   * The enum is stored by constant name, so renaming AFD or OTHER changes the stored values. Any
   * new constant must fit within 10 characters.
   */
  @Column(name = "file_type", nullable = false, length = 10)
  @Enumerated(EnumType.STRING)
  private FileType fileType;

  @Column(name = "collector_layout_id", nullable = false, length = 36)
  private String collectorLayoutId;

  @Column(name = "file_name_pattern", nullable = false, length = 500)
  private String fileNamePattern;

  @Column(name = "last_check_date")
  private LocalDateTime lastCheckDate;

  /**
   * Without this annotation the builder would leave active null, which would break the not-null
   * column.
   */
  @Builder.Default
  @Column(name = "active", nullable = false)
  private Boolean active = true;

}
