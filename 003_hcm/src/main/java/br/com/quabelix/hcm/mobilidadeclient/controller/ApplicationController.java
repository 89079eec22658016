/*
 * Serves the small endpoints under /api that the page uses before and around its work. The
 * configuration status only reports whether a stored configuration exists. An access check asks
 * HcmPontoMobileProvider about the user's token and, when access is granted, stores it in
 * TokenStore. The validity endpoint then answers from that store. Exit is passed to
 * MobilidadeClientApplication.
 */
package br.com.quabelix.hcm.mobilidadeclient.controller;

import br.com.quabelix.hcm.mobilidadeclient.MobilidadeClientApplication;
import br.com.quabelix.hcm.mobilidadeclient.dto.ConfigurationStatusDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ResourceAuthorizationDto;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.service.auth.TokenStore;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Situação da configuração, acesso dos usuários da plataforma às telas e saída do client.
 */
@RestController
@RequestMapping("/api")
public class ApplicationController {

    @Autowired
    ConfigurationRepository configurationRepository;

    @Autowired
    HcmPontoMobileProvider hcmPontoMobileProvider;

    @Autowired
    TokenStore tokenStore;

    @GetMapping("/configuration/status")
    public ConfigurationStatusDto getConfigurationStatus() {
        // True when findFirstBy finds any configuration, so no row at all reports the client as
        // unconfigured.
        return new ConfigurationStatusDto(configurationRepository.findFirstBy().isPresent());
    }

    /** Pergunta à plataforma se o token do usuário tem acesso ao recurso; concedido, o token é guardado. */
    @PostMapping("/access/check")
    public boolean hasAccess(@RequestBody ResourceAuthorizationDto request) throws IOException {
        boolean access = hcmPontoMobileProvider.hasAccess(request);
        // Only granted tokens are stored, so isValidToken accepts a token only after an access
        // check for it has succeeded.
        if (access) {
            tokenStore.storeToken(request.getToken());
        }
        return access;
    }

    @GetMapping("/access/valid")
    public boolean isValidToken(@RequestParam String token) {
        return tokenStore.isValidToken(token);
    }

    @PostMapping("/exit")
    public void exit() {
        // Delegates to the static exit action of the application and returns no body.
        MobilidadeClientApplication.exitButtonAction();
    }
}
