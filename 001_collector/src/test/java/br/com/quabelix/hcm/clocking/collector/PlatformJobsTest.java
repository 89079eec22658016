/*
 * Runs the collector's platform-facing flows end to end. PlatformStub is started, its URL is
 * injected as the platform base URL, and its upload folder is kept so tests can read what was
 * sent. Each test starts with no templates or processed files and a saved, valid configuration. It
 * then places files in a temporary folder, triggers the job through the API and checks records,
 * moved files and uploads. ClockingEventReaderService is a spy, so a single test can inject
 * failures or extra calls around the real reader.
 */
package br.com.quabelix.hcm.clocking.collector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.entity.FileType;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessedFileEntity;
import br.com.quabelix.hcm.clocking.collector.enums.ErrorType;
import br.com.quabelix.hcm.clocking.collector.exception.ClockingEventReaderException;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;
import br.com.quabelix.hcm.clocking.collector.repository.ProcessedFileRepository;
import br.com.quabelix.hcm.clocking.collector.service.ClockingEventReaderService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import stubs.platform.PlatformStub;

/**
 * Os trabalhos do coletor que falam com a plataforma, contra o stand-in iniciado nesta JVM.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:h2:mem:collector-platform",
    "jasypt.encryptor.password=senha-de-teste"})
@AutoConfigureMockMvc
class PlatformJobsTest {

  // Collector and layout ids the platform accepts, so processing with them is expected to succeed.
  static final String KNOWN_COLLECTOR = "6f1c2a4e-1111-4a8b-9c01-000000000001";
  static final String KNOWN_LAYOUT = "b7d3e9f0-2222-4c5d-8e02-000000000001";
  static final String GOOD_CONFIGURATION =
      "{\"appKey\":\"chave-de-acesso\",\"appSecret\":\"segredo-da-chave\",\"tenantName\":\"empresa\"}";

  // Static because the dynamic property source runs before the context exists, and the tests later
  // read the uploaded files here.
  static Path uploads;
  static PlatformStub platform;

  // Runs before the context starts, so the platform is already up when the application reads its
  // base URL.
  @DynamicPropertySource
  static void platformUrl(DynamicPropertyRegistry registry) throws Exception {
    uploads = Files.createTempDirectory("platform-uploads");
    platform = PlatformStub.start(0, uploads, null);
    registry.add("api.platform.base-url", platform::baseUrl);
  }

  @AfterAll
  static void stopPlatform() {
    platform.stop();
  }

  @Autowired
  MockMvc mvc;
  @Autowired
  CollectorTemplateRepository templateRepository;
  @Autowired
  ProcessedFileRepository processedFileRepository;
  // A spy keeps the real reader's behaviour unless a test stubs it.
  @MockitoSpyBean
  ClockingEventReaderService readerService;

  @TempDir
  Path folder;

  ResultActions postJson(String url, String json) throws Exception {
    return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @BeforeEach
  void goodConfigurationAndNoTemplates() throws Exception {
    // Clears files before templates, since a file may reference its template.
    processedFileRepository.deleteAll();
    templateRepository.deleteAll();
    // Every test starts with credentials the platform accepts.
    postJson("/api/configuration", GOOD_CONFIGURATION).andExpect(status().isOk());
  }

  // Saves an AFD template named Portaria and returns the stored entity with its generated id.
  CollectorTemplateEntity template(String pattern, String collectorId, String layoutId) {
    return templateRepository.save(CollectorTemplateEntity.builder().name("Portaria").collectorId(collectorId)
        .fileType(FileType.AFD).collectorLayoutId(layoutId).fileNamePattern(pattern).build());
  }

  Path readyFile(String name, String content) throws Exception {
    Path file = Files.writeString(folder.resolve(name), content);
    // Backdates the modification time by 300 seconds, five minutes, so the job takes the file as
    // finished. novo.txt below keeps a fresh time and is left in place.
    Files.setLastModifiedTime(file, FileTime.from(Instant.now().minusSeconds(300)));
    return file;
  }

  Path processed(String name) {
    // The expected location after a run: a processados folder, then a subfolder named by the
    // current month in MMyyyy form (two-digit month followed by the four-digit year).
    return folder.resolve("processados").resolve(LocalDate.now().format(DateTimeFormatter.ofPattern("MMyyyy"))).resolve(name);
  }

  Map<String, ProcessedFileEntity> recordsByName() {
    // Keys records by file name; when a name repeats, the first record wins instead of throwing.
    return processedFileRepository.findAll().stream()
        .collect(Collectors.toMap(ProcessedFileEntity::getFileName, Function.identity(), (a, b) -> a));
  }

  @Test
  void testConnectionAndIntegrationStatusFollowTheCredentials() throws Exception {
    // Good credentials connect, and a wrong secret reports success false.
    postJson("/api/configuration/test-connection", GOOD_CONFIGURATION)
        .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));
    postJson("/api/configuration/test-connection", GOOD_CONFIGURATION.replace("segredo-da-chave", "errado"))
        .andExpect(jsonPath("$.success").value(false));
    // The saved configuration is still the good one, so a forced check connects.
    mvc.perform(get("/api/integration/status").param("forceRefresh", "true"))
        .andExpect(jsonPath("$.connected").value(true));

    // The stored secret is now wrong, so a fresh check reports configured but not connected.
    postJson("/api/configuration", GOOD_CONFIGURATION.replace("segredo-da-chave", "errado"));

    mvc.perform(get("/api/integration/status").param("forceRefresh", "true"))
        .andExpect(jsonPath("$.configured").value(true))
        .andExpect(jsonPath("$.connected").value(false));
  }

  @Test
  void userLoginTokenAndRefresh() throws Exception {
    // A correct password returns an access token and echoes the username, and a wrong one answers
    // 401.
    postJson("/api/auth/login", "{\"username\":\"admin@empresa.com.br\",\"password\":\"senha-admin\"}")
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.access_token").isNotEmpty())
        .andExpect(jsonPath("$.username").value("admin@empresa.com.br"));
    postJson("/api/auth/login", "{\"username\":\"admin@empresa.com.br\",\"password\":\"errada\"}")
        .andExpect(status().isUnauthorized());

    // The refreshed token text must differ from the one fetched before.
    String token = mvc.perform(get("/api/auth/token")).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    String refreshed = mvc.perform(post("/api/auth/token/refresh")).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    assertThat(refreshed).isNotEqualTo(token).contains("accessToken");
  }

  @Test
  void monitoringUploadsRegistersAndMovesEachFile() throws Exception {
    template(folder + "/*", KNOWN_COLLECTOR, KNOWN_LAYOUT);
    // Three backdated files: a.txt and b.afd are accepted, while d.csv ends in error. novo.txt is
    // fresh.
    readyFile("a.txt", "0000000011201212202412000000000\n");
    readyFile("b.afd", "outro conteúdo\n");
    readyFile("d.csv", "csv\n");
    Files.writeString(folder.resolve("novo.txt"), "ainda sendo escrito\n");

    // filesProcessed counts only the two successes, because d.csv fails and novo.txt is not picked
    // up.
    mvc.perform(post("/api/job/execute")).andExpect(status().isOk())
        .andExpect(jsonPath("$.filesProcessed").value(2));

    Map<String, ProcessedFileEntity> records = recordsByName();
    assertThat(records.get("a.txt").getStatus()).isEqualTo(ProcessStatus.SUCCESS);
    assertThat(records.get("a.txt").getSummaryId()).isNotNull();
    // The file uploaded under fileId in the platform folder must have the same text as the moved
    // file.
    assertThat(Files.readString(uploads.resolve(records.get("a.txt").getFileId())))
        .isEqualTo(Files.readString(processed("a.txt.processed")));
    assertThat(processed("b.afd.processed")).exists();
    // The outcome sets the suffix: .processed on success, .error on failure and, later,
    // .duplicate.
    assertThat(processed("d.csv.error")).exists();
    assertThat(records.get("d.csv").getLastErrorType()).isEqualTo(ErrorType.INVALID_CONTENT);
    assertThat(folder.resolve("novo.txt")).exists();
    // Filtering by status gives the two SUCCESS records, with the template name filled in from the
    // related template.
    mvc.perform(get("/api/processed-files").param("status", "SUCCESS"))
        .andExpect(jsonPath("$.totalElements").value(2))
        .andExpect(jsonPath("$.content[0].collectorTemplateName").value("Portaria"));
    // Three records in all, so the fresh file left no record.
    mvc.perform(get("/api/processed-files")).andExpect(jsonPath("$.totalElements").value(3));

    // O mesmo conteúdo outra vez é duplicata.
    readyFile("a-copia.txt", "0000000011201212202412000000000\n");
    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());
    // The copy is moved with the .duplicate suffix as well as recorded.
    assertThat(processed("a-copia.txt.duplicate")).exists();
    assertThat(recordsByName().get("a-copia.txt").getStatus()).isEqualTo(ProcessStatus.DUPLICATE);

    // A extensão não suportada com o mesmo conteúdo, uma segunda e uma terceira vez.
    readyFile("d-2.csv", "csv\n");
    readyFile("d-3.csv", "csv\n");
    // A single run sees both copies. Each matches content already recorded for d.csv, so neither
    // is treated as an error again.
    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());
    assertThat(processed("d-2.csv.duplicate")).exists();
    assertThat(processed("d-3.csv.duplicate")).exists();
  }

  @Test
  void templateStoredAsARegexReachesAFolderWithParentheses() throws Exception {
    // A folder whose name contains parentheses, which a regular expression must escape.
    Path matriz = Files.createDirectory(folder.resolve("Ponto (Matriz)"));
    Files.setLastModifiedTime(Files.writeString(matriz.resolve("a.txt"), "matriz\n"), FileTime.from(Instant.now().minusSeconds(300)));
    // The stored pattern is a full regex: dots in the temp path and the parentheses are escaped,
    // and the pattern is anchored at both ends.
    template("^" + folder.toString().replace(".", "\\.") + "/Ponto \\(Matriz\\)/.*\\.txt$", KNOWN_COLLECTOR, KNOWN_LAYOUT);

    mvc.perform(post("/api/job/execute")).andExpect(jsonPath("$.filesProcessed").value(1));
    // Moved files land in processados inside the matched folder, not in the test folder.
    assertThat(matriz.resolve("processados").resolve(LocalDate.now().format(DateTimeFormatter.ofPattern("MMyyyy")))
        .resolve("a.txt.processed")).exists();
  }

  @Test
  void collectorSyncTakesNameTypeAndLayoutFromThePlatform() throws Exception {
    // The first collector id is known to the platform with another layout; the second is not.
    template("/tmp/nada/*", "6f1c2a4e-1111-4a8b-9c01-000000000002", "layout-antigo");
    template("/tmp/nada/*", "desconhecido", "layout-antigo");

    // One template is updated and one is reported as not found.
    mvc.perform(post("/api/sync/collectors")).andExpect(status().isOk())
        .andExpect(jsonPath("$.updated").value(1))
        .andExpect(jsonPath("$.notFound").value(1));

    CollectorTemplateEntity synced = templateRepository.findAll().stream()
        .filter(t -> "6f1c2a4e-1111-4a8b-9c01-000000000002".equals(t.getCollectorId())).findFirst().orElseThrow();
    // Name, file type and layout are all replaced with the platform's values.
    assertThat(synced.getName()).isEqualTo("REL02 - Relógio da fábrica");
    assertThat(synced.getFileType()).isEqualTo(FileType.OTHER);
    assertThat(synced.getCollectorLayoutId()).isEqualTo("b7d3e9f0-2222-4c5d-8e02-000000000002");
  }

  @Test
  void templateSyncedDuringARunKeepsItsChangesAndGetsTheCheckDate() throws Exception {
    CollectorTemplateEntity template = template(folder + "/*.txt", KNOWN_COLLECTOR, "layout-antigo");
    readyFile("durante.txt", "sincronizado durante a execução\n");
    // While the job is processing, the spy first runs a sync that changes this template's layout
    // and then makes the real call.
    doAnswer(call -> {
      mvc.perform(post("/api/sync/collectors")).andExpect(jsonPath("$.updated").value(1));
      return call.callRealMethod();
    }).when(readerService).processClockingEvents(any());

    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());

    CollectorTemplateEntity stored = templateRepository.findById(template.getId()).orElseThrow();
    // After the run, the stored template has both the synced layout and a lastCheckDate, so the
    // job's own save did not undo the sync.
    assertThat(stored.getCollectorLayoutId()).isEqualTo(KNOWN_LAYOUT);
    assertThat(stored.getLastCheckDate()).isNotNull();
  }

  @Test
  void readerRefusalIsPermanentFor4xxAndRetriedOtherwise() throws Exception {
    // A layout the platform does not know makes the reader refuse the file as invalid content.
    template(folder + "/*.txt", KNOWN_COLLECTOR, "layout-desconhecido");
    readyFile("invalido.txt", "conteúdo de layout desconhecido\n");

    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());

    // A permanent error: the file is moved with the .error suffix and its record stays ERROR.
    assertThat(processed("invalido.txt.error")).exists();
    assertThat(recordsByName().get("invalido.txt").getLastErrorType()).isEqualTo(ErrorType.INVALID_CONTENT);
    assertThat(recordsByName().get("invalido.txt").getStatus()).isEqualTo(ProcessStatus.ERROR);

    // Clears the state so the second case runs on its own.
    processedFileRepository.deleteAll();
    templateRepository.deleteAll();
    template(folder + "/*.txt", KNOWN_COLLECTOR, KNOWN_LAYOUT);
    readyFile("indisponivel.txt", "plataforma indisponível\n");
    // A 503 from the reader stands for a temporary failure.
    doThrow(new ClockingEventReaderException("Falha ao processar marcações: 503", 503))
        .when(readerService).processClockingEvents(any());

    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());

    // The file stays in the folder for a later run, and its record stays PROCESSING with
    // GENERIC_ERROR.
    assertThat(folder.resolve("indisponivel.txt")).exists();
    ProcessedFileEntity retried = recordsByName().get("indisponivel.txt");
    assertThat(retried.getStatus()).isEqualTo(ProcessStatus.PROCESSING);
    assertThat(retried.getLastErrorType()).isEqualTo(ErrorType.GENERIC_ERROR);
  }

  @Test
  void expiredTokenIsRefreshedOnceAndTheFileStillGoesThrough() throws Exception {
    // Fetches a token first, so one is cached before the platform expires tokens.
    mvc.perform(get("/api/auth/token")).andExpect(status().isOk());
    template(folder + "/*.txt", KNOWN_COLLECTOR, KNOWN_LAYOUT);
    readyFile("apos-expirar.txt", "token expirado\n");
    platform.expireTokens();

    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());

    // The file still succeeds and something was uploaded, so the run got past the expired token.
    assertThat(processed("apos-expirar.txt.processed")).exists();
    assertThat(recordsByName().get("apos-expirar.txt").getStatus()).isEqualTo(ProcessStatus.SUCCESS);
    try (Stream<Path> files = Files.list(uploads)) {
      assertThat(files.count()).isPositive();
    }
  }
}
