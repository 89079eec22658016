/*
 * Records a clocking event for an employee given by a code, and turns provider instants into zoned
 * date-times. doAppointmentByEmployeeCode posts the code to a backend query. It then either
 * refreshes the local employee's biometric patterns or hands the remote employee to the pull
 * synchronization, and finally asks the clocking event service to record the event, mapping its
 * failures to 404 responses. The remote lookup is split into building the authorized POST, a
 * per-call HTTP client and a retry loop that parses the reply. Both time getters share
 * adjustTimeZone, which reads the first stored company's zone.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.appointment;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.common.MobilidadeBackendCalls;
import br.com.quabelix.hcm.mobilidadeclient.converter.BiometricPatternConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.AppointmentEmployeeCodeDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetEmployeeByExternalIdQueryDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetHLBQueryOutputDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.PlatformEmployeeDataDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.NoAuthenticationTokenError;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.CompanyEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.BiometricReader;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.company.CompanyRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.routines.PullSyncronization;
import br.com.quabelix.hcm.mobilidadeclient.service.clockingevent.ClockingEventService;
import br.com.quabelix.hcm.mobilidadeclient.util.HcmPontoMobileProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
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
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AppointmentServiceImpl implements AppointmentService {

    @Autowired
    private HcmPontoMobileProvider hcmPontoMobileProvider;

    @Autowired
    private CompanyRepository companies;

    @Autowired
    private EmployeeRepository employees;

    @Autowired
    private PullSyncronization pullSync;

    @Autowired
    ClockingEventService clockingEventService;

    @Autowired
    MobilidadeBackendCalls mobilidadeBackendCalls;

    @Autowired
    BiometricPatternRepository biometricPatternRepository;

    @Autowired
    BiometricPatternConverter biometricPatternConverter;

    @Autowired
    BiometricReader biometricReader;

    private static final Logger LOGGER = LoggerFactory.getLogger(PullSyncronization.class);
    /**
     * Counts only replies with a failing status; a reply that succeeds or carries a message ends
     * the loop at once.
     */
    private static final int MAXIMUM_NUMBER_OF_ATTEMPTS = 2;
    private static final String CABECALHO_ERROS = "Resgate do Colaborador. {}";

    /**
     * Zone used only when the caller passes none and the first company has none either.
     */
    private static final String DEFAULT_TIMEZONE = "America/Sao_Paulo";

    @Override
    public ZonedDateTime getDateAndTime() {
        final Instant date = hcmPontoMobileProvider.getDateAndTimeQuery();
        // No zone comes from the provider here, so the default applies unless the first company
        // sets its own zone.
        return adjustTimeZone(date, null);
    }

    @Override
    public ZonedDateTime getHLB() {
        final GetHLBQueryOutputDto hlb = hcmPontoMobileProvider.getHLBQuery();
        // The provider may return no data; null is passed straight back instead of a zone
        // conversion.
        if (hlb == null) {
            return null;
        }
        return adjustTimeZone(hlb.getInstanceHLBInstant(), hlb.getDefaultTimezone());
    }

    /**
     * Precedence: the first company's zone beats the given zone, which beats the default. Example:
     * given "UTC" and a company zone of "America/Manaus", the instant is shown in Manaus time.
     * Returns null for a null instant or when no company is stored, so callers must handle null
     * either way.
     */
    private ZonedDateTime adjustTimeZone(final Instant date, String timezone) {

        if (date == null) {
            return null;
        }

        if (timezone == null) {
            timezone = DEFAULT_TIMEZONE;
        }

        // Loads every company just to read the first one's zone; the order of findAll decides
        // which company wins if several exist.
        List<CompanyEntity> company = companies.findAll();

        if (!company.isEmpty()) {
            ZoneId zoneId = ZoneId.of(timezone);
            if (!Objects.isNull(company.get(0).getTimeZone())) {
                zoneId = ZoneId.of(company.get(0).getTimeZone());
            }
            return ZonedDateTime.ofInstant(date, zoneId);
        }
        return null;
    }

    @Override
    public ResponseEntity<Response> doAppointmentByEmployeeCode(AppointmentEmployeeCodeDto appointmentEmployeeCodeDto) {

        // Null here covers an unknown code, a missing token and any HTTP or parsing failure, all
        // reported below as not found.
        GetEmployeeByExternalIdQueryDTO employeeByExternalId = getEmployeeByExternalId(appointmentEmployeeCodeDto.getEmployeeCode());

        if (Objects.isNull(employeeByExternalId)) {
            return new ResponseEntity<>(Response.notFound().setError("Colaborador não encontrado para o código " + appointmentEmployeeCodeDto.getEmployeeCode()), HttpStatus.NOT_FOUND);
        }

        // Only an enabled local row counts; a disabled or missing one sends the remote employee to
        // the pull synchronization instead of the pattern refresh.
        Optional<EmployeeEntity> employee = employees.findByExternalIdAndEnabled(employeeByExternalId.getEmployee().getId(), true);

        if (employee.isPresent()) {
            saveBiometricPattern(employeeByExternalId.getEmployee(), employee.get());
        } else {
            pullSync.insertNewEmployee(employeeByExternalId.getEmployee());
        }

        // Each listed failure is answered with a 404 and a message for the client rather than an
        // exception.
        try {
            ClockingEventDto clockingEventDto = clockingEventService.doClockingEventByEmployeeCode(employeeByExternalId);
            return new ResponseEntity<>(Response.ok().setPayload(clockingEventDto), HttpStatus.OK);
        } catch (TemplateInfoNotFound e) {
            return new ResponseEntity<>(Response.notFound().setError("Biometria não confere com a do colaborador informado."), HttpStatus.NOT_FOUND);
        } catch (BiometricInterfaceNotFoundException | DeviceNotFoundException e) {
            return new ResponseEntity<>(Response.notFound().setError("Ocorreu um erro ao capturar a digital: Leitora biométrica não encontrada ou em uso."), HttpStatus.NOT_FOUND);
        }
    }


    /**
     * Upserts each remote pattern keyed by employee and pattern number, then registers it with the
     * reader. Example: if pattern 2 is already stored with id 15, the new entity takes id 15 so
     * saving replaces that row and re-enables it; otherwise a new row is inserted.
     */
    public void saveBiometricPattern(PlatformEmployeeDataDto clientDataQueryDto, EmployeeEntity employee) {

        for (BiometricPatternSyncDTO pattern : clientDataQueryDto.getBiometricPatterns()) {
            Optional<BiometricPatternEntity> byEmployeeIdAndPatternNumber = biometricPatternRepository.findByEmployeeIdAndPatternNumber(employee, pattern.getPatternNumber());
            BiometricPatternEntity bioPatternEntity = biometricPatternConverter.toEntity(pattern, employee);

            if (byEmployeeIdAndPatternNumber.isPresent()) {
                bioPatternEntity.setId(byEmployeeIdAndPatternNumber.get().getId());
                bioPatternEntity.setEnabled(true);
            }
            // Marked synchronized because the data has just come from the backend.
            bioPatternEntity.setSyncronized(true);

            // The saved entity is passed on, so a newly inserted row gives its generated id to the
            // template info.
            addToTemplates(biometricPatternRepository.saveAndFlush(bioPatternEntity));
        }
    }

    private void addToTemplates(BiometricPatternEntity biometricPatternEntity) {
        TemplateDTO templateDTO = new TemplateDTO();
        templateDTO.setFir(biometricPatternEntity.getPattern());
        // The template carries the stored pattern's id as its info and the stored pattern as its
        // FIR.
        templateDTO.setInfo(biometricPatternEntity.getId());
        biometricReader.addToTemplates(templateDTO);
    }

    public GetEmployeeByExternalIdQueryDTO getEmployeeByExternalId(String externalId) {

        // A fresh cookie store and client are built for each lookup and closed when the try block
        // ends, so no session is shared between calls.
        BasicCookieStore cookieStore = new BasicCookieStore();

        GetEmployeeByExternalIdQueryDTO getEmployeeByExternalIdQueryDTO = null;

        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {

            HttpPost httpPost = getHttpPostEmployeeByExternalId(externalId);
            getEmployeeByExternalIdQueryDTO = toEmployeeByExternalId(httpClient, httpPost);

        } catch (final Exception e) {
            // Every exception, including a missing token while building the request, is logged at
            // info level and turns into a null result.
            LOGGER.info(e.getMessage());
        }

        return getEmployeeByExternalIdQueryDTO;
    }

    /**
     * Sends the same request until it gets a usable reply. A status of 399 or more uses up one
     * attempt; after two such replies null is returned. A lower status ends the loop: a JSON body
     * with a "message" key is logged as an error and yields null, and any other body is mapped to
     * the DTO.
     */
    public GetEmployeeByExternalIdQueryDTO toEmployeeByExternalId(CloseableHttpClient httpClient, HttpPost httpPost) throws IOException {
        int retryNumber = 0;
        while (retryNumber < MAXIMUM_NUMBER_OF_ATTEMPTS) {
            // Execute the method.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                StatusLine sl = response.getStatusLine();

                LOGGER.info(CABECALHO_ERROS, "Tentativa:" + (retryNumber + 1));
                LOGGER.info(CABECALHO_ERROS, "Status: " + sl.getStatusCode());

                if (sl.getStatusCode() >= 399) {
                    retryNumber++;
                } else {
                    // Set before parsing so that a message reply, or a parse error caught below,
                    // still stops the loop.
                    retryNumber = MAXIMUM_NUMBER_OF_ATTEMPTS;

                    String resposta = IOUtils.toString(entity.getContent(), Charsets.UTF_8);

                    JSONObject jsonObject = new JSONObject(resposta);

                    // A "message" field marks a backend error reply even when the status is below
                    // 399.
                    if (!jsonObject.has("message")) {
                        // Registers the Jackson modules found on the classpath before mapping the
                        // reply.
                        ObjectMapper mapper = new ObjectMapper()
                                .findAndRegisterModules()
                                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

                        return mapper.readValue(resposta, GetEmployeeByExternalIdQueryDTO.class);

                    } else {
                        LOGGER.error(CABECALHO_ERROS, jsonObject.get("message"));
                    }
                }

            } catch (final Exception e) {
                // Exceptions from the call or from parsing are logged and do not increase the
                // attempt count.
                LOGGER.error(CABECALHO_ERROS, e.getMessage());
            }

        }
        return null;
    }

    /**
     * Fails with NoAuthenticationTokenError before any URL is read when the provider has no token.
     * The body is a JSON object holding only the external id, e.g. {"externalId":"123"}, sent with
     * a bearer Authorization header.
     */
    public HttpPost getHttpPostEmployeeByExternalId(String externalId) throws UnsupportedEncodingException, NoAuthenticationTokenError {
        String authToken = hcmPontoMobileProvider.getAuthorizationToken();

        if (Objects.isNull(authToken)) {
            throw new NoAuthenticationTokenError();
        }

        String url = mobilidadeBackendCalls.getQueriesGetEmployeeByExternalIdQuery();
        HttpPost httpPost = new HttpPost(url);

        httpPost.addHeader("Authorization", "bearer " + authToken);
        httpPost.addHeader("Content-Type", "application/json");

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("externalId", externalId);

        httpPost.setEntity(new StringEntity(bodyJson.toString()));
        return httpPost;
    }
}
