/*
 * Origin of a clocking event; CLIENT is the only value, and it is sent by name.
 */
package br.com.quabelix.hcm.mobilidadeclient.enumerations;

public enum ClockingEventOriginType {
    CLIENT
}
