package br.com.quabelix.hcm.mobilidadeclient.model;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

/**
 * Configuração do client: a filial (cnpj) e o acesso à plataforma.
 */
@Data
@Entity
public class ConfigurationEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Unlike the other entities, this key is generated by the provider on persist.
   */
  @Id @GeneratedValue private UUID id;

  private String cnpj;

  private String tenant;

  private String domain;

  private String appKey;

  private String appSecret;
}
