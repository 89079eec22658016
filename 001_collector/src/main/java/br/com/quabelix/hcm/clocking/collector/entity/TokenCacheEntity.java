/*
 * Stores one cached access token per cache_key, with its expiry and an optional config hash. It
 * has no generated id and does not extend AbstractBaseEntity, so the caller chooses the key, and
 * createdDate is filled only if the caller sets it.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "token_cache")
public class TokenCacheEntity {

  @Id
  @Column(name = "cache_key", length = 100)
  private String cacheKey;

  @Column(name = "access_token", nullable = false, length = 8000)
  private String accessToken;

  @Column(name = "expiration_time", nullable = false)
  private LocalDateTime expirationTime;

  @Column(name = "config_hash", length = 64)
  private String configHash;

  @Column(name = "created_date")
  private LocalDateTime createdDate;
}
