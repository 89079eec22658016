/*
 * Lombok data holder for a collector template: a UUID id, name, collector and layout ids, file
 * type, file name pattern and an active flag.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import br.com.quabelix.hcm.clocking.collector.entity.FileType;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class CollectorTemplateDto {

    private UUID id;

    private String name;

    private String collectorId;

    private FileType fileType;

    private String collectorLayoutId;

    private String fileNamePattern;

    /**
     * Boxed Boolean; a template built without it holds null rather than false.
     */
    private Boolean active;
}
