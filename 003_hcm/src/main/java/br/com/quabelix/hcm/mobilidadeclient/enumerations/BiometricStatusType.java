/*
 * Registration states for biometrics: registered, unregistered, or partially registered.
 */
package br.com.quabelix.hcm.mobilidadeclient.enumerations;

public enum BiometricStatusType {
    REGISTERED,
    UNREGISTERED,
    PARTIAL_REGISTERED
}
