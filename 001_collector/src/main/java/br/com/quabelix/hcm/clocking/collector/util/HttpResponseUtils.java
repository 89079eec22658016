/*
 * Static helpers for Apache HttpClient 5 classic responses. They classify status codes against
 * ranges from ApiConstants, read the body as UTF-8 text, and deserialize it with one shared
 * ObjectMapper.
 */
package br.com.quabelix.hcm.clocking.collector.util;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.hc.core5.http.ClassicHttpResponse;

@Log4j2
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpResponseUtils {

    /**
     * One default-configured mapper is shared by all calls to parseResponse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A null status is false for all three checks. Lower bounds are inclusive and upper bounds
     * exclusive.
     */
    public static boolean isSuccessful(Integer statusCode) {
        return statusCode != null &&
               statusCode >= ApiConstants.HTTP_SUCCESS_MIN &&
               statusCode < ApiConstants.HTTP_SUCCESS_MAX;
    }

    public static boolean isClientError(Integer statusCode) {
        return statusCode != null &&
               statusCode >= ApiConstants.HTTP_CLIENT_ERROR_MIN &&
               statusCode < ApiConstants.HTTP_CLIENT_ERROR_MAX;
    }

    /**
     * There is no upper bound, so any code at or above the minimum counts as a server error.
     */
    public static boolean isServerError(Integer statusCode) {
        return statusCode != null &&
               statusCode >= ApiConstants.HTTP_SERVER_ERROR_MIN;
    }

    /**
     * A response without an entity yields an empty string. Otherwise the content stream is read to
     * its end and decoded as UTF-8.
     */
    public static String readResponseBody(ClassicHttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            return "";
        }

        byte[] bytes = response.getEntity().getContent().readAllBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static <T> T parseResponse(ClassicHttpResponse response, Class<T> targetClass) throws IOException {
        String body = readResponseBody(response);

        // An empty body yields null rather than an exception, so callers must handle a null result
        // as well as an IOException from malformed JSON.
        if (body.isEmpty()) {
            return null;
        }

        return objectMapper.readValue(body, targetClass);
    }
}
