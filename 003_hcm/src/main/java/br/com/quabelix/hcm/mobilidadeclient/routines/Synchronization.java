/*
 * Sends locally stored biometric patterns and clocking events that are not yet synchronized to a
 * remote backend as JSON POST requests with a bearer token, then marks the records the backend
 * accepted as synchronized. doSyncronize sends biometrics first and clocking events second, and a
 * biometric failure does not stop the clocking event step. Each path converts entities to DTOs,
 * builds a request through getDefaultHttpPost, and makes at most two attempts. A 401 response
 * clears the token held by the shared provider, and a missing token makes request building throw
 * NoAuthenticationTokenError. Biometric calls report failure through a DTO flag, while clocking
 * event calls return null.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.converter.BiometricPatternConverter;
import br.com.quabelix.hcm.mobilidadeclient.converter.ClockingEventConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncReturnDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventSyncDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventSyncResultDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternReturnDto;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.CompanyEntity;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepositoryCustom;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.company.CompanyRepository;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Synchronization {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Synchronization.class);
    
    /**
     * Log format with one placeholder, used as the prefix of every log line in this class; some
     * calls append extra placeholders to it.
     */
    private static final String CABECALHO_ERROS = "Sincronização. {}";
    /**
     * Total tries per sync call, counting the first one.
     */
    private static final int MAXIMUM_NUMBER_OF_ATTEMPTS = 2;
    private static final int UNAUTHORIZED = 401;
    /**
     * Exclusive bounds: any status from 400 to 599 is treated as a failed call.
     */
    private static final int HTTP_STATUS_399 = 399;
    private static final int HTTP_STATUS_600 = 600;

    
    @Autowired
    ClockingEventRepository clockingEventRepository;
    
    @Autowired
    CompanyRepository companyRepository;
    
    @Autowired
    BiometricPatternRepository biometricPatternRepository;    
    
    @Autowired
    BiometricPatternRepositoryCustom biometricPatternRepositoryCustom;
    
    @Autowired
    HcmPontoMobileProvider hcmPontoMobileProvider;
    
    @Autowired
    BiometricPatternConverter biometricPatternConverter;
    
    @Autowired
    ClockingEventConverter clockingEventConverter;
    
    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;
    

    /**
     * Runs both sync steps in order and returns nothing; callers that need the clocking event
     * outcome call doSyncronizeClockingEvents directly.
     */
    public void doSyncronize() {
        
        // Realiza sincronização das digitais
        List<BiometricPatternEntity> biometrics = biometricPatternRepository.findBySyncronized(false);       

        if (biometrics.isEmpty()) {
            LOGGER.info(CABECALHO_ERROS, "Não foram encontradas biometrias para sincronizar");
        } else {
            // When the call fails, the returned DTO has a null or empty list of ids and nothing is
            // marked; the clocking events below are sent all the same.
            SaveBiometricPatternReturnDto saveBiometricPatternReturnDto = callSaveBiometricPattern(biometrics);
            // The ids are marked only when the final attempt succeeded; a failed DTO carries a
            // null or empty list.
            if (!saveBiometricPatternReturnDto.isHasError()) {
                biometricPatternRepositoryCustom.updatePlatformIdAndSyncronizedWhereIdIn(
                       saveBiometricPatternReturnDto.getPatternSyncronizatedList());
            }
        }
        
        // Realiza sincronização das marcações
        doSyncronizeClockingEvents();
        
    }
    
    /**
     * Builds a status DTO that defaults to 502 and the "no communication" message, switches to 404
     * when nothing is pending, and switches to 200 with a count only when the backend returned
     * ids. Example: 3 returned UUIDs give code 200 and "Foram sincronizadas 3 marcações.".
     */
    public ClockingEventSyncResultDto doSyncronizeClockingEvents() {
        
        ClockingEventSyncResultDto clockingEventSyncResultDto = new ClockingEventSyncResultDto();
        String errorMsg = "Não foi possível sincronizar as marcações devido a falta de comunicação com a nuvem.";
        clockingEventSyncResultDto.setMessage(errorMsg);
        clockingEventSyncResultDto.setCode(HttpURLConnection.HTTP_BAD_GATEWAY);

        List<ClockingEventEntity> clockingEvents = clockingEventRepository.findBySyncronized(false);
        // Defaults are filled before the empty check; on an empty list this loop does nothing.
        setInitializeNullFields(clockingEvents);

        if (clockingEvents.isEmpty()) {
            errorMsg = "Não foram encontradas marcações para sincronizar.";
            LOGGER.info(CABECALHO_ERROS, errorMsg);
            clockingEventSyncResultDto.setMessage(errorMsg);
            clockingEventSyncResultDto.setCode(HttpURLConnection.HTTP_NOT_FOUND);
            
            return clockingEventSyncResultDto;
        }

        List<UUID> clockingEventSyncList = callClockingEventImport(clockingEvents);

        // Null means the call failed, the body was empty, the backend reported import errors, or
        // the status was a non-401 failure.
        if (clockingEventSyncList != null && !clockingEventSyncList.isEmpty()) {
            // Only the ids echoed back by the backend are marked, so events it did not list stay
            // pending for the next run.
            clockingEventRepository.updateSyncronizedWhereIdIn(clockingEventSyncList);
            clockingEventSyncResultDto.setMessage("Foram sincronizadas " + clockingEventSyncList.size() + " marcações.");
            clockingEventSyncResultDto.setCode(HttpURLConnection.HTTP_OK);
        } else {
            LOGGER.error(CABECALHO_ERROS, errorMsg);
        }

        return clockingEventSyncResultDto;
    }

    /**
     * Replaces a null or blank app version with "X.X.X" and a null company with the first company
     * the repository returns. The repository is queried once per event without a company, and the
     * company stays null if none exists.
     */
    private void setInitializeNullFields(List<ClockingEventEntity> clockingEvents) {
        clockingEvents.forEach(clockingEvent -> {
            if (clockingEvent.getAppVersion() == null || clockingEvent.getAppVersion().isBlank()) {
                clockingEvent.setAppVersion("X.X.X");
            }
            if (clockingEvent.getCompany() == null) {
                Optional<CompanyEntity> company = companyRepository.findFirstBy();
                if (company.isPresent()) {
                    clockingEvent.setCompany(company.get());
                }
            }
        });
    }

    /**
     * Stops at the first attempt without an error, and after two failures returns the last failed
     * DTO. Because the loop runs at least once, the result is not null. Conversion errors and a
     * missing token skip the loop, reach the catch, and return an empty list with hasError set.
     */
    public SaveBiometricPatternReturnDto callSaveBiometricPattern(final List<BiometricPatternEntity> biometrics) {
        
        List<BiometricPatternSyncReturnDTO> biometricSyncIdList = new ArrayList<>();
        
        LOGGER.info(CABECALHO_ERROS, "Efetuando sincronização das digitais com a nuvem");
        try {
            //Convert biometrics to sync DTOs
            List<BiometricPatternSyncDTO> biometricPatternSyncList = biometricPatternConverter.toSyncDTOList(biometrics);

            SaveBiometricPatternReturnDto saveBiometricPatternReturnDto = null;
            for (int retryNumber = 0; retryNumber < MAXIMUM_NUMBER_OF_ATTEMPTS; retryNumber++) {
                // The request is rebuilt on every attempt so that getDefaultHttpPost reads the
                // token again after a 401 has cleared it.
                HttpPost httpPost = getHttpPostBiometricPattern(biometricPatternSyncList);
                LOGGER.info(CABECALHO_ERROS, "Tentativa:" + (retryNumber + 1));
                saveBiometricPatternReturnDto = toBiometricSyncIdList(httpPost);
                if (!saveBiometricPatternReturnDto.isHasError()) {
                    break;
                }
            }
            return saveBiometricPatternReturnDto;

        } catch (Exception e) {
            LOGGER.error(CABECALHO_ERROS, e.getMessage());
            return new SaveBiometricPatternReturnDto(biometricSyncIdList, true, e.getMessage());
        }
    }

    /**
     * Opens a new client for each call, and try-with-resources closes both the response and the
     * client. Every outcome is returned as a DTO: a 403, any other 4xx or 5xx, a "message" key in
     * the body, or any exception all set hasError, and only a parsed importResult clears it.
     */
    public SaveBiometricPatternReturnDto toBiometricSyncIdList(HttpPost httpPost) {
        try (CloseableHttpClient httpClient = getDefaultHttpClient();
                CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            StatusLine sl = response.getStatusLine();
            LOGGER.info(CABECALHO_ERROS, "Status: " + sl.getStatusCode());

            // Checked before the generic range so a 403 gets its permission message, and the token
            // is kept.
            if (sl.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                return new SaveBiometricPatternReturnDto(null, true, 
                        "O aplicativo não tem permissão para salvar as biometrias, verifique as permissões da plataforma.");

            }
            
            if (sl.getStatusCode() > HTTP_STATUS_399 && sl.getStatusCode() < HTTP_STATUS_600) {
                if (sl.getStatusCode() == UNAUTHORIZED) {
                    hcmPontoMobileProvider.clearToken(); // discard the rejected token
                }
                return new SaveBiometricPatternReturnDto(null, true, 
                        "Falha na comunicação com a nuvem, consulte log da aplicação.");
            }
            
            // Reached for any status outside 400–599, so the body is parsed as JSON even for codes
            // other than 200.
            String resposta = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
            // The format gains a second placeholder, so the line reads "Sincronização. Resposta: "
            // followed by the body.
            LOGGER.info(CABECALHO_ERROS + "{}", "Resposta: ", resposta);
            
            JSONObject jsonObject = new JSONObject(resposta);
            
            // A top-level "message" key counts as a failure even when the status line was a
            // success.
            if (jsonObject.has("message")) {
                String errorMsg = jsonObject.get("message").toString();
                LOGGER.error(CABECALHO_ERROS, errorMsg);
                return new SaveBiometricPatternReturnDto(null, true, errorMsg);
            }
            
            // get throws when "importResult" is absent, which falls into the catch and returns the
            // generic send error.
            Object contents = jsonObject.get("importResult");
            
            return new SaveBiometricPatternReturnDto(toBiometricList(contents), false, null);

        } catch (Exception e) {
            LOGGER.error(CABECALHO_ERROS, e.getMessage());
            return new SaveBiometricPatternReturnDto(null, true, "Ocorreu um erro no envio das biometrias, consulte log da aplicação.");
        }
    }

    /**
     * Re-parses the value from its string form, so it accepts a JSONArray or its text. Example:
     * [{"clientId":"a","platformId":"b"}] yields one DTO with clientId "a" and platformId "b".
     */
    public List<BiometricPatternSyncReturnDTO> toBiometricList(Object contents) {
        
        JSONArray biometricSyncArray = new JSONArray(contents.toString());
        List<BiometricPatternSyncReturnDTO> biometricSyncIdList = new ArrayList<>();
        
        for(Object biometricSync: biometricSyncArray) {
           biometricSyncIdList.add(toReturnDTO(biometricSync));
        }             
        return biometricSyncIdList;
    }
    
    private BiometricPatternSyncReturnDTO toReturnDTO(Object biometricSync) {
        
        // getString throws when either key is missing or is not a string, and
        // toBiometricSyncIdList catches this and reports it as an error.
        JSONObject returnIds = new JSONObject(biometricSync.toString());
        return new BiometricPatternSyncReturnDTO(returnIds.getString("clientId"), 
                returnIds.getString("platformId"));
    }

    /**
     * Uses one client for every attempt. A 401 clears the token, rebuilds the request and tries
     * again. Any other 4xx or 5xx stops at once. A success sets the counter to its maximum so the
     * loop ends after the body is parsed. Any exception is logged and leaves the result null.
     */
    private List<UUID> callClockingEventImport(final List<ClockingEventEntity> clockingEvents) {

        List<UUID> clockingEventSyncIdList = null;
       
        try (CloseableHttpClient httpClient = getDefaultHttpClient()) {
            List<ClockingEventSyncDto> clockingEventsSyncList = clockingEventConverter.toSyncDTOList(clockingEvents);
            HttpPost httpPost = getHttpPostClockingEvent(clockingEventsSyncList);
            int retryNumber = 0;
            while (retryNumber < MAXIMUM_NUMBER_OF_ATTEMPTS) {
                try (CloseableHttpResponse response = httpClient.execute(httpPost)){
                    HttpEntity entity = response.getEntity();
                    StatusLine sl = response.getStatusLine();
                    if (sl.getStatusCode() > HTTP_STATUS_399 && sl.getStatusCode() < HTTP_STATUS_600) {
                        if (sl.getStatusCode() == UNAUTHORIZED) {
                            hcmPontoMobileProvider.clearToken();
                            // Rebuilding reads the token again; if the provider now has none,
                            // NoAuthenticationTokenError reaches the outer catch and the method
                            // returns null.
                            httpPost = getHttpPostClockingEvent(clockingEventsSyncList);
                            retryNumber++;
                        }
                        else {
                            break;
                        }
                    } else {

                        retryNumber = MAXIMUM_NUMBER_OF_ATTEMPTS; // break loop
                        String resposta = IOUtils.toString(entity.getContent(), "UTF-8");

                        // An empty body leaves the result null, so nothing is marked.
                        if (resposta != null && !resposta.equals("")) {
                            JSONObject jsonObject = new JSONObject(resposta);
                            // The cast throws when importResult is not an object, and the outer
                            // catch turns that into a null result.
                            JSONObject jsonObjectResult = (JSONObject) jsonObject.get("importResult");
                            JSONArray importErros = new JSONArray(jsonObjectResult.get("importErros").toString());
                            // Import is all-or-nothing here: a single reported error leaves the
                            // result null, so no event is marked, even ones the backend lists as
                            // imported.
                            if (importErros.length() == 0) {
                                JSONArray clockingEventsImported = new JSONArray(jsonObjectResult.get("clockingEventsImported").toString());
                                // UUID.fromString throws on a malformed id, which discards the
                                // whole list through the outer catch.
                                clockingEventSyncIdList = clockingEventsImported.toList().stream()
                                        .map(idObject -> UUID.fromString(idObject.toString())).collect(Collectors.toList());
                            } else {
                                showLogClockingEventWithError(importErros);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(CABECALHO_ERROS, e.getMessage());
        }
        return clockingEventSyncIdList;
    }

    /**
     * Logs one error line per rejected event, built from the nested clockingEvent.employee.name,
     * dateEvent and timeEvent fields, followed by the backend's "errors" value. Example:
     * "Sincronização. Colaborador: Ana; Batida: 2020-01-02 08:00" plus the errors text. A missing
     * nested key throws out of this method.
     */
    public void showLogClockingEventWithError(JSONArray importErros) {
        
        for (Object clockingEventWithError : importErros) {
            JSONObject jsonImportErros = new JSONObject(clockingEventWithError.toString());
            JSONObject jsonClockingEventError = new JSONObject(jsonImportErros.get("clockingEvent").toString());
            JSONObject jsonEmployeeError = new JSONObject(jsonClockingEventError.get("employee").toString());
            StringBuilder erroMessage = new StringBuilder("Colaborador: ");
            erroMessage.append(jsonEmployeeError.get("name"));
            erroMessage.append("; Batida: ");
            erroMessage.append(jsonClockingEventError.get("dateEvent"));
            erroMessage.append(" ");
            erroMessage.append(jsonClockingEventError.get("timeEvent"));
            LOGGER.error(CABECALHO_ERROS + " {}", erroMessage, jsonImportErros.get("errors"));
        }
    }

    public HttpPost getHttpPostClockingEvent(final List<ClockingEventSyncDto> clockingEventsSyncList)
            throws UnsupportedEncodingException, NoAuthenticationTokenError {

        HttpPost defaultHttpPost = getDefaultHttpPost(mobilidadeBackendCalls.getActionsClockingEventImportARP());
        // Only the clocking event request sets an Accept header; the biometric request does not.
        defaultHttpPost.addHeader("Accept", "application/json;");

        JSONObject bodyJson = new JSONObject();
        // org.json builds each array element from the DTO's public getters, so the JSON field
        // names follow the getter names.
        JSONArray jsArray = new JSONArray(clockingEventsSyncList);

        // The backend receives a single object whose "clockingEvents" key holds the array.
        bodyJson.put("clockingEvents", jsArray);
        defaultHttpPost.setEntity(new StringEntity(bodyJson.toString()));

        return defaultHttpPost;
    }

    public HttpPost getHttpPostBiometricPattern(final List<BiometricPatternSyncDTO> biometricPatternSyncList) 
        throws UnsupportedEncodingException, NoAuthenticationTokenError {

        HttpPost defaultHttpPost = getDefaultHttpPost(mobilidadeBackendCalls.getActionsSaveBiometricPattern());

        JSONObject bodyJson = new JSONObject();
        JSONArray jsArray = new JSONArray(biometricPatternSyncList);

        // The body is a single object whose "biometricPatterns" key holds the array of converted
        // patterns.
        bodyJson.put("biometricPatterns", jsArray);
        defaultHttpPost.setEntity(new StringEntity(bodyJson.toString()));

        return defaultHttpPost;
    }

    /**
     * Reads the token from the provider on every call and throws NoAuthenticationTokenError when
     * it is null, so callers cannot send an unauthenticated request.
     */
    protected HttpPost getDefaultHttpPost(String url) throws NoAuthenticationTokenError {
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();
        if (Objects.isNull(authToken)) {
            throw new NoAuthenticationTokenError();
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Authorization", "bearer " + authToken);
        httpPost.addHeader("Content-Type", "application/json");
        return httpPost;
    }

    /**
     * Each client gets its own empty cookie store, so no cookies carry over from one client to the
     * next.
     */
    protected CloseableHttpClient getDefaultHttpClient() {
        BasicCookieStore cookieStore = new BasicCookieStore();
        return HttpClients.custom().setDefaultCookieStore(cookieStore).build();
    }
}
