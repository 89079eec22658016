package br.com.quabelix.hcm.mobilidadeclient.dto.response;

/**
 * Corpo das respostas dos serviços de tela: o status, o conteúdo e, quando houver, o erro.
 */
public class Response {

    private final int status;
    private Object payload;
    private String error;

    private Response(int status) {
        this.status = status;
    }

    public static Response ok() {
        return new Response(200);
    }

    public static Response notFound() {
        return new Response(404);
    }

    public static Response internalServerError() {
        return new Response(500);
    }

    public static Response badGateway() {
        return new Response(502);
    }

    public int getStatus() {
        return status;
    }

    public Object getPayload() {
        return payload;
    }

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
