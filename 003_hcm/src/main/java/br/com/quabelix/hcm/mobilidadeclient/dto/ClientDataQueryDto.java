/*
 * Reply listing platform employees for this client. Unknown JSON fields are ignored, and the list
 * stays empty rather than null when the field is absent.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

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
public class ClientDataQueryDto {

    private List<PlatformEmployeeDataDto> employees = new ArrayList<>();
}
