/*
 * Fetches collector records from the platform's REST API by id and maps each JSON entry to a
 * SeniorCollectorDto. getCollectorsByIds gets a bearer token from AuthenticationService and
 * delegates to fetchCollectors. If AuthenticationService recognizes the failure as unauthorized,
 * it forces a token refresh and calls fetchCollectors once more. fetchCollectors splits the ids
 * into batches and sends one GET per batch, filtering by those ids. It then passes each element of
 * the response's "contents" array to parseCollectorDto.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.SeniorCollectorDto;
import br.com.quabelix.hcm.clocking.collector.entity.FileType;
import br.com.quabelix.hcm.clocking.collector.exception.SeniorXApiException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class SeniorXApiService {

    static final String FILE_TYPE_FIELD = "fileType";
    static final String COLLECTOR_LAYOUT_FIELD = "collectorLayout";
    static final String ID_FIELD = "id";

    private final RestTemplate restTemplate;
    private final AuthenticationService authenticationService;
    private final ObjectMapper objectMapper;
    private final SeniorPlatformConfiguration platformConfig;

    public SeniorXApiService(
            RestTemplate restTemplate,
            AuthenticationService authenticationService,
            ObjectMapper objectMapper,
            SeniorPlatformConfiguration platformConfig) {
        this.restTemplate = restTemplate;
        this.authenticationService = authenticationService;
        this.objectMapper = objectMapper;
        this.platformConfig = platformConfig;
    }

    /**
     * A null or empty id list returns a new empty list before any token is requested or any
     * request is sent.
     */
    public List<SeniorCollectorDto> getCollectorsByIds(List<String> collectorIds) {
        if (collectorIds == null || collectorIds.isEmpty()) {
            log.warn("Lista de IDs de coletores vazia");
            return new ArrayList<>();
        }

        // One token is taken before the try block and reused for every batch of the first attempt.
        String accessToken = authenticationService.getAuthToken();

        try {
            // A JSON parse failure is wrapped in SeniorXApiException and is not retried. Only
            // failures that isUnauthorizedError accepts get a second attempt.
            return fetchCollectors(collectorIds, accessToken);
        } catch (JsonProcessingException e) {
            log.error("Erro ao processar JSON da resposta dos coletores", e);
            throw new SeniorXApiException("Erro ao processar resposta da API", e);
        } catch (Exception e) {
            // On 401, refresh the token and retry once
            if (authenticationService.isUnauthorizedError(e)) {
                log.warn("Erro 401 ao buscar coletores, renovando token e tentando novamente...");
                // The retry starts over from the first batch with the refreshed token, so results
                // already gathered in the failed attempt are discarded. A second failure other
                // than a parse error propagates unchanged.
                accessToken = authenticationService.forceTokenRefresh();
                try {
                    return fetchCollectors(collectorIds, accessToken);
                } catch (JsonProcessingException jpe) {
                    log.error("Erro ao processar JSON após retry", jpe);
                    throw new SeniorXApiException("Erro ao processar resposta da API após retry", jpe);
                }
            }
            // Non-401 errors are rethrown as is. Parse errors are already caught above, so only
            // unchecked exceptions reach this point and the method needs no throws clause.
            throw e;
        }
    }

    protected List<SeniorCollectorDto> fetchCollectors(List<String> collectorIds, String accessToken)
            throws JsonProcessingException {
        List<SeniorCollectorDto> collectors = new ArrayList<>();

        int batchSize = ApiConstants.COLLECTOR_BATCH_SIZE;
        // For a batch size of 3 and 7 ids, i takes 0, 3 and 6, giving the sublists [0,3), [3,6)
        // and [6,7), so the last batch may be shorter.
        for (int i = 0; i < collectorIds.size(); i += batchSize) {
            List<String> batch = collectorIds.subList(i, Math.min(i + batchSize, collectorIds.size()));

            // Each batch becomes an OR filter; ids "a" and "b" give "id='a' or id='b'".
            String idsFilter = batch.stream()
                    .map(id -> String.format("id='%s'", id))
                    .collect(Collectors.joining(" or "));

            // The filter is substituted into the ENDPOINT_COLLECTOR_QUERY format and appended to
            // the configured API base URL.
            String url = platformConfig.getApiBaseUrl() + String.format(ApiConstants.ENDPOINT_COLLECTOR_QUERY, idsFilter);

            HttpHeaders headers = new HttpHeaders();
            headers.set(ApiConstants.HEADER_ACCEPT, ApiConstants.CONTENT_TYPE_JSON);
            headers.set(ApiConstants.HEADER_AUTHORIZATION, ApiConstants.BEARER_PREFIX + accessToken);
            headers.set(ApiConstants.HEADER_CONTENT_TYPE, ApiConstants.CONTENT_TYPE_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    entity,
                    String.class);

            // A non-2xx status that the RestTemplate returns rather than throws aborts the whole
            // call, and collectors from earlier batches are not returned.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new SeniorXApiException(
                        String.format("Erro ao buscar coletores: %s", response.getStatusCode()));
            }

            // A missing or non-array "contents" field adds nothing for that batch and raises no
            // error.
            JsonNode rootNode = objectMapper.readTree(response.getBody());
            JsonNode contentsNode = rootNode.get("contents");

            if (contentsNode != null && contentsNode.isArray()) {
                for (JsonNode collectorNode : contentsNode) {
                    collectors.add(parseCollectorDto(collectorNode));
                }
            }
        }

        return collectors;
    }

    protected SeniorCollectorDto parseCollectorDto(JsonNode node) {
        // The display name falls back to "code" when the entry has no "name" key.
        String name = node.has("name")
                ? node.get("name").asText()
                : node.get("code").asText();

        // fileType stays null when the field is absent, is JSON null, or does not exactly match a
        // FileType constant name. An unmatched value is logged rather than thrown.
        FileType fileType = null;
        if (node.has(FILE_TYPE_FIELD) && !node.get(FILE_TYPE_FIELD).isNull()) {
            try {
                fileType = FileType.valueOf(node.get(FILE_TYPE_FIELD).asText());
            } catch (IllegalArgumentException e) {
                log.warn("Tipo de arquivo inválido: {}", node.get(FILE_TYPE_FIELD).asText());
            }
        }

        // The layout id comes from the nested collectorLayout.id and stays null if either level is
        // missing or null.
        String layoutId = null;
        if (node.has(COLLECTOR_LAYOUT_FIELD) && !node.get(COLLECTOR_LAYOUT_FIELD).isNull()) {
            JsonNode layoutNode = node.get(COLLECTOR_LAYOUT_FIELD);
            if (layoutNode.has(ID_FIELD) && !layoutNode.get(ID_FIELD).isNull()) {
                layoutId = layoutNode.get(ID_FIELD).asText();
            }
        }

        // id and code are read without presence checks, so each entry must carry both.
        return SeniorCollectorDto.builder()
                .id(node.get(ID_FIELD).asText())
                .code(node.get("code").asText())
                .name(name)
                .fileType(fileType)
                .collectorLayoutId(layoutId)
                .build();
    }
}
