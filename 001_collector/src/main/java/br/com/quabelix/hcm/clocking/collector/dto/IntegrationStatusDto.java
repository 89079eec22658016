package br.com.quabelix.hcm.clocking.collector.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para status da integração com a API.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationStatusDto {

    /**
     * Indica se a integração está configurada.
     */
    private Boolean configured;

    /**
     * Indica se está conectado à API.
     */
    private Boolean connected;

    /**
     * Mensagem de status para exibição ao usuário.
     */
    private String message;

    /**
     * Data/hora da última verificação de conexão.
     */
    private LocalDateTime lastCheck;

    /**
     * URL da API configurada.
     */
    private String apiUrl;

    /**
     * Nome do tenant configurado.
     */
    private String tenantName;
}
