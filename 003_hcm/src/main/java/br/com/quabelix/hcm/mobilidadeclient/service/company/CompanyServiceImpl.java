/*
 * Fetches the company list from the platform with the stored token and saves the entry whose cnpj
 * equals the stored configuration's. A missing configuration, a non-200 or error body, and an
 * unmatched cnpj are only logged. A missing token throws NoAuthenticationTokenError. The JSON
 * reader ignores unknown fields, so extra platform fields do not break the mapping to CompanyDto.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.company;

import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.converter.CompanyConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.CompanyDto;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;
import br.com.quabelix.hcm.mobilidadeclient.repository.company.CompanyRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CompanyServiceImpl implements CompanyService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompanyServiceImpl.class);
    /**
     * Log format with one placeholder; every call passes its whole message as that single
     * argument.
     */
    private static final String CABECALHO_ERROS = "Atualização da Filial: {}";

    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;

    @Autowired
    HcmPontoMobileProvider hcmPontoMobileProvider;

    @Autowired
    ConfigurationRepository configurationRepository;

    @Autowired
    CompanyRepository companyRepository;

    @Autowired
    CompanyConverter companyConverter;

    @Override
    public void updateCompanyData() throws IOException, NoAuthenticationTokenError {
        // Checked before the token is fetched, so a client with no configuration makes no platform
        // call.
        Optional<ConfigurationEntity> configuration = configurationRepository.findFirstBy();
        if (configuration.isEmpty()) {
            LOGGER.error(CABECALHO_ERROS, "Não foi encontrada nenhuma configuração no client");
            return;
        }
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();
        // Unlike the other failure cases, which log and return, a null token stops the run with an
        // exception.
        if (Objects.isNull(authToken)) {
            throw new NoAuthenticationTokenError();
        }
        HttpGet httpGet = new HttpGet(mobilidadeBackendCalls.getEntitiesCompany());
        httpGet.addHeader(HttpHeaders.AUTHORIZATION, "bearer " + authToken);
        httpGet.addHeader(HttpHeaders.ACCEPT, "application/json");
        // Both resources close on every exit, the early returns included, the response before the
        // client.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            // The body is read in full before the status check, so the error path can log its
            // message field or the raw text.
            String resposta = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            JsonNode body = mapper.readTree(resposta);
            // A 200 answer carrying a message field is still treated as an error; asText(resposta)
            // falls back to the raw body when there is no message.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body.has("message")) {
                LOGGER.error(CABECALHO_ERROS, "Mensagem do serviço: " + body.path("message").asText(resposta));
                return;
            }
            // path gives a missing node when contents is absent; it iterates as empty, and the
            // method ends at the no-match log.
            for (JsonNode company : body.path("contents")) {
                CompanyDto companyDto = mapper.treeToValue(company, CompanyDto.class);
                // The first company with an equal cnpj is saved and ends the method; any later
                // duplicates are ignored.
                if (Objects.equals(companyDto.getCnpj(), configuration.get().getCnpj())) {
                    companyRepository.save(companyConverter.toEntity(companyDto));
                    return;
                }
            }
            LOGGER.error(CABECALHO_ERROS, "A plataforma não tem filial com o cnpj " + configuration.get().getCnpj());
        }
    }
}
