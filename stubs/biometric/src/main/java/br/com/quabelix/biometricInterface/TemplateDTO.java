package br.com.quabelix.biometricInterface;

import java.util.UUID;

/**
 * Stand-in for the fingerprint reader's interface library: a template loaded into the reader's search
 * index (fir), the caller's information for it and the id that identify answers.
 */
public class TemplateDTO {

    private String fir;
    private UUID info;
    private int id;

    public String getFir() {
        return fir;
    }

    public void setFir(String fir) {
        this.fir = fir;
    }

    public UUID getInfo() {
        return info;
    }

    public void setInfo(UUID info) {
        this.info = info;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
