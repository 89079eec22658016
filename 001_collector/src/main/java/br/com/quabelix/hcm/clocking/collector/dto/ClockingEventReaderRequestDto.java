/*
 * Request payload that pairs a list of file descriptors with a single flag; the no-arg constructor
 * or an unset builder field leaves either one null.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import java.util.List;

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
public class ClockingEventReaderRequestDto {

    /**
     * Boxed Boolean, so null is a third state separate from false.
     */
    private Boolean generateTimeEvaluationPending;
    private List<ClockingEventFileDto> clockingEventFiles;
}
