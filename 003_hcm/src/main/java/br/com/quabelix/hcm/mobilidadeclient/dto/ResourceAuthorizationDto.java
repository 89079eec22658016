/*
 * Lombok data holder pairing a token string with an AuthorizationResource value.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import br.com.quabelix.hcm.mobilidadeclient.util.AuthorizationResource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceAuthorizationDto {

    private String token;

    private AuthorizationResource resource;
}
