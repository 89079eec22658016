/*
 * Sends a batch of clocking event files to the platform's reader endpoint and returns the parsed
 * reply. processClockingEvents wraps one attempt made by doProcessClockingEvents, which builds an
 * authenticated JSON POST and hands the HTTP response to handleClockingEventResponse. When the
 * first attempt fails with an authorization error, the token is refreshed and exactly one more
 * attempt is made. The only state shared between attempts is the injected mapper, authentication
 * service and platform configuration.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.ClockingEventFileDto;
import br.com.quabelix.hcm.clocking.collector.dto.ClockingEventReaderRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.ClockingEventReaderResponseDto;
import br.com.quabelix.hcm.clocking.collector.exception.ClockingEventReaderException;
import br.com.quabelix.hcm.clocking.collector.util.HttpResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class ClockingEventReaderService {

    /**
     * Serializes the request DTO and deserializes the reader's reply.
     */
    private final ObjectMapper objectMapper;
    private final AuthenticationService authenticationService;
    private final SeniorPlatformConfiguration platformConfig;

    /**
     * The files go into the request unchanged. A null list fails at files.size() before any HTTP
     * call is made.
     */
    public ClockingEventReaderResponseDto processClockingEvents(List<ClockingEventFileDto> files) throws IOException {
        log.debug("Processando {} arquivo(s) de marcação", files.size());

        try {
            return doProcessClockingEvents(files);
        } catch (RuntimeException e) {
            if (authenticationService.isUnauthorizedError(e)) {
                log.warn("Erro 401 ao processar marcações, renovando token e tentando novamente...");
                authenticationService.forceTokenRefresh();
                // The retry sits outside the try, so a second failure, whether a 401 or not,
                // propagates instead of looping.
                return doProcessClockingEvents(files);
            }
            throw e;
        }
    }

    protected ClockingEventReaderResponseDto doProcessClockingEvents(List<ClockingEventFileDto> files) throws IOException {
        String readerUrl = platformConfig.getApiBaseUrl() + ApiConstants.ENDPOINT_CLOCKING_READER;

        // A new client is created for each attempt and closed by try-with-resources after the
        // response handler has returned.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(readerUrl);
            // The token is fetched on every attempt, so the retry after forceTokenRefresh sends
            // the renewed token.
            httpPost.setHeader(ApiConstants.HEADER_AUTHORIZATION, ApiConstants.BEARER_PREFIX + getAuthToken());
            httpPost.setHeader(ApiConstants.HEADER_CONTENT_TYPE, ApiConstants.CONTENT_TYPE_JSON);

            ClockingEventReaderRequestDto request = ClockingEventReaderRequestDto.builder()
                    .generateTimeEvaluationPending(true)
                    .clockingEventFiles(files)
                    .build();

            String jsonBody = objectMapper.writeValueAsString(request);
            log.debug("Request payload: {}", jsonBody);
            httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));

            // The handler runs while the response is still open, which is why the body is read and
            // parsed inside it.
            return httpClient.execute(httpPost, this::handleClockingEventResponse);
        }
    }

    protected ClockingEventReaderResponseDto handleClockingEventResponse(ClassicHttpResponse response) throws IOException {
        Integer statusCode = response.getCode();

        // The boxed status is compared with equals. Any other code, including other 2xx codes, is
        // treated as a failure.
        if (ApiConstants.HTTP_OK.equals(statusCode)) {
            String responseBody = HttpResponseUtils.readResponseBody(response);
            log.debug("Resposta recebida do clockingEventReader: {}", responseBody);

            ClockingEventReaderResponseDto readerResponse =
                    objectMapper.readValue(responseBody, ClockingEventReaderResponseDto.class);

            // A null summaryId is only logged. The caller still receives the object and must check
            // summaryId itself.
            if (readerResponse.getSummaryId() == null) {
                log.warn("clockingEventReader retornou HTTP 200 mas summaryId é nulo. " +
                        "As marcações podem não ter sido importadas. Resposta: {}", responseBody);
            } else {
                log.info("Arquivo processado pelo clockingEventReader com sucesso. SummaryId: {}",
                        readerResponse.getSummaryId());
            }

            return readerResponse;
        } else {
            String errorBody = HttpResponseUtils.readResponseBody(response);
            log.error("Erro ao processar marcações. Status: {}, Response: {}", statusCode, errorBody);
            // The error body goes to the log only; the exception carries just the status text and
            // code.
            throw new ClockingEventReaderException("Falha ao processar marcações: " + statusCode, statusCode);
        }
    }

    /**
     * Delegates to the authentication service's retrying token lookup and is called once per
     * attempt.
     */
    String getAuthToken() {
        return authenticationService.getAuthTokenWithRetry();
    }
}
