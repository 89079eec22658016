/*
 * Drives the collector's REST endpoints through MockMvc against the full Spring context, using an
 * in-memory H2 database and a fixed encryptor password. The platform base URL is set to a local
 * address, and these tests only cover endpoints that need no platform answer. All tests share one
 * context and one database, so some of them empty repositories first, while others assert only on
 * the rows they created.
 */
package br.com.quabelix.hcm.clocking.collector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.quabelix.hcm.clocking.collector.config.FileProcessingConfiguration;
import br.com.quabelix.hcm.clocking.collector.config.ScheduledTaskManager;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.entity.ConfigurationEntity;
import br.com.quabelix.hcm.clocking.collector.entity.FileType;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessedFileEntity;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;
import br.com.quabelix.hcm.clocking.collector.repository.ConfigurationRepository;
import br.com.quabelix.hcm.clocking.collector.repository.JobExecutionLogRepository;
import br.com.quabelix.hcm.clocking.collector.repository.ProcessedFileRepository;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jasypt.encryption.StringEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Os trabalhos REST do coletor que não precisam da plataforma, pelo contexto Spring completo.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:h2:mem:collector-api",
    "jasypt.encryptor.password=senha-de-teste",
    "api.platform.base-url=http://127.0.0.1:9"})
@AutoConfigureMockMvc
class CollectorApiTest {

  @Autowired
  MockMvc mvc;
  @Autowired
  ConfigurationRepository configurationRepository;
  @Autowired
  JobExecutionLogRepository jobExecutionLogRepository;
  @Autowired
  CollectorTemplateRepository templateRepository;
  @Autowired
  ProcessedFileRepository processedFileRepository;
  @Autowired
  FileProcessingConfiguration fileProcessingConfiguration;
  @Autowired
  ScheduledTaskManager scheduledTaskManager;
  // This is the application's own encryptor bean, picked by name, so the test can decrypt what was
  // stored.
  @Autowired
  @Qualifier("jasyptStringEncryptor")
  StringEncryptor encryptor;

  // A fresh temporary directory for each test, which JUnit removes afterwards.
  @TempDir
  Path temp;

  // Posts a JSON body; callers chain their expectations on the returned ResultActions.
  ResultActions postJson(String url, String json) throws Exception {
    return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
  }

  @Test
  void configurationIsSavedEncryptedReadMaskedAndReschedulesTheJob() throws Exception {
    // A scheduled task exists from startup, before any configuration has been posted.
    assertThat((Object) scheduledTaskManager.getCurrentTask()).isNotNull();

    postJson("/api/configuration", "{\"appKey\":\"chave\",\"appSecret\":\"segredo\",\"tenantName\":\"quabelix\","
        + "\"scheduleIntervalMinutes\":7}").andExpect(status().isOk());

    // The newest row by configured date is the one just posted.
    ConfigurationEntity stored = configurationRepository.findFirstByOrderByConfiguredDateDesc().orElseThrow();
    // The secret is stored encrypted, and the shared encryptor recovers the plain value.
    assertThat(stored.getAppSecret()).isNotEqualTo("segredo");
    assertThat(encryptor.decrypt(stored.getAppSecret())).isEqualTo("segredo");
    assertThat(fileProcessingConfiguration.getScheduleCron()).isEqualTo(stored.getScheduleCron()).isEqualTo("0 */7 * * * ?");
    // Once credentials exist, the status endpoint answers with the plain text true.
    mvc.perform(get("/api/configuration/status")).andExpect(content().string("true"));
    // Ordinary reads mask the secret as ***, while the credentials endpoint returns it decrypted.
    mvc.perform(get("/api/configuration")).andExpect(jsonPath("$.appSecret").value("***"))
        .andExpect(jsonPath("$.appKey").value("chave"));
    mvc.perform(get("/api/configuration/credentials")).andExpect(jsonPath("$.appSecret").value("segredo"));

    // Um segredo em branco mantém o já guardado.
    postJson("/api/configuration", "{\"appKey\":\"chave2\",\"appSecret\":\" \",\"tenantName\":\"quabelix\"}")
        .andExpect(status().isOk());
    // The other fields of the same post still apply, so appKey becomes chave2.
    mvc.perform(get("/api/configuration/credentials")).andExpect(jsonPath("$.appSecret").value("segredo"))
        .andExpect(jsonPath("$.appKey").value("chave2"));
    // Assim como o segredo mascarado que a leitura devolve.
    postJson("/api/configuration", "{\"appKey\":\"chave3\",\"appSecret\":\"***\",\"tenantName\":\"quabelix\"}")
        .andExpect(status().isOk());
    // Posting the masked value back therefore cannot replace the real secret with three asterisks.
    mvc.perform(get("/api/configuration/credentials")).andExpect(jsonPath("$.appSecret").value("segredo"));
  }

