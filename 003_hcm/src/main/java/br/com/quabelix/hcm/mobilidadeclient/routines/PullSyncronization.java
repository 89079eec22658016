/*
 * Pulls the employee and biometric data the platform holds for this client's cnpj and merges it
 * into the local database inside one transaction. doPullSyncronize reads the first configuration,
 * fetches data through callGetClientDataQuery, executeHttpClient and getHttpPostClientDataQuery,
 * acts on local employees the platform no longer lists, then inserts or updates each listed
 * employee and its patterns. Each pattern it saves is also pushed to the biometric reader through
 * addToTemplates. A local row is overwritten only when the platform's timestamp is strictly later.
 */
package br.com.quabelix.hcm.mobilidadeclient.routines;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.common.InternalLocalDate;
import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.converter.BiometricPatternConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClientDataQueryDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.PlatformEmployeeDataDto;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.BiometricReader;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class PullSyncronization {
    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;
    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);
    private static final String CABECALHO_ERROS = "Sincronização Plataforma-Client: {}";

    /**
     * Caps executeHttpClient at two requests; only responses with status 399 or higher count as
     * failed attempts.
     */
    private static final int MAXIMUM_NUMBER_OF_ATTEMPTS = 2;

    @Autowired
    ConfigurationRepository configurationRepository;
    @Autowired
    EmployeeRepository employeeRepository;
    @Autowired
    BiometricPatternRepository biometricPatternRepository;
    @Autowired
    HcmPontoMobileProvider hcmPontoMobileProvider;
    @Autowired
    BiometricPatternConverter biometricPatternConverter;
    @Autowired
    InternalLocalDate internalLocalDate;
    @Autowired
    BiometricReader biometricReader;




    @Transactional
    public void doPullSyncronize() {
        try{
            // Only the first configuration row is used; with none, nothing is fetched and an error
            // is logged.
            Optional<ConfigurationEntity> configurationEntity = configurationRepository.findFirstBy();
            if(configurationEntity.isPresent()){
                LOGGER.info(CABECALHO_ERROS, "Buscando dados do client na nuvem");
                ClientDataQueryDto clientDataQueryList = callGetClientDataQuery(configurationEntity
                        .get().getCnpj());
                // An empty employee list ends the pull here without touching local data, so a
                // response listing no employee never reaches the updates below.
                if(!clientDataQueryList.getEmployees().isEmpty()){
                    // Keys are platform ids; Collectors.toMap throws IllegalStateException if two
                    // employees share an id, and the catch below turns that into a rollback.
                    Map<String, PlatformEmployeeDataDto> clientDataMap = clientDataQueryList
                            .getEmployees().stream().collect(Collectors
                                    .toMap(PlatformEmployeeDataDto::getId,
                                            (platformEmployeeDataDto -> platformEmployeeDataDto)));

                    LOGGER.info(CABECALHO_ERROS, "Atualizando colaboradores desativados");
                    // This update and the pattern deletion run before findByEnabled, so the
                    // employees read next already reflect the platform's current list.
                    employeeRepository
                            .updateEnabledWhereIdNotIn(new ArrayList<String>(clientDataMap.keySet()));
                    biometricPatternRepository.deleteBiometricPatternFromDisabledEmployees();
                    LOGGER.info(CABECALHO_ERROS, "Buscando colaboradores na base do client");
                    List<EmployeeEntity> clientEmployees = employeeRepository.findByEnabled(true);
                    // Local employees are keyed by externalId, which insertNewEmployee fills with
                    // the platform id, so both maps share keys; a duplicate externalId among
                    // enabled employees makes toMap throw and rolls the pull back.
                    Map<String, EmployeeEntity> clientEmployeesMap = clientEmployees.stream()
                            .collect(Collectors
                                    .toMap(EmployeeEntity::getExternalId,
                                            (employee -> employee)));
                    LOGGER.info(CABECALHO_ERROS, "Verificando dados dos colaboradores");
                    // Example: platform ids A and B, local enabled externalIds A and C; A goes to
                    // updateEmployee, B to insertNewEmployee, and C was already handled by the
                    // update above.
                    clientDataMap.forEach((key, value) -> {
                        EmployeeEntity employee = clientEmployeesMap.get(key);
                        if(employee != null){
                            updateEmployee(employee, value);
                        }
                        else{
                            LOGGER.info(CABECALHO_ERROS, "Inserindo novo coolaborador " + value.getName());
                            insertNewEmployee(value);
                        }
                    });
                    // Runs only after a non-empty pull, once all employees are merged.
                    internalLocalDate.initialize();
                }
                else{
                    LOGGER.info(CABECALHO_ERROS, "Nenhum dado recuperado da plataforma");
                }
            }
            else{
                LOGGER.error(CABECALHO_ERROS, "Não foi encontrada nenhuma configuração no client");
            }
        } catch (Exception e) {
            // A pull that fails midway leaves no partial change behind.
            LOGGER.error(CABECALHO_ERROS, e.toString());
            // Marking rollback-only instead of rethrowing keeps the exception from reaching
            // RoutineStarter while the transaction is still rolled back when the method ends.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
    }

    /**
     * Flushes the new employee first so it has a database id before its patterns reference it,
     * then saves each pattern marked as synchronized and adds each to the reader; returns the
     * instance saveAndFlush gave back.
     */
    public EmployeeEntity insertNewEmployee(PlatformEmployeeDataDto value) {
        EmployeeEntity newEmployee = new EmployeeEntity();
        newEmployee.setName(value.getName());
        newEmployee.setPis(value.getPis());
        newEmployee.setExternalId(value.getId());
        newEmployee.setUpdateAt(value.getUpdateAt());
        newEmployee.setCpfNumber(value.getCpfNumber());
        newEmployee.setArpId(value.getArpId());
        newEmployee = employeeRepository.saveAndFlush(newEmployee);
        for (BiometricPatternSyncDTO pattern : value.getBiometricPatterns()) {
            BiometricPatternEntity bioPatternEntity = biometricPatternConverter.toEntity(pattern, newEmployee);
            bioPatternEntity.setSyncronized(true);
            addToTemplates(biometricPatternRepository.saveAndFlush(bioPatternEntity));
        }
        return newEmployee;
    }

    /**
     * The employee's own fields change only when the platform copy is newer, but its patterns are
     * reconciled on every call.
     */
    private void updateEmployee(EmployeeEntity employee, PlatformEmployeeDataDto dto){
        // Example: local updateAt 10:00 and platform 10:05 give a positive compareTo and the
        // fields are copied; with both at 10:00 the result is 0 and nothing is written.
        if(dto.getUpdateAt().compareTo(employee.getUpdateAt()) > 0){
            LOGGER.info(CABECALHO_ERROS, "Atualizando coolaborador " + dto.getName());
            employee.setName(dto.getName());
            employee.setPis(dto.getPis());
            employee.setCpfNumber(dto.getCpfNumber());
            employee.setUpdateAt(dto.getUpdateAt());
            employee.setArpId(dto.getArpId());
            employeeRepository.saveAndFlush(employee);
        }
        List<BiometricPatternSyncDTO> biometricPatternSyncDTOList = dto.getBiometricPatterns();
        // Patterns are keyed by platformId; a duplicate id in the DTO list makes toMap throw and
        // fails the whole pull.
        Map<String, BiometricPatternSyncDTO> biometricPatternSyncDTOMap = biometricPatternSyncDTOList.stream()
                .collect(Collectors
                        .toMap(BiometricPatternSyncDTO::getPlatformId,
                                (biometric -> biometric)));
        List<String> biometricIdList = new ArrayList<>(biometricPatternSyncDTOMap.keySet());
        // Runs before the enabled lookup below, so this employee's patterns the platform no longer
        // sends are handled first.
        biometricPatternRepository
                .updateEnabledWherePlatformIdNotInAndEmployeeIdIs(biometricIdList, employee.getId());

        // The lookup filters by platformId only, not by employee, so an enabled pattern stored
        // under another employee with a matching id is found here and reassigned by
        // updateBiometricPattern.
        List<BiometricPatternEntity> clientPatternsList
                = biometricPatternRepository
                .findByEnabledAndPlatformIdIn(true,new ArrayList<>(biometricPatternSyncDTOMap.keySet()));
        Map<String, BiometricPatternEntity> clientPatternsMap = clientPatternsList.stream()
                .collect(Collectors.toMap(BiometricPatternEntity::getPlatformId, (biometric -> biometric)));
        // Each platform pattern is updated when strictly newer than the local copy, skipped when
        // not, or inserted when no enabled local row has its platformId.
        biometricPatternSyncDTOMap.forEach((key, value) -> {
            BiometricPatternEntity biometricPatternEntity = clientPatternsMap.get(key);
            if(biometricPatternEntity != null){
                if(value.getUpdatedAt().compareTo(biometricPatternEntity.getUpdateAt()) > 0){
                    LOGGER.info(CABECALHO_ERROS, "Atualizando padrão de biometria " + value.getPlatformId());
                    updateBiometricPattern(biometricPatternEntity, employee, value);

                }
            }
            else{
                LOGGER.info(CABECALHO_ERROS, "Inserindo novo padrão de biometria " + value.getPlatformId());
                insertNewBiometricPattern(employee, value);
            }
        });
    }

    /**
     * Same steps as the pattern loop in insertNewEmployee: convert, mark synchronized, save with
     * flush, and push the saved entity to the reader.
     */
    private void insertNewBiometricPattern(EmployeeEntity employee, BiometricPatternSyncDTO pattern) {
        BiometricPatternEntity bioPatternEntity = biometricPatternConverter.toEntity(pattern, employee);
        bioPatternEntity.setSyncronized(true);
        addToTemplates(biometricPatternRepository.saveAndFlush(bioPatternEntity));
    }

    /**
     * Overwrites every synced field from the platform copy, including createdAt and the owning
     * employee, then saves and adds the result to the reader.
     */
    private void updateBiometricPattern(BiometricPatternEntity biometricPatternEntity, EmployeeEntity employee, BiometricPatternSyncDTO value) {
        biometricPatternEntity.setEmployeeId(employee);
        biometricPatternEntity.setPattern(value.getPattern());
        biometricPatternEntity.setPatternNumber(value.getPatternNumber());
        biometricPatternEntity.setVendor(value.getVendor());
        biometricPatternEntity.setSyncronized(true);
        biometricPatternEntity.setUpdateAt(value.getUpdatedAt());
        biometricPatternEntity.setCreatedAt(value.getCreatedAt());
        biometricPatternEntity.setPlatformId(value.getPlatformId());
        addToTemplates(biometricPatternRepository.saveAndFlush(biometricPatternEntity));

    }

    /**
     * Any failure, including a missing token or an I/O error, is logged with its message and
     * rethrown as a plain Exception, which doPullSyncronize catches and rolls back on.
     */
    private ClientDataQueryDto callGetClientDataQuery(String cnpj) throws Exception {
        try {
            return executeHttpClient(cnpj);
        } catch (Exception e) {
            LOGGER.error(CABECALHO_ERROS, "Get Client Data error: " + e.getMessage());
            throw new Exception();
        }
    }

    /**
     * Sends the prepared POST up to two times and parses the body into a ClientDataQueryDto. A
     * status below 399 ends the loop after this attempt whatever the body says; 399 or above
     * counts as a failed attempt and repeats the same request.
     */
    public ClientDataQueryDto executeHttpClient(String cnpj) throws IOException, NoAuthenticationTokenError {
        HttpPost httpPost = getHttpPostClientDataQuery(cnpj);
        BasicCookieStore cookieStore = new BasicCookieStore();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
            int retryNumber = 0;
            while (retryNumber < MAXIMUM_NUMBER_OF_ATTEMPTS) {
                CloseableHttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine sl = response.getStatusLine();
                LOGGER.info(CABECALHO_ERROS, "Status Code: " + sl.getStatusCode());

                // Example: a first reply of 503 and a second of 200 with employee data give the
                // parsed DTO; two 503 replies, or a 200 whose JSON has a message key, fall through
                // to the empty DTO below.
                if (sl.getStatusCode() < 399 ) {
                    // Setting the counter to the maximum stops the loop once this response is
                    // handled, whether or not it gets parsed.
                    retryNumber = MAXIMUM_NUMBER_OF_ATTEMPTS;
                    String resposta = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A body with a message key is logged instead of parsed.
                    if (!jsonObject.has("message")) {
                        ObjectMapper mapper = new ObjectMapper().findAndRegisterModules()
                                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
                        return mapper.readValue(resposta, ClientDataQueryDto.class);
                    }
                    else {
                        LOGGER.error(CABECALHO_ERROS, "Mensagem do serviço: " + jsonObject.get("message"));
                    }
                } else {
                    retryNumber++;
                }
                response.close();
            }
            // Reached after two failed statuses or a message reply; callers get an empty DTO
            // rather than an exception.
            return new ClientDataQueryDto();
        }
    }

    /**
     * Builds the POST for the client data query: URL from mobilidadeBackendCalls, bearer token
     * header, JSON content type and a body holding only the cnpj. Throws
     * NoAuthenticationTokenError before building anything when no token is available.
     */
    public HttpPost getHttpPostClientDataQuery(String cnpj) throws UnsupportedEncodingException, NoAuthenticationTokenError {
        String url = mobilidadeBackendCalls.getQueriesGetClientDataQuery();
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();
        if(Objects.isNull(authToken))
        {
            throw new NoAuthenticationTokenError();
        }
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(HttpHeaders.AUTHORIZATION, "bearer " + authToken);
        httpPost.addHeader(HttpHeaders.CONTENT_TYPE, "application/json");

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("cnpj", cnpj);
        httpPost.setEntity(new StringEntity(bodyJson.toString()));

        return httpPost;
    }


    /**
     * Builds the same TemplateDTO shape as ClockingEventRoutine, with the pattern as fir and the
     * saved entity's id as info, which is why callers pass the entity returned by saveAndFlush.
     */
    private void addToTemplates(BiometricPatternEntity biometricPatternEntity) {
        TemplateDTO templateDTO = new TemplateDTO();
        templateDTO.setFir(biometricPatternEntity.getPattern());
        templateDTO.setInfo(biometricPatternEntity.getId());
        biometricReader.addToTemplates(templateDTO);
    }
}
