package br.com.quabelix.hcm.clocking.collector.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para solicitação de navegação no diretório do servidor
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryBrowserRequestDto {

    /**
     * Stays null unless the builder or setter gives it a value.
     */
    private String path;
}
