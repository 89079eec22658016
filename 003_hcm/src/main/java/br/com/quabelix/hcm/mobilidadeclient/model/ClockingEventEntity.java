/*
 * JPA entity for one clocking record. Date and time are kept as separate local values, with a time
 * zone string beside them. It also holds device, signature and origin details, plus many-to-one
 * links to its employee and company. Lombok @Data generates the accessors, equals and hashCode.
 */
package br.com.quabelix.hcm.mobilidadeclient.model;

import br.com.quabelix.hcm.mobilidadeclient.enumerations.ClockingEventOriginType;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * Representa o conceito de registro de ponto
 *
 */
@Data
@Entity
public class ClockingEventEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id @GeneratedValue private UUID id;

  private LocalDate dateEvent;

  private LocalTime timeEvent;

  private String pis;

  private String platform;

  private String appVersion;

  @ManyToOne private EmployeeEntity employee;

  /**
   * Starts false on new instances; the Boolean wrapper means a loaded row may still hold null.
   */
  private Boolean syncronized = false;

  private Long use;

  private String signature;

  private Long signatureVersion;

  private Boolean online;

  private ClockingEventOriginType origin;

  private String clientOriginInfo;

  private String timeZone;

  @ManyToOne private CompanyEntity company;
}
