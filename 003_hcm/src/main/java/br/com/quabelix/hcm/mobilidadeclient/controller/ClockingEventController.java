/*
 * REST endpoints under /api/clocking-events that delegate to ClockingEventService: the latest
 * event, a filtered paged list, a sync trigger and a fingerprint clock-in. List and sync return
 * the service result as is. The last-event and fingerprint endpoints turn checked service
 * exceptions into fixed replies. The fingerprint endpoint wraps every outcome it handles in a
 * ClockingEventOutputDto built by output(): SUCCESS carries the service result, and ERROR carries
 * one of two Portuguese messages. Those reader and match failures therefore arrive as a normal
 * body, not as an HTTP error status.
 */
package br.com.quabelix.hcm.mobilidadeclient.controller;

import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventOutputDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.routines.EnMessageType;
import br.com.quabelix.hcm.mobilidadeclient.service.clockingevent.ClockingEventService;

import org.apache.http.HttpException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/clocking-events")
public class ClockingEventController {

    /**
     * Text for the case where the captured finger matches no employee template; it is sent as the
     * payload of an ERROR output.
     */
    static final String FINGER_NOT_FOUND = "Digital não encontrada para nenhum colaborador.";
    /**
     * Used for two different failures, a missing biometric interface and a missing device, so the
     * client cannot tell them apart from this text.
     */
    static final String READER_NOT_FOUND = "Ocorreu um erro ao capturar a digital: Leitora biométrica não encontrada ou em uso.";

    @Autowired
    ClockingEventService clockingEventService;

    @GetMapping("/last")
    public ResponseEntity<ClockingEventDto> getLastClockingEvent() {
        try {
            return ResponseEntity.ok(clockingEventService.getLastClockingEvent());
        } catch (HttpException e) {
            // Any HttpException from the service, whatever its cause, becomes a 404 with no body.
            return ResponseEntity.notFound().build();
        }
    }

    @PostMapping("/list")
    public ClockingEventListResponseDto getClockEventList(@RequestBody ClockingEventListFilterDto filter) {
        return clockingEventService.getClockEventList(filter);
    }

    @PostMapping("/sync")
    public ResponseEntity<Response> syncronizeClockingEvent() {
        return clockingEventService.syncronizeClockingEvent();
    }

    /** Marcação pela digital colocada na leitora (o padrão só é usado no perfil dev). */
    @PostMapping("/fingerprint")
    public ClockingEventOutputDto doClockingEvent(@RequestParam(required = false) String pattern) {
        try {
            // The pattern is optional and may be null; it is passed on unchanged, and the service
            // result becomes the SUCCESS payload.
            return output(EnMessageType.SUCCESS, clockingEventService.doClockingEvent(pattern));
        } catch (TemplateInfoNotFound e) {
            return output(EnMessageType.ERROR, FINGER_NOT_FOUND);
        } catch (BiometricInterfaceNotFoundException | DeviceNotFoundException e) {
            return output(EnMessageType.ERROR, READER_NOT_FOUND);
        }
    }

    /**
     * dtoVerify is typed Object because it holds either the service result or a plain error
     * string.
     */
    static ClockingEventOutputDto output(EnMessageType type, Object dto) {
        ClockingEventOutputDto output = new ClockingEventOutputDto();
        output.setTypeMessage(type);
        output.setDtoVerify(dto);
        return output;
    }
}
