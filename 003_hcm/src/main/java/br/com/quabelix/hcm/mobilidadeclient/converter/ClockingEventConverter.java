/*
 * Turns stored clocking events into ClockingEventSyncDto objects for the platform, one per entity,
 * through a static per-item mapper. The identifier falls back from PIS to the employee's CPF, and
 * company is optional. The signature and its version are grouped into one nested object.
 */
package br.com.quabelix.hcm.mobilidadeclient.converter;

import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventSyncDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.CompanyIdDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeIdDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SignatureInfoDto;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ClockingEventConverter {

    /**
     * Cada marcação leva o seu id local em appointmentId: a plataforma responde com esses ids as
     * marcações importadas.
     */
    public List<ClockingEventSyncDto> toSyncDTOList(List<ClockingEventEntity> clockingEvents) {
        // Input order is kept, and an empty list gives an empty list.
        return clockingEvents.stream().map(ClockingEventConverter::toSyncDTO).collect(Collectors.toList());
    }

    private static ClockingEventSyncDto toSyncDTO(ClockingEventEntity entity) {
        ClockingEventSyncDto dto = new ClockingEventSyncDto();
        dto.setAppointmentId(entity.getId().toString());
        dto.setDateEvent(entity.getDateEvent());
        dto.setTimeEvent(entity.getTimeEvent());
        dto.setPis(entity.getPis());
        // A blank value counts as missing. For example, a PIS of "  " sends the CPF as the
        // identifier, while the pis field itself still carries the blank value.
        dto.setIdentifier(entity.getPis() == null || entity.getPis().isBlank()
                ? entity.getEmployee().getCpfNumber() : entity.getPis());
        dto.setPlatform(entity.getPlatform());
        dto.setAppVersion(entity.getAppVersion());
        // An employee is required: a null employee throws NullPointerException here, or earlier at
        // the CPF fallback.
        dto.setEmployee(new EmployeeIdDto(entity.getEmployee().getExternalId()));
        // Without a company the DTO's company field stays unset.
        if (entity.getCompany() != null) {
            dto.setCompany(new CompanyIdDto(entity.getCompany().getId()));
        }
        dto.setSyncronized(entity.getSyncronized());
        dto.setUse(entity.getUse());
        dto.setSignature(new SignatureInfoDto(entity.getSignature(), entity.getSignatureVersion()));
        dto.setOnline(entity.getOnline());
        // Origin is sent as the enum constant's name, for example CLIENT, or as null when absent.
        dto.setOrigin(entity.getOrigin() == null ? null : entity.getOrigin().name());
        dto.setClietnOriginInfo(entity.getClientOriginInfo());
        dto.setTimeZone(entity.getTimeZone());
        return dto;
    }
}
