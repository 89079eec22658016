/*
 * Declares the biometric operations offered to callers: capturing and checking a fingerprint
 * pattern, saving an employee's captured patterns, discarding an employee's patterns and listing
 * them. Each answers with an HTTP status and a Response body rather than by throwing.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.biometricpattern;

import br.com.quabelix.hcm.mobilidadeclient.dto.GetBiometricPatternsDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;

import org.springframework.http.ResponseEntity;

public interface BiometricPatternService {

    /***
     * Will ask biometric reader for a biometric digital Template
     */
    ResponseEntity<Response> doBiometricCapture(String employeeId, int patternNumber, String pattern);

    ResponseEntity<Response> saveBiometricPattern(SaveBiometricPatternDto saveBiometricPatternDto);

    ResponseEntity<Response> discartBiometricPattern(String employeeId);

    ResponseEntity<Response> getBiometricPatterns(GetBiometricPatternsDto getBiometricPatternsDto);
}
