package com.nitgen.SDK.BSP;

/**
 * Stand-in for the fingerprint reader's SDK (a device these machines lack): only the device
 * description that the mobilidade client passes around.
 */
public class NBioBSPJNI {

    /** Descrição de um leitor conectado: o client só a repassa. */
    public static class DEVICE_INFO_EX {
    }
}
