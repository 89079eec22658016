package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.time.Instant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Biometria trocada com a plataforma: clientId é o id local, platformId o da plataforma e employeeId o
 * id do colaborador na plataforma.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BiometricPatternSyncDTO {

    private String clientId;

    private String platformId;

    private String employeeId;

    private String pattern;

    /**
     * This is a boxed Integer, so a missing number stays null here.
     */
    private Integer patternNumber;

    private String vendor;

    /**
     * The Instants carry no zone and are copied directly into the entity's createdAt and updateAt.
     */
    private Instant createdAt;

    private Instant updatedAt;
}
