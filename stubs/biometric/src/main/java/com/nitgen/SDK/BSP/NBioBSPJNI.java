package com.nitgen.SDK.BSP;

/**
 * Stand-in for the fingerprint reader's SDK (a device these machines lack): only the device
 * description that the mobilidade client passes around.
 */
public class NBioBSPJNI {

    /** Descrição de um leitor conectado. */
    public static class DEVICE_INFO_EX {
        public short NameID;
        public short Instance;
        public String Name;
        public String Description;

        public DEVICE_INFO_EX(short nameId, short instance, String name, String description) {
            this.NameID = nameId;
            this.Instance = instance;
            this.Name = name;
            this.Description = description;
        }
    }
}
