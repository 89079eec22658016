/*
 * Mutable Lombok data holder describing one clocking-event file by name, file type, layout id,
 * file id and version, created through the builder or either constructor.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import br.com.quabelix.hcm.clocking.collector.entity.FileType;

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
public class ClockingEventFileDto {

    private String fileName;
    private FileType fileType;
    private String collectorLayoutId;
    private String fileId;
    private String version;
}
