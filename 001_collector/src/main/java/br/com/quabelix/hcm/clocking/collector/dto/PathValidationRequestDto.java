/*
 * Wraps the single path string posted in a JSON body.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PathValidationRequestDto {

    private String path;
}
