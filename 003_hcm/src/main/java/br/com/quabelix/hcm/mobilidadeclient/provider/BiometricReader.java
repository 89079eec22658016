/*
 * Declares what a fingerprint reader provider offers: a replaceable in-memory set of templates
 * that can grow or shrink, device open and close, capture of a finger as a template string,
 * identification of a capture against that set, lookup of a template's UUID by its integer id, and
 * a flag marking captures made for enrollment.
 */
package br.com.quabelix.hcm.mobilidadeclient.provider;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface BiometricReader {

    void loadTemplates(List<TemplateDTO> templates);
    void addToTemplates(TemplateDTO templateDTO);
    void removeFromTemplates(TemplateDTO templateDTO);

    void openDevice() throws DeviceNotFoundException;
    void closeDevice() throws DeviceNotFoundException;

    UUID identifyBiometricTemplate(Integer id) throws TemplateInfoNotFound, BiometricInterfaceNotFoundException;
    String doBiometricCapture() throws BiometricInterfaceNotFoundException;
    Optional<Integer> identify(String fingerPrint);
    Boolean verifyMatch(String original, String toCompare);

    boolean doingCaptureForEnroll();

    void setCaptureForEnroll(Boolean enroll);

    boolean checkFinger();

    String getVendor();
}
