/*
 * Save request: an employee id and that employee's captured biometrics in capture-DTO form, with
 * the list empty by default.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveBiometricPatternDto {

    private String employeeId;

    private List<DoBiometricCaptureDto> biometrics = new ArrayList<>();
}
