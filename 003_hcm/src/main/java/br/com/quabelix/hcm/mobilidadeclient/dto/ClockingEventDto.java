/*
 * Flat view of one clocking event: id as text, date and time, employee name, PIS and CPF, and the
 * company, its CNPJ and the time zone.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.time.LocalDate;
import java.time.LocalTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClockingEventDto {

    private String id;

    private LocalDate dateEvent;

    private LocalTime timeEvent;

    private String cnpj;

    private String pis;

    private String employeeName;

    private String cpfNumber;

    private String timeZone;

    private String company;
}
