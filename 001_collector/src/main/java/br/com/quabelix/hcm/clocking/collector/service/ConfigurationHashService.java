/*
 * Derives a SHA-256 fingerprint from a configuration's app key, secret and tenant name, returned
 * as lowercase hexadecimal text.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ConfigurationHashService {

    public String generateConfigHash(ConfigurationDto config) {
        // The parts are joined with no separator. A null part becomes the text "null", so the
        // check below throws only when all three parts are empty strings.
        String configString = config.getAppKey() +
                config.getAppSecret() +
                config.getTenantName();

        if (configString.isEmpty()) {
            throw new IllegalArgumentException("Configuração inválida para geração de hash");
        }

        return Hashing.sha256()
                .hashString(configString, StandardCharsets.UTF_8)
                .toString();
    }
}
