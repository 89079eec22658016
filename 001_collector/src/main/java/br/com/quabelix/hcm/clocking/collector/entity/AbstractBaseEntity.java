/*
 * Hibernate fills both audit timestamps: the creation time when a row is inserted, and the
 * modification time on each update. Concrete entities must each supply their own primary key
 * through getId.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@MappedSuperclass
public abstract class AbstractBaseEntity {

  /**
   * updatable=false leaves this column out of UPDATE statements, so the insert time is kept.
   */
  @CreationTimestamp
  @Column(name = "created_date", updatable = false)
  private LocalDateTime createdDate;

  @UpdateTimestamp
  @Column(name = "last_modified_date")
  private LocalDateTime lastModifiedDate;

  /**
   * Get the entity's primary key.
   */
  public abstract Object getId();

}
