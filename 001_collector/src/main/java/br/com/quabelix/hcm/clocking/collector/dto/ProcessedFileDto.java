/*
 * Flattens a processed-file record for the API. The template appears as its id and name instead of
 * a nested entity, next to the status, the retry data, the error message and the fileId, version
 * and summaryId strings.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessedFileDto {

    private UUID id;

    private String fileName;

    private String filePath;

    private String fileHash;

    private UUID collectorTemplateId;

    private String collectorTemplateName;

    private LocalDateTime processedDate;

    private ProcessStatus status;

    private String errorMessage;

    private String fileId;

    private String version;

    private String summaryId;

    private Integer retryCount;

    private LocalDateTime lastAttemptDate;
}
