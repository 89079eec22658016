/*
 * Exposes the appointment operations under /api/appointments. Each request is passed to
 * AppointmentService. A punch by employee code returns the service's response as is, with its
 * errors raised as the declared exceptions. The date and time endpoint maps a null from the
 * service to 204 No Content.
 */
package br.com.quabelix.hcm.mobilidadeclient.controller;

import br.com.quabelix.hcm.mobilidadeclient.dto.AppointmentEmployeeCodeDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.service.appointment.AppointmentService;

import java.time.ZonedDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/appointments")
public class AppointmentController {

    @Autowired
    AppointmentService appointmentService;

    @PostMapping("/employee-code")
    public ResponseEntity<Response> doAppointmentByEmployeeCode(@RequestBody AppointmentEmployeeCodeDto request)
            throws BiometricInterfaceNotFoundException, TemplateInfoNotFound {
        // The service builds the whole ResponseEntity, so status and body come from it unchanged.
        return appointmentService.doAppointmentByEmployeeCode(request);
    }

    /** Data e hora da plataforma no fuso da filial; 204 quando a plataforma não responde. */
    @GetMapping("/date-time")
    public ResponseEntity<ZonedDateTime> getDateAndTime() {
        ZonedDateTime dateAndTime = appointmentService.getDateAndTime();
        // The service returns null when it has no time from the platform, so the endpoint answers
        // 204 with an empty body instead of 200 with null.
        return dateAndTime == null ? ResponseEntity.noContent().build() : ResponseEntity.ok(dateAndTime);
    }
}
