/*
 * Reports the result of checking a file system path: an overall valid flag, flags for existence,
 * type and permissions, and a message.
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
public class PathValidationResponseDto {
    private boolean valid;
    private boolean exists;
    private boolean isDirectory;
    private boolean readable;
    private boolean writable;
    private boolean executable;
    private String message;
}
