/*
 * Exposes GET /api/integration/status, delegating to IntegrationStatusService with a forceRefresh
 * flag that defaults to false when the query parameter is absent. Any exception becomes
 * HTTP_INTERNAL_ERROR with a DTO marked not configured and not connected, and its message carries
 * the exception text.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.dto.IntegrationStatusDto;
import br.com.quabelix.hcm.clocking.collector.service.IntegrationStatusService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para verificar o status da integração com a plataforma Senior
 */
@Log4j2
@RestController
@RequestMapping("/api/integration")
@RequiredArgsConstructor
public class IntegrationStatusController {

    private final IntegrationStatusService integrationStatusService;

    /**
     * Verifica o status completo da integração
     *
     * @param forceRefresh se true, força nova verificação
     */
    @GetMapping("/status")
    public ResponseEntity<IntegrationStatusDto> getIntegrationStatus(
            @RequestParam(defaultValue = "false") boolean forceRefresh
    ) {
        try {
            // The flag is passed through unchanged; what a refresh does is decided by the service.
            IntegrationStatusDto status = integrationStatusService.getIntegrationStatus(forceRefresh);
            return ResponseEntity.ok(status);
        } catch (Exception e) {
            log.error("Erro ao verificar status da integração", e);
            // The fallback body sets configured and connected to false without consulting the
            // service, so only the message reveals the actual cause.
            return ResponseEntity.status(ApiConstants.HTTP_INTERNAL_ERROR)
                    .body(IntegrationStatusDto.builder()
                            .configured(false)
                            .connected(false)
                            .message("Erro ao verificar status: " + e.getMessage())
                            .build());
        }
    }
}