  @Test
  void invalidCronIsRejectedAndTheRunningScheduleKept() throws Exception {
    // Free text given as scheduleCron is refused with 400.
    postJson("/api/configuration", "{\"appKey\":\"chave\",\"appSecret\":\"segredo\",\"tenantName\":\"quabelix\","
        + "\"scheduleCron\":\"a cada minuto\"}").andExpect(status().isBadRequest());

    // The running task is not cancelled, so a rejected cron cannot stop collection.
    assertThat(scheduledTaskManager.getCurrentTask().isCancelled()).isFalse();
  }

  @Test
  void testConnectionWithMissingFieldIsRejected() throws Exception {
    // appSecret is missing from the body. The answer has success false and a message that names
    // the App Secret field.
    postJson("/api/configuration/test-connection", "{\"appKey\":\"chave\",\"tenantName\":\"quabelix\"}")
        .andExpect(status().isBadRequest())
        .andExpect(jsonPath("$.success").value(false))
        .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.containsString("App Secret")));
  }

  @Test
  void scheduleIntervalIsReadAndUpdatedWithinBounds() throws Exception {
    // The accepted range is 1 to 60 minutes, so 0 and 61 are refused.
    postJson("/api/job-executions/schedule/update", "{\"intervalMinutes\":0}").andExpect(status().isBadRequest());
    postJson("/api/job-executions/schedule/update", "{\"intervalMinutes\":61}").andExpect(status().isBadRequest());
    // A number sent as a JSON string is refused as well.
    postJson("/api/job-executions/schedule/update", "{\"intervalMinutes\":\"5\"}").andExpect(status().isBadRequest());
    // Saves credentials first, so the next post differs only in its out-of-range interval.
    postJson("/api/configuration", "{\"appKey\":\"chave\",\"appSecret\":\"segredo\",\"tenantName\":\"quabelix\"}");
    // The configuration endpoint also refuses 90 minutes, so both entry points share the upper
    // bound.
    postJson("/api/configuration", "{\"appKey\":\"chave\",\"tenantName\":\"quabelix\",\"scheduleIntervalMinutes\":90}")
        .andExpect(status().isBadRequest());

    postJson("/api/job-executions/schedule/update", "{\"intervalMinutes\":60}").andExpect(status().isOk());

    // The 60 minutes are read back together with their seconds, 60 × 60 = 3600.
    mvc.perform(get("/api/job-executions/schedule"))
        .andExpect(jsonPath("$.intervalMinutes").value(60))
        .andExpect(jsonPath("$.intervalSeconds").value(3600));
  }

  @Test
  void jobRunWithoutTemplatesIsLoggedWithZeroFiles() throws Exception {
    // Other tests in this shared context may have logged runs, so the log is emptied to make the
    // counts exact.
    jobExecutionLogRepository.deleteAll();
    // With no run logged, the last-execution endpoint answers 204 instead of a body.
    mvc.perform(get("/api/job-executions/last")).andExpect(status().isNoContent());

    // The next request expects this run to be logged already, so this call must finish the run
    // before it answers.
    mvc.perform(post("/api/job/execute")).andExpect(status().isOk());

    mvc.perform(get("/api/job-executions/last"))
        .andExpect(jsonPath("$.filesFound").value(0))
        .andExpect(jsonPath("$.filesProcessed").value(0));
    // Exactly one run is listed: the one just triggered.
    mvc.perform(get("/api/job-executions")).andExpect(jsonPath("$.totalElements").value(1));
  }

  @Test
  void pathValidationAndDirectoryBrowsing() throws Exception {
    // Builds temp/ponto with one file in it, giving a directory, a regular file and, below, a path
    // that does not exist.
    Path dir = Files.createDirectory(temp.resolve("ponto"));
    Path file = Files.writeString(dir.resolve("marcacoes.txt"), "x");

    postJson("/api/path/validate", "{\"path\":\"" + dir + "\"}")
        .andExpect(jsonPath("$.valid").value(true)).andExpect(jsonPath("$.directory").value(true));
    postJson("/api/path/validate", "{\"path\":\"" + file + "\"}")
        .andExpect(jsonPath("$.valid").value(true)).andExpect(jsonPath("$.directory").value(false));
    postJson("/api/path/validate", "{\"path\":\"" + temp.resolve("nada") + "\"}")
        .andExpect(jsonPath("$.valid").value(false)).andExpect(jsonPath("$.exists").value(false));
    // A path made only of spaces is treated as empty and gets a fixed message.
    postJson("/api/path/validate", "{\"path\":\"  \"}")
        .andExpect(jsonPath("$.valid").value(false)).andExpect(jsonPath("$.message").value("Caminho inválido: caminho vazio"));

    // Browsing temp lists ponto, its only entry, first.
    postJson("/api/directory/browse", "{\"path\":\"" + temp + "\"}")
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.entries[0].name").value("ponto"))
        .andExpect(jsonPath("$.entries[0].directory").value(true));
    // A missing directory cannot be browsed and answers 400, while validating the same path
    // reports valid false in the body.
    postJson("/api/directory/browse", "{\"path\":\"" + temp.resolve("nada") + "\"}")
        .andExpect(status().isBadRequest());
  }

  @Test
  void collectorTemplatesAreCreatedUpdatedListedAndDeleted() throws Exception {
    // The create body has no active field, so the template comes back active with its pattern
    // unchanged.
    String created = postJson("/api/collectors", "{\"name\":\"Portaria\",\"collectorId\":\"c1\",\"fileType\":\"AFD\","
        + "\"collectorLayoutId\":\"l1\",\"fileNamePattern\":\"/dados/ponto/*.txt\"}")
        .andExpect(status().isCreated())
        .andExpect(jsonPath("$.fileNamePattern").value("/dados/ponto/*.txt"))
        .andExpect(jsonPath("$.active").value(true))
        .andReturn().getResponse().getContentAsString();
    // The generated id is read from the response so later requests can address the template.
    String id = com.jayway.jsonpath.JsonPath.read(created, "$.id");

    // The update sends no collectorId; afterwards only the name and the active flag are checked.
    mvc.perform(put("/api/collectors/" + id).contentType(MediaType.APPLICATION_JSON)
            .content("{\"name\":\"Fábrica\",\"fileType\":\"OTHER\",\"collectorLayoutId\":\"l2\","
                + "\"fileNamePattern\":\"/dados/fabrica/*\",\"active\":false}"))
        .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Fábrica"));
    mvc.perform(get("/api/collectors/" + id)).andExpect(jsonPath("$.active").value(false));
    // Once inactive, the template drops out of the activeOnly page but stays in the default one.
    mvc.perform(get("/api/collectors").param("activeOnly", "true"))
        .andExpect(jsonPath("$.content[?(@.id == '" + id + "')]").isEmpty());
    mvc.perform(get("/api/collectors")).andExpect(jsonPath("$.content[?(@.id == '" + id + "')].name").value("Fábrica"));

    // Delete answers 204 once and then 404 for the same id, and updating a deleted id also gives
    // 404.
    mvc.perform(delete("/api/collectors/" + id)).andExpect(status().isNoContent());
    mvc.perform(get("/api/collectors/" + id)).andExpect(status().isNotFound());
    mvc.perform(delete("/api/collectors/" + id)).andExpect(status().isNotFound());
    mvc.perform(put("/api/collectors/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}"))
        .andExpect(status().isNotFound());
  }

  @Test
  void pageRoutesAreServedByIndexHtml() throws Exception {
    // Page routes outside the API forward to index.html.
    mvc.perform(get("/")).andExpect(forwardedUrl("/index.html"));
    mvc.perform(get("/coletores")).andExpect(forwardedUrl("/index.html"));
    // The served page itself refers to the collectors API.
    mvc.perform(get("/index.html")).andExpect(status().isOk())
        .andExpect(content().string(org.hamcrest.Matchers.containsString("/api/collectors")));
  }

  @Test
  void statisticsCountCollectorsActiveOnesFilesAndErrors() throws Exception {
    // Files are removed first because a processed file can refer to a template through
    // collector_template_id.
    processedFileRepository.deleteAll();
    templateRepository.deleteAll();
    // One active and one inactive template, so the expected totals are 2 and 1.
    for (boolean active : new boolean[] {true, false}) {
      templateRepository.save(CollectorTemplateEntity.builder().name("Portaria").fileType(FileType.AFD)
          .collectorLayoutId("l1").fileNamePattern("/dados/ponto/*.txt").active(active).build());
    }
    // One file per status gives 3 files, and only ERROR counts as an error, so DUPLICATE does not.
    for (ProcessStatus status : new ProcessStatus[] {ProcessStatus.SUCCESS, ProcessStatus.ERROR, ProcessStatus.DUPLICATE}) {
      processedFileRepository.save(ProcessedFileEntity.builder().fileName("a.txt").status(status).build());
    }

    mvc.perform(get("/api/statistics"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.totalCollectors").value(2))
        .andExpect(jsonPath("$.totalActiveCollectors").value(1))
        .andExpect(jsonPath("$.totalFiles").value(3))
        .andExpect(jsonPath("$.totalErrors").value(1));
  }
}
