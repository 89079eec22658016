/*
 * Carries one logged job run: when it ran, its start and end, the counts of files found and
 * processed, and any error message.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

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
public class JobExecutionLogDto {

    private UUID id;

    private LocalDateTime executionTime;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private Integer filesFound;

    private Integer filesProcessed;

    private String errorMessage;
}
