/*
 * Describes one collector by id, code, name, file type and layout id, with Lombok supplying
 * accessors, builder and constructors.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import br.com.quabelix.hcm.clocking.collector.entity.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SeniorCollectorDto {

    private String id;

    private String code;

    private String name;

    private FileType fileType;

    private String collectorLayoutId;
}
