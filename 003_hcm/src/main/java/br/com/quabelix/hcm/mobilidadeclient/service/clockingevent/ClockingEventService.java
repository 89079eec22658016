/*
 * Declares the time-clock operations: reading the latest punch, paging a filtered punch list,
 * pushing punches to the server, and registering a punch either from a biometric match or from an
 * employee's code that must agree with that match.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.clockingevent;

import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetEmployeeByExternalIdQueryDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;

import org.apache.http.HttpException;
import org.springframework.http.ResponseEntity;

/**
 * Classe de serviços da tela de Marcação de Ponto
 *
 */
public interface ClockingEventService {
	
	/**
	 * Throws HttpException when no punch exists yet.
	 */
	ClockingEventDto getLastClockingEvent() throws HttpException;
	
	ClockingEventListResponseDto getClockEventList(ClockingEventListFilterDto clockEventListFilterDto);
	
	ResponseEntity<Response> syncronizeClockingEvent();
	
	ClockingEventDto doClockingEvent(String pattern) throws BiometricInterfaceNotFoundException,
			TemplateInfoNotFound, DeviceNotFoundException;
	
	/**
	 * Registers a punch only when the captured biometric belongs to the employee in the request.
	 */
	ClockingEventDto doClockingEventByEmployeeCode(GetEmployeeByExternalIdQueryDTO request)
			throws BiometricInterfaceNotFoundException, TemplateInfoNotFound,
			DeviceNotFoundException;
	
}
