/*
 * Holds the API's login reply for Jackson to fill. The JsonProperty annotations map snake_case
 * JSON keys onto camelCase fields, and unknown keys are skipped instead of failing the parse.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO para login na API.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponseDto {

    /**
     * Has no JsonProperty, so it is only filled from a JSON key named jsonToken.
     */
    private String jsonToken;

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("expires_in")
    private Long expiresIn;

    private String username;

    @JsonProperty("token_type")
    private String tokenType;

    private String scope;

    private Integer version;
}
