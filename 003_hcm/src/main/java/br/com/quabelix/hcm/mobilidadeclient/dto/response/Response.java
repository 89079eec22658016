/*
 * Holds an immutable status code with a mutable payload and error. Instances come only from four
 * static factories, for 200, 404, 500 and 502. The setters return this so that calls chain, as in
 * Response.notFound().setError(text).
 */
package br.com.quabelix.hcm.mobilidadeclient.dto.response;

import org.springframework.http.HttpStatus;

/**
 * Corpo das respostas dos serviços de tela: o status, o conteúdo e, quando houver, o erro.
 */
public class Response {

    private final int status;
    private Object payload;
    private String error;

    /**
     * Private, so status is always one of the four factory values and cannot change afterwards.
     */
    private Response(int status) {
        this.status = status;
    }

    public static Response ok() {
        return new Response(HttpStatus.OK.value());
    }

    public static Response notFound() {
        return new Response(HttpStatus.NOT_FOUND.value());
    }

    public static Response internalServerError() {
        return new Response(HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

    public static Response badGateway() {
        return new Response(HttpStatus.BAD_GATEWAY.value());
    }

    public int getStatus() {
        return status;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Calling this again replaces the earlier payload; it returns this for chaining.
     */
    public Response setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public String getError() {
        return error;
    }

    public Response setError(String error) {
        this.error = error;
        return this;
    }
}
