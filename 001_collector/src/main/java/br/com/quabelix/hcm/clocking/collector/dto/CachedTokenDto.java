/*
 * Holds an access token with its expiry and a configuration hash; isValid is false when either
 * value is null or the expiry has been reached.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CachedTokenDto implements Serializable {

  private String accessToken;
  /**
   * Transient, so a copy restored by Java serialization has it null and isValid then returns
   * false.
   */
  private transient LocalDateTime expirationTime;
  private String configHash;

  public boolean isValid() {
    return accessToken != null && expirationTime != null && LocalDateTime.now().isBefore(expirationTime);
  }
}
