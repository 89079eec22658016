/*
 * Holds collector settings as a Lombok data object with a builder and both constructors: API
 * credentials, tenant, base URL and a schedule given by cron or minutes.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para transferência de dados de configuração
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationDto {

    private String appKey;
    private String appSecret;
    private String tenantName;
    private String apiBaseUrl;
    private String scheduleCron;
    private Integer scheduleIntervalMinutes;
}
