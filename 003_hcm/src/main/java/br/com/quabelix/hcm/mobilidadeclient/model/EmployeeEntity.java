/*
 * JPA entity for an employee, keyed by a generated UUID, with name, PIS, CPF and external
 * identifiers plus creation and update instants.
 */
package br.com.quabelix.hcm.mobilidadeclient.model;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class EmployeeEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue
  private UUID id;

  private String name;

  private String pis;

  private String cpfNumber;

  private String externalId;

  /**
   * New instances start enabled unless set otherwise.
   */
  private Boolean enabled = true;

  private Instant updateAt;

  private Instant createdAt;

  private String arpId;

}
