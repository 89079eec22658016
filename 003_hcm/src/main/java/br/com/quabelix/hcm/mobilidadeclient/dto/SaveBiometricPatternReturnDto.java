/*
 * Result of saving patterns: the local-to-platform id pairs, an error flag and an error message.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveBiometricPatternReturnDto {

    private List<BiometricPatternSyncReturnDTO> patternSyncronizatedList;

    private boolean hasError;

    private String errorMessage;
}
