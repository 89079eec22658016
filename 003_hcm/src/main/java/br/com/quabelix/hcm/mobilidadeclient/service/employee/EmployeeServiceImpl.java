/*
 * Serves employee data from two sources. The list comes from a filtered, paged repository query
 * whose rows pair an employee entity with a biometric count; these rows are mapped into DTOs with
 * a biometric status and the total match count. The registration-number lookup builds an
 * authenticated JSON POST and sends it with up to two attempts. It then maps the employees array
 * of the reply into DTOs, returning an empty list when nothing usable comes back.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.employee;

import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeRegistrationNumberDto;
import br.com.quabelix.hcm.mobilidadeclient.enumerations.BiometricStatusType;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepositoryCustom;
import br.com.quabelix.hcm.mobilidadeclient.routines.PullSyncronization;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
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
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class EmployeeServiceImpl implements EmployeeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);
    /**
     * Caps the remote lookup: a status of 399 or above counts as one attempt, so two such replies
     * end the loop with an empty result.
     */
    private static final int MAXIMUM_NUMBER_OF_ATTEMPTS = 2;
    /**
     * Log template shared by every log call here; the placeholder takes the detail text.
     */
    private static final String CABECALHO_ERROS = "Busca Colaboradores: {}";

    @Autowired
    EmployeeRepositoryCustom employeeRepositoryCustom;

    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;

    @Autowired
    HcmPontoMobileProvider hcmPontoMobileProvider;

    @Override
    public EmployeeListResponseDto getEmployeeList(EmployeeListFilterDto employeeListFilterDto) {

        // Each row is an Object array: index 0 holds the EmployeeEntity and index 1 the biometric
        // count as a Long.
        Page<Object[]> allByFilter = employeeRepositoryCustom.findAllByFilter(employeeListFilterDto);

        List<EmployeeDto> retorno = allByFilter.getContent().stream()
                .map(row -> {
                    EmployeeDto employee = new EmployeeDto();
                    EmployeeEntity employeeEntity = (EmployeeEntity) row[0];
                    Long biometricCount = (Long) row[1];

                    employee.setId(employeeEntity.getId().toString());
                    employee.setEmployeeName(employeeEntity.getName());
                    employee.setPis(employeeEntity.getPis());
                    // Status from the count: 2 or more gives REGISTERED, 0 gives UNREGISTERED, and
                    // exactly 1 gives PARTIAL_REGISTERED.
                    if (biometricCount > 1) {
                        employee.setBiometricStatus(BiometricStatusType.REGISTERED);
                    } else if (biometricCount < 1) {
                        employee.setBiometricStatus(BiometricStatusType.UNREGISTERED);
                    } else {
                        employee.setBiometricStatus(BiometricStatusType.PARTIAL_REGISTERED);
                    }

                    return employee;
                })
                .collect(Collectors.toList());

        EmployeeListResponseDto employeeListResponseDto = new EmployeeListResponseDto();
        employeeListResponseDto.setRecords(retorno);
        // The total counts all matches across pages, not the size of this page, so callers can
        // page through results; it is narrowed to int.
        employeeListResponseDto.setTotalCount((int) allByFilter.getTotalElements());

        return employeeListResponseDto;
    }

    @Override
    public List<EmployeeRegistrationNumberDto> getEmployeeByRegistrationNumber(Long registrationNumber)
            throws NoAuthenticationTokenError, IOException {
        // Built before the client opens, so a missing token throws NoAuthenticationTokenError
        // without any network call; the same request object is reused on the second attempt.
        HttpPost httpPost = getHttpPostRegistrationNumber(registrationNumber);
        final BasicCookieStore cookieStore = new BasicCookieStore();
        // Try-with-resources closes the client on every exit, including the early return from
        // inside the loop.
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
            int retryNumber = 0;

            while (retryNumber < MAXIMUM_NUMBER_OF_ATTEMPTS) {

                CloseableHttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                LOGGER.info(CABECALHO_ERROS, "Status Code: " + statusLine.getStatusCode());
                // Any status below 399 is treated as success and ends the loop after this pass,
                // whether or not employees are returned.
                if (statusLine.getStatusCode() < 399) {
                    retryNumber = MAXIMUM_NUMBER_OF_ATTEMPTS;
                    String resposta = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);

                    JSONObject jsonObject = new JSONObject(resposta);
                    // A message key signals a service-side error: it is logged and the method
                    // falls through to the empty list.
                    if (!jsonObject.has("message")) {

                        JSONObject employeeResultDto = jsonObject.getJSONObject("employeeResultDto");
                        JSONArray jsonEmployees = employeeResultDto.getJSONArray("employees");

                        // Unknown JSON properties are ignored so extra fields from the service
                        // don't break mapping.
                        ObjectMapper mapper = new ObjectMapper()
                                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                        // Each array element is re-serialised and read as a DTO; an element that
                        // fails to map is logged and left as null in the returned list.
                        return StreamSupport.stream(jsonEmployees.spliterator(), false)
                                .map(jsonEmployee -> {
                                    EmployeeRegistrationNumberDto numberDto = null;
                                    try {
                                        numberDto = mapper.readValue(jsonEmployee.toString(), EmployeeRegistrationNumberDto.class);
                                    } catch (JsonProcessingException e) {
                                        LOGGER.error(CABECALHO_ERROS, e.getMessage());
                                    }
                                    return numberDto;
                                })
                                .collect(Collectors.toList());
                    } else {
                        LOGGER.error(CABECALHO_ERROS, "Mensagem do serviço: " + jsonObject.get("message"));
                    }
                } else {
                    // Only failed statuses advance the counter, giving at most two requests.
                    retryNumber++;
                }
                // Reached after a failed status or a message reply, before the loop condition is
                // checked again.
                response.close();
            }

            // Reached after two failed statuses or a reply carrying a message.
            return new ArrayList<>();
        }
    }

    /**
     * Builds the POST for the lookup: the URL from the backend call settings, a bearer
     * Authorization header, a JSON content type and a body of the form {"registrationNumber": n}.
     */
    public HttpPost getHttpPostRegistrationNumber(Long registrationNumber) throws UnsupportedEncodingException, NoAuthenticationTokenError {
        final String url = mobilidadeBackendCalls.getQueriesGetEmployeeByRegistrationNumberQuery();
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();
        // A null token stops here, before the request is created.
        if (Objects.isNull(authToken)) throw new NoAuthenticationTokenError();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Authorization", "bearer " + authToken);
        httpPost.addHeader("Content-Type", "application/json");

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("registrationNumber", registrationNumber);
        httpPost.setEntity(new StringEntity(bodyJson.toString()));

        return httpPost;
    }
}
