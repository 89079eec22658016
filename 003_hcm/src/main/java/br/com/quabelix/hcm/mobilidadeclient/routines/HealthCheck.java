/*
 * Checks whether the backend health endpoint answers, using the stored authorization token.
 * getHealthCheck yields true only for an HTTP 200 reply; a missing token, any other status, or any
 * exception (a connect timeout among them) yields false, with the exception message logged at info
 * level.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HealthCheck {
    @Autowired
    private HcmPontoMobileProvider hcmPontoMobileProvider;
    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;
    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);

    public Boolean getHealthCheck(){
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();
        // Without a token no request is sent at all.
        if(authToken == null) {
            return false;
        }
        String url = mobilidadeBackendCalls.getQueriesHealthCheck();
        BasicCookieStore cookieStore = new BasicCookieStore();
        // Only the connect timeout is set, at 1000 ms; reading the response uses the client's
        // default.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(1000)
            .build();
        // A new client and cookie store are built for each call and closed when the try block
        // ends.
        try(CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore)
            .setDefaultRequestConfig(requestConfig)
            .build()){
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader(HttpHeaders.AUTHORIZATION, "bearer " + authToken);
            httpGet.addHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            CloseableHttpResponse response = httpClient.execute(httpGet);
            // Any status other than exactly 200, such as 201 or 204, counts as unhealthy.
            return (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        }catch(Exception e){
            LOGGER.info(e.getMessage());
        }
        return false;
    }
}
