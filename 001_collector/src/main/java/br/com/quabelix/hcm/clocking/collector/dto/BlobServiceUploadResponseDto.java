/*
 * Carries three strings, a file id, a version and a location URI, with Lombok-generated accessors,
 * builder and constructors.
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
public class BlobServiceUploadResponseDto {

  private String fileId;
  private String version;
  private String locationURI;

}
