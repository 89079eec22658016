/*
 * Reports one server directory listing: its path, parent, entries and an outcome flag with
 * message.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para resposta de navegação no diretório do servidor
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryBrowserResponseDto {

    private String currentPath;

    private String parentPath;

    private List<DirectoryEntryDto> entries;

    private boolean success;

    private String message;

    /**
     * Primitive, so builds that never set it yield false.
     */
    private boolean truncated;
}
