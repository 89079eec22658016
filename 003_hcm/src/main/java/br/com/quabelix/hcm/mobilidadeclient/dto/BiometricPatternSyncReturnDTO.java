/*
 * Pairs a local pattern id with the id the platform gave that pattern.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BiometricPatternSyncReturnDTO {

    private String clientId;

    private String platformId;
}
