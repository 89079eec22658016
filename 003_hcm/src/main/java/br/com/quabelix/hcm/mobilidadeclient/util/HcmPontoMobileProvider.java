/*
 * Calls the backend over HTTP to log in, read the server date and time, run the HLB query and
 * check access, building a new Apache HttpClient for each call and parsing JSON replies with
 * Jackson. getAuthorizationToken reads the tenant, domain, key and secret from the first
 * configuration record, posts them, and keeps the returned access_token in the authtoken field.
 * getDateAndTimeQuery reuses that token as a bearer header, while hasAccess takes its token from
 * the caller. Most failures become null or false instead of exceptions; hasAccess is the
 * exception. As a singleton Spring service, the cached token lasts until clearToken resets it.
 */
package br.com.quabelix.hcm.mobilidadeclient.util;

import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.dto.AuthenticationResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.CheckAccessDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.CheckAccessPermissionDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.CheckAccessResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetDateAndTimeQueryOutputDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetHLBQueryOutputDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.PermissionDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ResourceAuthorizationDto;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HcmPontoMobileProvider {

    @Autowired
    ConfigurationRepository configurationRepository;

    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;

    /**
     * Log entries appear under the Synchronization logger name, not under this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Synchronization.class);

    /**
     * Token shared by every caller of this service; null means no token has been fetched yet, or
     * it has been cleared.
     */
    String authtoken;

    /**
     * Charset used to decode every response body.
     */
    private static final String ENCODE_DEFAULT = "UTF-8";


    public String getAuthorizationToken() {

        // The token is cached until clearToken() is called
        if (Objects.nonNull(this.authtoken)) {
            return this.authtoken;
        }


        final String url = mobilidadeBackendCalls.getActionsLoginWithKey();

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
        httpPost.addHeader("accept-language", "pt-BR,pt;q=0.9,en;q=0.8");

        StringBuilder json = new StringBuilder();

        // Only the first configuration record is used; if none exists, no tenant headers are added
        // and json stays empty, so an empty body is posted. With key k, secret s and tenant t, the
        // body is {"accessKey":"k","secret":"s","tenantName":"t"}.
        configurationRepository.findFirstBy().ifPresent(configurationEntity -> {

            httpPost.addHeader("X-tenant", configurationEntity.getTenant());
            httpPost.addHeader("X-tenant-domain", configurationEntity.getDomain());

            json.append("{");
            json.append("\"accessKey\":\"").append(configurationEntity.getAppKey());
            json.append("\",\"secret\":\"").append(configurationEntity.getAppSecret());
            json.append("\",\"tenantName\":\"").append(configurationEntity.getTenant()).append("\"");
            json.append("}");
        });

        try (httpClient) {

            httpPost.setEntity(new StringEntity(json.toString()));
            CloseableHttpResponse response = httpClient.execute(httpPost);

            HttpEntity entity = response.getEntity();
            // Returns null in practice, because a cached non-null token would already have been
            // returned above.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return this.authtoken;
            }

            String resposta = IOUtils.toString(entity.getContent(), ENCODE_DEFAULT);

            if (resposta != null && !resposta.equals("")) {

                ObjectMapper mapper = new ObjectMapper();
                AuthenticationResponseDto authenticationResponse = mapper.readValue(resposta, AuthenticationResponseDto.class);

                // The jsonToken value is itself a JSON string, so it is parsed a second time to
                // read access_token.
                this.authtoken = mapper.readTree(authenticationResponse.getJsonToken()).get("access_token").textValue();
                // The response is closed here; the try closes the client on every path.
                response.close();
            }
        } catch (Exception e) {
            // Failures are only logged; authtoken stays null, so the next call tries to log in
            // again.
            LOGGER.error(e.getMessage());
        }

        return this.authtoken;
    }


    public Instant getDateAndTimeQuery() {
        String authToken = this.getAuthorizationToken();

        // Without a token no request is sent.
        if (authToken == null) {
            return null;
        }

        String url = mobilidadeBackendCalls.getQueriesGetDateAndTimeQuery();

        BasicCookieStore cookieStore = new BasicCookieStore();

        // A new cookie store for each call, so cookies never carry over between requests.
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();

        GetDateAndTimeQueryOutputDto dateAndTimeDto = null;

        try (httpClient) {

            HttpGet httpget = new HttpGet(url);

            httpget.addHeader("Authorization", "bearer " + authToken);
            httpget.addHeader("Accept", "application/json, text/plain, */*");

            CloseableHttpResponse response = httpClient.execute(httpget);

            try {
                HttpEntity entity = response.getEntity();

                // The status code is not checked: any body is parsed, and a body that does not fit
                // the DTO throws and ends in null.
                String resposta = IOUtils.toString(entity.getContent(), ENCODE_DEFAULT);

                if (resposta != null && !resposta.equals("")) {

                    ObjectMapper mapper = new ObjectMapper();
                    dateAndTimeDto = mapper.readValue(resposta, GetDateAndTimeQueryOutputDto.class);
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Any failure, parsing included, yields null without logging.
            return null;
        }

        if (dateAndTimeDto != null) {
            return dateAndTimeDto.getInstanceDateAndTimeInstant();
        }

        return null;
    }

    public GetHLBQueryOutputDto getHLBQuery() {
        String url = mobilidadeBackendCalls.getQueriesGetHLBQuery();

        BasicCookieStore cookieStore = new BasicCookieStore();

        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();

        GetHLBQueryOutputDto hlbDto = null;

        try (httpClient) {
            HttpGet httpget = new HttpGet(url);

            // No token is fetched or sent here, unlike getDateAndTimeQuery.
            httpget.addHeader("Accept", "application/json, text/plain, */*");

            CloseableHttpResponse response = httpClient.execute(httpget);
            try {
                HttpEntity entity = response.getEntity();

                String resposta = IOUtils.toString(entity.getContent(), ENCODE_DEFAULT);
                if (resposta != null && !resposta.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    hlbDto = mapper.readValue(resposta, GetHLBQueryOutputDto.class);
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            LOGGER.info("Erro:", e);
        }

        // A missing reply and a non-positive hlbTime both give null; for example hlbTime 0 returns
        // null and 5 returns the DTO.
        if (hlbDto == null || hlbDto.getHlbTime() <= 0) {
            return null;
        }

        return hlbDto;
    }

    /**
     * Asks whether the caller's token may view the given resource, returning true only when the
     * reply holds exactly one permission and that permission is authorized.
     */
    public boolean hasAccess(ResourceAuthorizationDto resourceAuthorizationDto) throws IOException {

        String url = mobilidadeBackendCalls.getQueriesCheckAccess();

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Authorization", "bearer " + resourceAuthorizationDto.getToken());

        CheckAccessPermissionDto checkAccessPermissionDto = new CheckAccessPermissionDto(
                ResourceActions.VISUALIZE.getAction(), resourceAuthorizationDto.getResource().getResourceUrl());

        CheckAccessDto checkAccessDto = new CheckAccessDto(checkAccessPermissionDto);


        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        // A serialization failure is thrown to the caller, because Jackson's
        // JsonProcessingException is an IOException.
        String json = ow.writeValueAsString(checkAccessDto);

        try {
            httpPost.setEntity(new StringEntity(json));
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        // I/O errors from this call propagate to the caller instead of becoming false, after the
        // client is closed.
        try (httpClient) {
            CloseableHttpResponse response = httpClient.execute(httpPost);
            try {

                HttpEntity entity = response.getEntity();

                String resposta = IOUtils.toString(entity.getContent(), ENCODE_DEFAULT);

                if (resposta != null && !resposta.equals("")) {

                    ObjectMapper mapper = new ObjectMapper();

                    CheckAccessResponseDto checkAccessResponseDto = mapper.readValue(resposta, CheckAccessResponseDto.class);
                    PermissionDto[] permissions = checkAccessResponseDto.getPermissions();


                    // Only one permission was requested, so exactly one answer is expected
                    if (permissions != null && permissions.length == 1) {
                        // An empty permissions array, or one with two entries, falls through to
                        // false.
                        return permissions[0].getAuthorized();
                    }
                }

            } catch (Exception e) {
                // Read and parse failures after the request become false instead of propagating.
                return false;
            } finally {
                response.close();
            }
        }
        return false;
    }

    /**
     * Makes the next getAuthorizationToken call log in again instead of returning the cached
     * token.
     */
    public void clearToken() {
        this.authtoken = null;
    }
}
