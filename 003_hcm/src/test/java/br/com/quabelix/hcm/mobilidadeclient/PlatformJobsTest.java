/*
 * Runs the client's platform jobs end to end against a PlatformStub started inside the same JVM,
 * both through direct service calls and through the HTTP endpoints the screens use. The stub's
 * JSON tree, the in-memory database and finger.txt are shared by every test. A test that edits the
 * tree, withdraws permissions or leaves unsynced events therefore restores or removes them in a
 * finally block. Each test begins right after a fresh pull, and placeFinger sets the template the
 * simulated reader is expected to report.
 */
package br.com.quabelix.hcm.mobilidadeclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.quabelix.hcm.mobilidadeclient.common.SignatureControlCenter;
import br.com.quabelix.hcm.mobilidadeclient.converter.BiometricPatternConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.BiometricPatternSyncDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.DoBiometricCaptureDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.SaveBiometricPatternDto;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.company.CompanyRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.routines.RoutineStarter;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;
import br.com.quabelix.hcm.mobilidadeclient.service.biometricpattern.BiometricPatternService;
import br.com.quabelix.hcm.mobilidadeclient.service.clockingevent.ClockingEventService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.CronTask;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.platform.PlatformStub;

/**
 * Os trabalhos do client com a plataforma, contra o stand-in iniciado nesta JVM e a leitora simulada:
 * pelos serviços e, nas telas, por HTTP.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:client-platform")
@AutoConfigureMockMvc
class PlatformJobsTest {

  /**
   * External ids of the two employees that the tests expect every pull to bring in enabled.
   */
  static final String ANA = "e0000000-0000-4000-8000-000000000001";
  static final String BRUNO = "e0000000-0000-4000-8000-000000000002";
  /**
   * Path prefix of the platform REST base; userToken sends its login under it too.
   */
  static final String BRIDGE = "/t/quabelix.com.br/bridge/1.0/rest/";

  static PlatformStub platform;
  static Path uploads;
  /**
   * Resolved once against the working directory; placeFinger writes it and stopPlatform deletes
   * it.
   */
  static Path finger = Paths.get("finger.txt").toAbsolutePath();

  /**
   * Runs before the context is built, so config.properties, the upload folder and the stub all
   * exist before any bean reads the platform URLs. Port 0 lets the system pick a free port. Both
   * URLs are suppliers built from the started stub's base URL.
   */
  @DynamicPropertySource
  static void platformUrls(DynamicPropertyRegistry registry) throws Exception {
    // The same settings as ClientContextTest plus the biometric security level, overwriting the
    // file.
    Files.writeString(Paths.get("config.properties"), "profile=prod\nupdater.enable=false\n"
        + "biometrics.security.level=5\nclocking.event.signature.key.v1=chave-de-teste\n");
    uploads = Files.createTempDirectory("platform-uploads");
    platform = PlatformStub.start(0, uploads, null);
    registry.add("mobilidade.platform.url", () -> platform.baseUrl() + BRIDGE);
    registry.add("mobilidade.platform.anonymous-url", () -> platform.baseUrl() + "/t/quabelix.com.br/bridge/1.0/anonymous/rest/");
  }

  @AfterAll
  static void stopPlatform() throws Exception {
    // Stops whichever stub is current, including one restarted by a test, then removes the finger
    // file.
    platform.stop();
    Files.deleteIfExists(finger);
  }

  @Autowired
  ConfigurationRepository configurationRepository;
  @Autowired
  RoutineStarter routineStarter;
  @Autowired
  EmployeeRepository employeeRepository;
  @Autowired
  BiometricPatternRepository biometricPatternRepository;
  @Autowired
  CompanyRepository companyRepository;
  @Autowired
  ClockingEventRepository clockingEventRepository;
  @Autowired
  ClockingEventService clockingEventService;
  @Autowired
  BiometricPatternService biometricPatternService;
  @Autowired
  SignatureControlCenter signatureControlCenter;
  @Autowired
  Synchronization synchronization;
  @Autowired
  BiometricPatternConverter biometricPatternConverter;

  /** A configuração guardada e a partida do client, que roda as rotinas. */
  @BeforeEach
  void configuredAndStarted() {
    // The database outlives each test, so the configuration is inserted only on the first run and
    // reused afterwards.
    if (configurationRepository.findFirstBy().isEmpty()) {
      ConfigurationEntity configuration = new ConfigurationEntity();
      configuration.setCnpj("12345678000199");
      configuration.setTenant("empresa");
      configuration.setDomain("empresa.com.br");
      configuration.setAppKey("chave-de-acesso");
      configuration.setAppSecret("segredo-da-chave");
      configurationRepository.save(configuration);
    }
    // Running the routines before every test means each test starts right after a pull from the
    // stub's current data.
    routineStarter.start();
  }

  static void placeFinger(String template) throws Exception {
    // Whatever template text is written here is what the punch and capture calls in these tests
    // expect the simulated reader to return.
    Files.writeString(finger, template);
  }

  EmployeeEntity employee(String externalId) {
    // Fails the test when the last pull left no enabled employee with that external id.
    return employeeRepository.findByExternalIdAndEnabled(externalId, true).orElseThrow();
  }

  ArrayNode platformArray(String field) {
    // Casts the named field of the stub's data to an array, which the tests edit in place and
    // later restore.
    return (ArrayNode) platform.data().get(field);
  }

  JsonNode platformEvent(String id) {
    // path yields a missing node, not null, for an absent event, so callers check isMissingNode.
    return platform.data().path("clockingEvents").path(id);
  }

  @Test
  void startUpPullBringsTheCompanyEmployeesAndPatterns() {
    // Relies only on the pull run by @BeforeEach: it expects the company's time zone, ANA's two
    // enabled patterns, and no row for a third external id that belongs to another branch.
    assertThat(companyRepository.findFirstBy().orElseThrow().getTimeZone()).isEqualTo("America/Sao_Paulo");
    assertThat(biometricPatternRepository.findByEmployeeIdAndEnabled(employee(ANA), true))
        .extracting(BiometricPatternEntity::getPattern).containsExactlyInAnyOrder("DIGITAL-ANA-1", "DIGITAL-ANA-2");
    assertThat(employeeRepository.findByExternalIdAndEnabled("e0000000-0000-4000-8000-000000000003", true))
        .as("colaborador de outra filial").isEmpty();
  }

  @Test
  @ExtendWith(OutputCaptureExtension.class)
  void pullDisablesRemovedEmployeesAndUpdatesChangedPatterns(CapturedOutput log) throws Exception {
    // Removes BRUNO's employee from the platform list and gives ANA's first pattern new text with
    // a newer updatedAt before pulling again. BRUNO's enabled row and his pattern must be gone,
    // and the new text must be stored.
    ArrayNode employees = platformArray("employees");
    JsonNode bruno = employees.get(1);
    ObjectNode anaFirst = (ObjectNode) platformArray("biometricPatterns").get(0);
    try {
      employees.remove(1);
      anaFirst.put("pattern", "DIGITAL-ANA-1-NOVA").put("updatedAt", "2026-06-01T12:00:00Z");

      routineStarter.start();

      assertThat(employeeRepository.findByExternalIdAndEnabled(BRUNO, true)).isEmpty();
      assertThat(biometricPatternRepository.findByPatternAndEnabled("DIGITAL-BRUNO-1", true)).isEmpty();
      assertThat(biometricPatternRepository.findByPatternAndEnabled("DIGITAL-ANA-1-NOVA", true)).isPresent();
      // The log must mention the pattern update but must not contain the template text.
      assertThat(log.getOut()).contains("Atualizando padrão de biometria").doesNotContain("DIGITAL-ANA-1-NOVA");
      placeFinger("DIGITAL-ANA-1-NOVA");
      // The replaced pattern must be the one the reader matches; doClockingEvent(null) identifies
      // the employee from the placed finger.
      assertThat(clockingEventService.doClockingEvent(null).getEmployeeName()).isEqualTo("Ana Souza");
    } finally {
      // Restores the entry and the pattern with an updatedAt later than the change's, so the
      // closing pull treats the original text as newer and writes it back.
      employees.insert(1, bruno);
      anaFirst.put("pattern", "DIGITAL-ANA-1").put("updatedAt", "2026-06-02T12:00:00Z");
      routineStarter.start();
    }
  }

  @Test
  void enrolledPatternKeepsItsPlatformIdAcrossAPull() throws Exception {
    // Enrolls pattern 4 for ANA and then pulls. It expects no duplicate pattern numbers, so the
    // pull added no second copy, and expects a stub pattern carrying the same platformId as the
    // local row.
    EmployeeEntity ana = employee(ANA);
    biometricPatternService.saveBiometricPattern(new SaveBiometricPatternDto(ana.getId().toString(),
        List.of(capture(4, "DIGITAL-ANA-4"))));

    routineStarter.start();

    List<BiometricPatternEntity> patterns = biometricPatternRepository.findByEmployeeIdAndEnabled(ana, true);
    assertThat(patterns).extracting(BiometricPatternEntity::getPatternNumber).doesNotHaveDuplicates();
    BiometricPatternEntity enrolled = biometricPatternRepository.findByPatternAndEnabled("DIGITAL-ANA-4", true).orElseThrow();
    assertThat(platformArray("biometricPatterns")).anyMatch(p -> p.path("platformId").asText().equals(enrolled.getPlatformId()));
  }

  @Test
  void refusedPatternPushDoesNotStopTheClockingEventsSync() {
    // A pending pattern is built with the converter and marked unsynced, next to an unsynced
    // clocking event. doSyncronize then runs while the tenant has no permissions, so the pattern
    // push is refused, yet the event must still end up synced.
    EmployeeEntity ana = employee(ANA);
    BiometricPatternEntity pending = biometricPatternConverter.toEntity(
        new BiometricPatternSyncDTO(null, null, ANA, "DIGITAL-ANA-5", 5, "Nitgen", null, null), ana);
    pending.setSyncronized(false);
    biometricPatternRepository.save(pending);
    ClockingEventEntity event = unsyncedEvent(ana);
    ArrayNode permissions = (ArrayNode) platformArray("tenants").get(0).get("permissions");
    // Emptying the tenant's permissions is how these tests make the stub refuse pattern pushes.
    permissions.removeAll();
    try {
      synchronization.doSyncronize();
    } finally {
      // Gives back the permission and deletes the pending pattern so later pulls and syncs do not
      // meet it.
      permissions.add("saveBiometricPattern");
      biometricPatternRepository.delete(pending);
    }

    assertThat(clockingEventRepository.findById(event.getId()).orElseThrow().getSyncronized()).isTrue();
  }

  /**
   * Builds a capture holding only a pattern number and template text.
   */
  static DoBiometricCaptureDto capture(int number, String pattern) {
    DoBiometricCaptureDto capture = new DoBiometricCaptureDto();
    capture.setPatternNumber(number);
    capture.setPattern(pattern);
    return capture;
  }

  @Test
  void patternPushRefusedWith403SavesNothingAnd401IsRetriedWithANewToken() throws Exception {
    // With permissions emptied, the save answers BAD_REQUEST and stores nothing locally. After
    // expireTokens the same save must answer OK, which needs a token that the stub accepts again.
    String ana = employee(ANA).getId().toString();
    ArrayNode permissions = (ArrayNode) platformArray("tenants").get(0).get("permissions");
    permissions.removeAll();
    try {
      var refused = biometricPatternService.saveBiometricPattern(new SaveBiometricPatternDto(ana, List.of(capture(3, "DIGITAL-ANA-3"))));
      assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
      assertThat(biometricPatternRepository.findByPatternAndEnabled("DIGITAL-ANA-3", true)).isEmpty();
    } finally {
      permissions.add("saveBiometricPattern");
    }

    platform.expireTokens();
    var saved = biometricPatternService.saveBiometricPattern(new SaveBiometricPatternDto(ana, List.of(capture(3, "DIGITAL-ANA-3"))));
    assertThat(saved.getStatusCode()).isEqualTo(HttpStatus.OK);
  }

  @Test
  void eventsRecordedWhilePlatformIsDownAreSentWhenItIsBack() throws Exception {
    // Takes the text after the last colon of the base URL; a base URL ending in ":54321" yields
    // 54321.
    int port = Integer.parseInt(platform.baseUrl().substring(platform.baseUrl().lastIndexOf(':') + 1));
    // The data tree is kept so the restarted stub serves the same state on the same port, which
    // the client's configured URLs still point to.
    JsonNode data = platform.data();
    platform.stop();
    ClockingEventDto punch;
    try {
      placeFinger("DIGITAL-ANA-1");
      punch = clockingEventService.doClockingEvent(null);
      assertThat(clockingEventRepository.findById(UUID.fromString(punch.getId())).orElseThrow().getSyncronized()).isFalse();
    } finally {
      // Restarting in finally keeps a platform up for later tests even when the punch assertions
      // fail.
      platform = PlatformStub.start(port, uploads, data);
    }

    var sync = clockingEventService.syncronizeClockingEvent();

    // Once the stub is back, the sync must answer OK, mark the punch synced and leave a copy in
    // the stub's event data.
    assertThat(sync.getStatusCode()).isEqualTo(HttpStatus.OK);
    assertThat(clockingEventRepository.findById(UUID.fromString(punch.getId())).orElseThrow().getSyncronized()).isTrue();
    assertThat(platformEvent(punch.getId()).isMissingNode()).isFalse();
  }

  @Test
  void importErrorLeavesTheWholeBatchUnsynced() {
    // An employee unknown to the platform and ANA each get an unsynced event. After one sync both
    // must stay unsynced, so a single import error keeps the whole batch local.
    EmployeeEntity stranger = new EmployeeEntity();
    stranger.setName("Estranho");
    stranger.setExternalId("desconhecido-na-plataforma");
    stranger = employeeRepository.save(stranger);
    ClockingEventEntity strangerEvent = unsyncedEvent(stranger);
    ClockingEventEntity anaEvent = unsyncedEvent(employee(ANA));
    try {
      clockingEventService.syncronizeClockingEvent();

      assertThat(clockingEventRepository.findById(anaEvent.getId()).orElseThrow().getSyncronized()).isFalse();
      assertThat(clockingEventRepository.findById(strangerEvent.getId()).orElseThrow().getSyncronized()).isFalse();
    } finally {
      // Deleting the unknown employee's event and syncing again sends ANA's event, so no unsynced
      // event is left for tests that expect nothing to sync.
      clockingEventRepository.delete(strangerEvent);
      clockingEventService.syncronizeClockingEvent();
    }
  }

  /**
   * No sync flag is set, and the tests read a new event as unsynced; the date and time come from
   * the current clock.
   */
  ClockingEventEntity unsyncedEvent(EmployeeEntity employee) {
    ClockingEventEntity event = new ClockingEventEntity();
    event.setEmployee(employee);
    event.setCompany(companyRepository.findFirstBy().orElseThrow());
    event.setDateEvent(java.time.LocalDate.now());
    event.setTimeEvent(java.time.LocalTime.now());
    return clockingEventRepository.save(event);
  }

  /**
   * Logs in on the stub and extracts the access token. The login answer's jsonToken field holds
   * JSON text, so it is parsed a second time to read access_token.
   */
  static String userToken(String username, String password) throws Exception {
    HttpResponse<String> login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(platform.baseUrl() + BRIDGE + "platform/authentication/actions/login"))
        .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}"))
        .build(), HttpResponse.BodyHandlers.ofString());
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readTree(mapper.readTree(login.body()).path("jsonToken").asText()).path("access_token").asText();
  }

  @Autowired
  MockMvc mvc;
  @Autowired
  ScheduledAnnotationBeanPostProcessor scheduledTasks;

  /**
   * Posts a JSON body through MockMvc, as the screens do.
   */
  ResultActions postJson(String url, String json) throws Exception {
    return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @Test
  void punchScreenOverHttp() throws Exception {
    // Punches with ANA's finger and expects success and an event stored with the zone's current
    // offset and signature version 1. Its signature must equal one recomputed by
    // SignatureControlCenter, its synced flag must be set at once while the stub is up, and the
    // stub must hold the same signature.
    placeFinger("DIGITAL-ANA-1");
    String punch = mvc.perform(post("/api/clocking-events/fingerprint"))
        .andExpect(jsonPath("$.typeMessage").value("SUCCESS"))
        .andExpect(jsonPath("$.dtoVerify.employeeName").value("Ana Souza"))
        .andReturn().getResponse().getContentAsString();
    String id = new ObjectMapper().readTree(punch).path("dtoVerify").path("id").asText();
    ClockingEventEntity event = clockingEventRepository.findById(UUID.fromString(id)).orElseThrow();
    // The expected offset is computed at run time, so the check holds whichever offset the zone
    // uses that day.
    assertThat(event.getTimeZone()).isEqualTo(ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).getOffset().toString());
    assertThat(event.getSignatureVersion()).isEqualTo(1L);
    assertThat(event.getSignature()).isEqualTo(signatureControlCenter.generateSignature(event));
    assertThat(event.getSyncronized()).isTrue();
    assertThat(platformEvent(id).path("signature").path("signature").asText()).isEqualTo(event.getSignature());
    mvc.perform(get("/api/clocking-events/last")).andExpect(jsonPath("$.employeeName").value("Ana Souza"));
    postJson("/api/appointments/employee-code", "{\"employeeCode\":\"" + ANA + "\"}")
        .andExpect(status().isOk()).andExpect(jsonPath("$.payload.employeeName").value("Ana Souza"));
    mvc.perform(get("/api/appointments/date-time")).andExpect(status().isOk());

    // With BRUNO's finger placed, punching by ANA's code must fail with 404 and the mismatch
    // message; an unknown code also gives 404.
    placeFinger("DIGITAL-BRUNO-1");
    postJson("/api/appointments/employee-code", "{\"employeeCode\":\"" + ANA + "\"}").andExpect(status().isNotFound())
        .andExpect(jsonPath("$.error").value("Biometria não confere com a do colaborador informado."));
    postJson("/api/appointments/employee-code", "{\"employeeCode\":\"nao-existe\"}").andExpect(status().isNotFound());

    // An unknown finger answers ERROR and must not add any event, which the counts taken before
    // and after confirm.
    long before = clockingEventRepository.count();
    placeFinger("DEDO-DESCONHECIDO");
    mvc.perform(post("/api/clocking-events/fingerprint"))
        .andExpect(jsonPath("$.typeMessage").value("ERROR"))
        .andExpect(jsonPath("$.dtoVerify").value("Digital não encontrada para nenhum colaborador."));
    assertThat(clockingEventRepository.count()).isEqualTo(before);
  }

  @Test
  void clockingEventsScreenListsAndSyncsOverHttp() throws Exception {
    // Punches for BRUNO, then lists with a name, synced=true and a one-row page, and expects the
    // date-time text to end with the zone's offset. The sync endpoint then answers 404 because no
    // unsynced event is left.
    placeFinger("DIGITAL-BRUNO-1");
    clockingEventService.doClockingEvent(null);

    postJson("/api/clocking-events/list", "{\"employeeName\":\"bruno\",\"syncronized\":true,"
        + "\"pageInfo\":{\"pageNumber\":0,\"pageSize\":1}}")
        .andExpect(jsonPath("$.records[0].employeeName").value("Bruno Lima"))
        .andExpect(jsonPath("$.records[0].clockingEventDateTime").value(org.hamcrest.Matchers.endsWith(
            ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).getOffset().toString())))
        .andExpect(jsonPath("$.records.length()").value(1));
    mvc.perform(post("/api/clocking-events/sync")).andExpect(status().isNotFound())
        .andExpect(jsonPath("$.error").value("Não foram encontradas marcações para sincronizar."));
  }

  @Test
  void employeesScreenEnrolsOverHttp() throws Exception {
    // Checks the list status and the registration-number lookup with a known and an unknown
    // number. It then captures pattern 6 for ANA: with another employee's finger placed the
    // capture must fail with 500, and with the matching finger it returns the template.
    String ana = employee(ANA).getId().toString();
    postJson("/api/employees/list", "{\"employeeName\":\"souza\"}")
        .andExpect(jsonPath("$.records[0].biometricStatus").value("REGISTERED"));
    mvc.perform(get("/api/employees/registration-number/1001")).andExpect(jsonPath("$[0].name").value("Ana Souza"));
    mvc.perform(get("/api/employees/registration-number/9999")).andExpect(jsonPath("$").isEmpty());

    placeFinger("DIGITAL-BRUNO-1");
    postJson("/api/biometric-patterns/capture", "{\"employeeId\":\"" + ana + "\",\"patternNumber\":6}")
        .andExpect(status().isInternalServerError());
    placeFinger("DIGITAL-ANA-6");
    postJson("/api/biometric-patterns/capture", "{\"employeeId\":\"" + ana + "\",\"patternNumber\":6}")
        .andExpect(jsonPath("$.payload").value("DIGITAL-ANA-6"));
    // Saving pushes the pattern to the stub under ANA's external id, and the list returns it under
    // number 6.
    postJson("/api/biometric-patterns/save", "{\"employeeId\":\"" + ana + "\",\"biometrics\":"
        + "[{\"patternNumber\":6,\"pattern\":\"DIGITAL-ANA-6\"}]}").andExpect(status().isOk());
    assertThat(platformArray("biometricPatterns")).anyMatch(p -> p.path("pattern").asText().equals("DIGITAL-ANA-6")
        && p.path("employeeId").asText().equals(ANA));
    postJson("/api/biometric-patterns/list", "{\"employeeId\":\"" + ana + "\"}")
        .andExpect(jsonPath("$.payload[?(@.patternNumber == 6)].pattern").value("DIGITAL-ANA-6"));
    // The finger file still holds the saved template, so after the discard the punch must still
    // identify ANA.
    mvc.perform(post("/api/biometric-patterns/discard/" + ana)).andExpect(status().isOk());
    mvc.perform(post("/api/clocking-events/fingerprint")).andExpect(jsonPath("$.dtoVerify.employeeName").value("Ana Souza"));
  }

  @Test
  void configurationStatusAndAccessCheckOverHttp() throws Exception {
    // Both tokens come from the same login; CLOCK_EVENT_LIST is expected to be granted and
    // BIOMETRICPATTERN refused.
    mvc.perform(get("/api/configuration/status")).andExpect(jsonPath("$.hasConfiguration").value(true));
    String granted = userToken("operador@empresa.com.br", "senha-operador");
    String refused = userToken("operador@empresa.com.br", "senha-operador");

    postJson("/api/access/check", "{\"token\":\"" + granted + "\",\"resource\":\"CLOCK_EVENT_LIST\"}")
        .andExpect(content().string("true"));
    postJson("/api/access/check", "{\"token\":\"" + refused + "\",\"resource\":\"BIOMETRICPATTERN\"}")
        .andExpect(content().string("false"));

    mvc.perform(get("/api/access/valid").param("token", granted)).andExpect(content().string("true"));
    mvc.perform(get("/api/access/valid").param("token", refused)).andExpect(content().string("false"));
  }

  @Test
  void cookieFilterServesThePageAndLeavesRestPathsAlone() throws Exception {
    // The root forwards to the page and sets a cookie whose name starts with the expected prefix.
    // REST and Spring Data REST paths are not forwarded and answer normally, the latter with the
    // configuration saved in @BeforeEach.
    mvc.perform(get("/")).andExpect(forwardedUrl("/index.html"))
        .andExpect(header().string("Set-Cookie", org.hamcrest.Matchers.startsWith("br.com.quabelix.mobilidade.client.backend=")));
    mvc.perform(get("/api/configuration/status")).andExpect(forwardedUrl(null)).andExpect(status().isOk());
    mvc.perform(get("/configurationEntities")).andExpect(forwardedUrl(null))
        .andExpect(jsonPath("$._embedded.configurationEntities[0].cnpj").value("12345678000199"));
  }

  @Test
  void updateQueriesAreNotReachableOverHttp() throws Exception {
    // An unsynced event gives the update query something to change. GETs on both search paths must
    // answer 404, the event must stay unsynced and BRUNO must stay enabled, which shows neither
    // query ran.
    ClockingEventEntity event = unsyncedEvent(employee(ANA));
    try {
      mvc.perform(get("/clockingEventEntities/search/updateSyncronizedWhereIdIn").param("ids", event.getId().toString()))
          .andExpect(status().isNotFound());
      mvc.perform(get("/employeeEntities/search/updateEnabledWhereIdNotIn").param("externalIds", ANA))
          .andExpect(status().isNotFound());

      assertThat(clockingEventRepository.findById(event.getId()).orElseThrow().getSyncronized()).isFalse();
      assertThat(employeeRepository.findByExternalIdAndEnabled(BRUNO, true)).isPresent();
    } finally {
      clockingEventRepository.delete(event);
    }
  }

  @Test
  void cleanRoutineIsScheduledForMidnight() {
    // Spring's six-field cron starts with seconds, minutes and hours, so "0 0 0 * * *" fires daily
    // at midnight. The runnable's text is matched to find the task bound to CleanRoutine.clean.
    assertThat(scheduledTasks.getScheduledTasks()).anySatisfy(task -> {
      assertThat(task.getTask()).isInstanceOf(CronTask.class);
      assertThat(((CronTask) task.getTask()).getExpression()).isEqualTo("0 0 0 * * *");
      assertThat(task.getTask().getRunnable().toString()).contains("CleanRoutine.clean");
    });
  }
}
