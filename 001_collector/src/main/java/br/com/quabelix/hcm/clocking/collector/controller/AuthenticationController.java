/*
 * Exposes three HTTP endpoints under /api/auth, each delegating to AuthenticationService: logging
 * in, reading the current access token, and forcing a token refresh. Each handler wraps its single
 * service call in a catch-all, so any exception turns into a bodiless error status. Login failures
 * map to ApiConstants.HTTP_UNAUTHORIZED, and token read or refresh failures map to
 * HTTP_INTERNAL_ERROR. Both token endpoints answer with a one-entry JSON object keyed
 * "accessToken".
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.dto.LoginRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.LoginResponseDto;
import br.com.quabelix.hcm.clocking.collector.service.AuthenticationService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para gerenciar autenticação
 */
@Log4j2
@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
public class AuthenticationController {

    /**
     * The only collaborator, injected through the Lombok-generated constructor; the controller
     * keeps no other state.
     */
    private final AuthenticationService authenticationService;

    /**
     * Faz login e retorna token de autenticação
     */
    @PostMapping("/login")
    public ResponseEntity<LoginResponseDto> login(
            @RequestBody LoginRequestDto loginRequest
    ) {
        try {
            LoginResponseDto response = authenticationService.login(loginRequest);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Erro ao realizar login", e);
            return ResponseEntity.status(ApiConstants.HTTP_UNAUTHORIZED).build();
        }
    }

    /**
     * Obtém token de autenticação atual para uso em requests do frontend
     */
    @GetMapping("/token")
    public ResponseEntity<Map<String, String>> getToken() {
        try {
            String accessToken = authenticationService.getAuthToken();
            // A fresh map per request serializes as {"accessToken": value}; HashMap accepts null,
            // so a null token still yields 200 with a null value.
            Map<String, String> response = new HashMap<>();
            response.put("accessToken", accessToken);
            log.debug("Token fornecido ao frontend");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Erro ao obter token", e);
            return ResponseEntity.status(ApiConstants.HTTP_INTERNAL_ERROR).build();
        }
    }

    /**
     * Força renovação do token
     */
    @PostMapping("/token/refresh")
    public ResponseEntity<Map<String, String>> refreshToken() {
        try {
            String accessToken = authenticationService.forceTokenRefresh();
            // Same response shape as getToken, so callers can read both endpoints with the same
            // code.
            Map<String, String> response = new HashMap<>();
            response.put("accessToken", accessToken);
            log.debug("Token forçadamente renovado");
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("Erro ao renovar token", e);
            return ResponseEntity.status(ApiConstants.HTTP_INTERNAL_ERROR).build();
        }
    }
}
