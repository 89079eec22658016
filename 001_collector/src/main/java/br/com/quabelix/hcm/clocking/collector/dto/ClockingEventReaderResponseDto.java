/*
 * Response payload carrying only a summary identifier, held as a String.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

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
public class ClockingEventReaderResponseDto {
    private String summaryId;
}
