package br.com.quabelix.hcm.mobilidadeclient.model;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.Data;

/**
 * Digital de um colaborador. O id é atribuído pelo código (é enviado à plataforma e carregado na
 * leitora), nunca gerado pelo banco.
 */
@Data
@Entity
public class BiometricPatternEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id private UUID id;

  /**
   * The JPA default of 255 characters would be too short, so patterns of up to 10000 characters
   * fit.
   */
  @Column(length = 10000)
  private String pattern;

  private Integer patternNumber;

  @ManyToOne private EmployeeEntity employeeId;

  private String vendor;

  /**
   * A new pattern starts unsynchronized, not temporary and enabled. The converter also sets the
   * last two explicitly.
   */
  private Boolean syncronized = false;

  private Boolean temporary = false;

  private Boolean enabled = true;

  private Instant createdAt;

  private Instant updateAt;

  private String platformId;
}
