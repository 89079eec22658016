/*
 * One match of a registration-number lookup: id, name and the number itself.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmployeeRegistrationNumberDto {

    private String id;

    private String name;

    private Long registrationNumber;
}
