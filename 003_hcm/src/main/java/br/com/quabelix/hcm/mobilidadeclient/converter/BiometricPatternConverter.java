/*
 * Maps biometric patterns between the stored BiometricPatternEntity and the
 * BiometricPatternSyncDTO exchanged with the platform. Inbound records become new local rows with
 * a fresh random id. Outbound rows carry that local id as clientId and the employee's external id
 * as employeeId.
 */
package br.com.quabelix.hcm.mobilidadeclient.converter;

import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncDTO;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class BiometricPatternConverter {

    /** Digital vinda da plataforma: habilitada, não temporária, com o id local novo. */
    public BiometricPatternEntity toEntity(BiometricPatternSyncDTO dto, EmployeeEntity employee) {
        BiometricPatternEntity entity = new BiometricPatternEntity();
        // A new random UUID is made on every call, so converting the same DTO twice yields two
        // distinct local rows; the platform's own id is kept apart in platformId.
        entity.setId(UUID.randomUUID());
        entity.setEmployeeId(employee);
        entity.setPattern(dto.getPattern());
        entity.setPatternNumber(dto.getPatternNumber());
        entity.setVendor(dto.getVendor());
        entity.setPlatformId(dto.getPlatformId());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdateAt(dto.getUpdatedAt());
        entity.setEnabled(true);
        entity.setTemporary(false);
        return entity;
    }

    public List<BiometricPatternSyncDTO> toSyncDTOList(List<BiometricPatternEntity> entities) {
        // The arguments must follow the DTO's field order: clientId, platformId, employeeId,
        // pattern, patternNumber, vendor, createdAt, updatedAt. An entity with a null id or a null
        // employee throws NullPointerException here.
        return entities.stream().map(entity -> new BiometricPatternSyncDTO(entity.getId().toString(),
                        entity.getPlatformId(), entity.getEmployeeId().getExternalId(), entity.getPattern(),
                        entity.getPatternNumber(), entity.getVendor(), entity.getCreatedAt(), entity.getUpdateAt()))
                .collect(Collectors.toList());
    }
}
