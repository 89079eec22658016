/*
 * Names the three kinds a message can be: success, error or alert.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

public enum EnMessageType {
    SUCCESS,
    ERROR,
    ALERT
}
