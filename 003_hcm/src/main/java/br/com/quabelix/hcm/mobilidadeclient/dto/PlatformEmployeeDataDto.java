/*
 * Employee record received from the platform, holding the PIS, CPF and other identifiers, the
 * company and the biometric patterns. Unknown JSON fields are ignored, and the pattern list stays
 * empty when the field is absent.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlatformEmployeeDataDto {

    private String id;

    private String name;

    private String pis;

    private String cpfNumber;

    private String arpId;

    private Instant updateAt;

    private CompanyDto company;

    private List<BiometricPatternSyncDTO> biometricPatterns = new ArrayList<>();
}
