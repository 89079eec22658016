package br.com.quabelix.hcm.mobilidadeclient.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;

/**
 * Filial do client, com o id que a plataforma lhe dá.
 */
@Data
@Entity
public class CompanyEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * This id is not generated. CompanyConverter copies the platform's id before saving.
   */
  @Id private String id;

  private String cnpj;

  private String name;

  private String timeZone;
}
