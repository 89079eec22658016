/*
 * Holds the token string from an authentication reply; unknown JSON properties are skipped instead
 * of failing deserialization.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponseDto {

    private String jsonToken;
}
