/*
 * REST endpoints under /api/biometric-patterns that hand each request to BiometricPatternService
 * and return its ResponseEntity unchanged. The capture endpoint splits the body into employee id,
 * pattern number and pattern before the call. Save and list pass the whole body on, and discard
 * takes the employee id from the path. Every endpoint is a POST, discard included. None of them
 * catches an exception, so the status and Response body come entirely from the service.
 */
package br.com.quabelix.hcm.mobilidadeclient.controller;

import br.com.quabelix.hcm.mobilidadeclient.dto.DoBiometricCaptureDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetBiometricPatternsDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.service.biometricpattern.BiometricPatternService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/biometric-patterns")
public class BiometricPatternController {

    /**
     * Field injection with package-private visibility, so a test in the same package can assign a
     * replacement service directly.
     */
    @Autowired
    BiometricPatternService biometricPatternService;

    @PostMapping("/capture")
    public ResponseEntity<Response> doBiometricCapture(@RequestBody DoBiometricCaptureDto capture) {
        return biometricPatternService.doBiometricCapture(capture.getEmployeeId(), capture.getPatternNumber(), capture.getPattern());
    }

    @PostMapping("/save")
    public ResponseEntity<Response> saveBiometricPattern(@RequestBody SaveBiometricPatternDto patterns) {
        return biometricPatternService.saveBiometricPattern(patterns);
    }

    @PostMapping("/discard/{employeeId}")
    public ResponseEntity<Response> discartBiometricPattern(@PathVariable String employeeId) {
        return biometricPatternService.discartBiometricPattern(employeeId);
    }

    @PostMapping("/list")
    public ResponseEntity<Response> getBiometricPatterns(@RequestBody GetBiometricPatternsDto request) {
        return biometricPatternService.getBiometricPatterns(request);
    }
}
