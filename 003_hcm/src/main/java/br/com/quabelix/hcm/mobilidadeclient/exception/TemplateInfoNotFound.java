/*
 * A checked exception; the fingerprint endpoint reports it as no matching finger.
 */
package br.com.quabelix.hcm.mobilidadeclient.exception;

public class TemplateInfoNotFound extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateInfoNotFound() {
        super();
    }
}
