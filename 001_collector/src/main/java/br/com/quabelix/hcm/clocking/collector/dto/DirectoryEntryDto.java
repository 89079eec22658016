/*
 * Carries one entry of a directory listing, with flags for its type and access, plus a size and a
 * modification time that can be null.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirectoryEntryDto {

    private String name;

    private String path;

    private boolean directory;

    private boolean readable;

    private boolean writable;

    private Long size;

    private LocalDateTime lastModified;
}
