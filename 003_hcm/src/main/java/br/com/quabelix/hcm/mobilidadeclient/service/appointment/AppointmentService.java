/*
 * Declares the appointment operations: two getters that return a zoned date-time from the
 * provider's current time and its HLB value, and a method that records a clocking event for an
 * employee code and answers with an HTTP response.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.appointment;

import br.com.quabelix.hcm.mobilidadeclient.dto.AppointmentEmployeeCodeDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;

import java.time.ZonedDateTime;

import org.springframework.http.ResponseEntity;

public interface AppointmentService {

	ZonedDateTime getDateAndTime();

	ZonedDateTime getHLB();

	ResponseEntity<Response> doAppointmentByEmployeeCode(AppointmentEmployeeCodeDto appointmentEmployeeCodeDto) throws BiometricInterfaceNotFoundException, TemplateInfoNotFound;
}
