/*
 * Boots the full client with its own in-memory database and platform URLs where no platform
 * answers. It then checks the configuration REST endpoint, the clocking event and employee list
 * queries, the simulated reader's template ids and the versioned signature key. All tests share
 * one database, so each test gives its employees a name suffix of its own ("Lista", "Status") to
 * keep other tests' rows out of its filters. The config.properties written beforehand supplies the
 * key the last test reads.
 */
package br.com.quabelix.hcm.mobilidadeclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.quabelix.biometricInterface.TemplateDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.EmployeeListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.PageInfoDto;
import br.com.quabelix.hcm.mobilidadeclient.enumerations.BiometricStatusType;
import br.com.quabelix.hcm.mobilidadeclient.enumerations.EnSecrets;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.NitgenBiometricReaderProvider;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepositoryCustom;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.service.employee.EmployeeService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * O contexto do client sobe com a leitora simulada e sem plataforma; as regras das consultas que os
 * trabalhos usam.
 */
@SpringBootTest(properties = {
    "spring.datasource.url=jdbc:h2:mem:client-context",
    "mobilidade.platform.url=http://127.0.0.1:9/rest/",
    "mobilidade.platform.anonymous-url=http://127.0.0.1:9/anonymous/"})
@AutoConfigureMockMvc
class ClientContextTest {

  @Autowired
  MockMvc mvc;
  @Autowired
  EmployeeRepository employeeRepository;
  @Autowired
  BiometricPatternRepository biometricPatternRepository;
  @Autowired
  ClockingEventRepository clockingEventRepository;
  @Autowired
  ClockingEventRepositoryCustom clockingEventRepositoryCustom;
  @Autowired
  EmployeeService employeeService;

  // Static because JUnit runs @BeforeAll before any instance exists. The file is written to the
  // working directory; ConfigurationPageTest reuses it and PlatformJobsTest overwrites it with one
  // more setting.
  @BeforeAll
  static void configProperties() throws Exception {
    Files.writeString(Paths.get("config.properties"), "profile=prod\nupdater.enable=false\n"
        + "clocking.event.signature.key.v1=chave-de-teste\n");
  }

  // The pis is "123" plus the external id, so distinct external ids give distinct pis values.
  EmployeeEntity employee(String name, String externalId) {
    EmployeeEntity employee = new EmployeeEntity();
    employee.setName(name);
    employee.setExternalId(externalId);
    employee.setPis("123" + externalId);
    return employeeRepository.save(employee);
  }

  // The id and the template text are random so patterns never collide; only the enabled and
  // temporary flags vary, because the pattern count filters on them.
  BiometricPatternEntity pattern(EmployeeEntity employee, int number, boolean enabled, boolean temporary) {
    BiometricPatternEntity pattern = new BiometricPatternEntity();
    pattern.setId(UUID.randomUUID());
    pattern.setEmployeeId(employee);
    pattern.setPattern("fir-" + UUID.randomUUID());
    pattern.setPatternNumber(number);
    pattern.setEnabled(enabled);
    pattern.setTemporary(temporary);
    return biometricPatternRepository.save(pattern);
  }

  // Every event falls at the same time of day, so only the employee, the date and the sync flag
  // separate them in the filters.
  ClockingEventEntity event(EmployeeEntity employee, LocalDate date, boolean syncronized) {
    ClockingEventEntity event = new ClockingEventEntity();
    event.setEmployee(employee);
    event.setPis(employee.getPis());
    event.setDateEvent(date);
    event.setTimeEvent(LocalTime.of(8, 0));
    event.setSyncronized(syncronized);
    return clockingEventRepository.save(event);
  }

  @Test
  void contextStartsAndStoresTheConfiguration() throws Exception {
    // Posts through the Spring Data REST endpoint of the configuration repository and expects 201
    // Created, then reads the row back from the embedded collection of the list answer.
    mvc.perform(post("/configurationEntities").contentType(MediaType.APPLICATION_JSON)
            .content("{\"cnpj\":\"12345678000199\",\"tenant\":\"empresa\",\"domain\":\"empresa.com.br\","
                + "\"appKey\":\"chave\",\"appSecret\":\"segredo\"}"))
        .andExpect(status().isCreated());
    mvc.perform(get("/configurationEntities"))
        .andExpect(jsonPath("$._embedded.configurationEntities[0].cnpj").value("12345678000199"));
  }

  @Test
  void clockingEventListFiltersByNameDatesSyncAndPage() {
    // Three events go to the first employee and one to the second, with the first and last of the
    // first employee's events on either side of the second employee's date.
    EmployeeEntity ana = employee("Ana Lista", "ext-ana");
    EmployeeEntity bruno = employee("Bruno Lista", "ext-bruno");
    event(ana, LocalDate.of(2026, 3, 1), true);
    event(ana, LocalDate.of(2026, 3, 10), false);
    event(ana, LocalDate.of(2026, 3, 20), false);
    event(bruno, LocalDate.of(2026, 3, 10), false);

    ClockingEventListFilterDto filter = new ClockingEventListFilterDto();
    // "ana l" matches only the first employee, whose three events give the total of 3.
    filter.setEmployeeName("ana l");
    assertThat(clockingEventRepositoryCustom.findByListFilter(filter).getTotalElements()).isEqualTo(3);
    // The range holds only the middle event of that employee, giving 1. The final date is given as
    // an ISO instant and the initial one as a plain date, and the filter accepts both here.
    filter.setInitialDate("2026-03-05");
    filter.setFinalDate("2026-03-15T23:59:59.000Z");
    assertThat(clockingEventRepositoryCustom.findByListFilter(filter).getTotalElements()).isEqualTo(1);
    // With the dates cleared and only unsynced events kept, two of the three remain; the page of
    // size 1 at index 1 must hold the middle event.
    filter.setInitialDate(null);
    filter.setFinalDate(null);
    filter.setSyncronized(false);
    filter.setPageInfo(new PageInfoDto(1, 1));
    var page = clockingEventRepositoryCustom.findByListFilter(filter);
    assertThat(page.getTotalElements()).isEqualTo(2);
    assertThat(page.getContent()).hasSize(1);
    assertThat(page.getContent().get(0).getDateEvent()).isEqualTo(LocalDate.of(2026, 3, 10));
  }

  @Test
  void employeeListCountsEnabledPatternsForTheBiometricStatus() {
    // `two` has two enabled, non-temporary patterns and gets REGISTERED. `one` has one counted
    // pattern, since its disabled and temporary ones are left out, and gets PARTIAL_REGISTERED.
    // The third employee has none and gets UNREGISTERED. The disabled employee is dropped, so the
    // total is 3.
    EmployeeEntity two = employee("Carla Status", "ext-carla");
    pattern(two, 1, true, false);
    pattern(two, 2, true, false);
    EmployeeEntity one = employee("Davi Status", "ext-davi");
    pattern(one, 1, true, false);
    pattern(one, 2, false, false);
    pattern(one, 3, true, true);
    employee("Eva Status", "ext-eva");
    EmployeeEntity disabled = employee("Fabio Status", "ext-fabio");
    disabled.setEnabled(false);
    employeeRepository.save(disabled);

    // The "status" filter reaches only this test's employees, whose names all contain it.
    EmployeeListResponseDto list = employeeService.getEmployeeList(new EmployeeListFilterDto("status", null));

    Map<String, BiometricStatusType> statusByName = list.getRecords().stream()
        .collect(Collectors.toMap(EmployeeDto::getEmployeeName, EmployeeDto::getBiometricStatus));
    assertThat(statusByName).containsOnly(Map.entry("Carla Status", BiometricStatusType.REGISTERED),
        Map.entry("Davi Status", BiometricStatusType.PARTIAL_REGISTERED),
        Map.entry("Eva Status", BiometricStatusType.UNREGISTERED));
    assertThat(list.getTotalCount()).isEqualTo(3);
  }

  @Test
  void readerGivesAnAddedTemplateAnIdThatNoOtherTemplateHolds() throws Exception {
    // Templates with ids 1 to 3 are loaded, the one with id 1 is removed, and one is added with id
    // 0. The assertion passes only if identifying the added template's text resolves to its own
    // info UUID, not to one of the two still loaded.
    NitgenBiometricReaderProvider reader = new NitgenBiometricReaderProvider();
    List<TemplateDTO> loaded = new ArrayList<>();
    for (int id = 1; id <= 3; id++) {
      loaded.add(template("fir-" + id, id));
    }
    reader.loadTemplates(loaded);
    reader.removeFromTemplates(loaded.get(0));
    TemplateDTO added = template("fir-novo", 0);
    reader.addToTemplates(added);

    assertThat(reader.identifyBiometricTemplate(reader.identify("fir-novo").orElseThrow())).isEqualTo(added.getInfo());
  }

  // info is a fresh random UUID, so each template can be told apart by it.
  static TemplateDTO template(String fir, int id) {
    TemplateDTO template = new TemplateDTO();
    template.setFir(fir);
    template.setInfo(UUID.randomUUID());
    template.setId(id);
    return template;
  }

  @Test
  void signatureKeyComesFromTheSettingForTheGivenOrOwnVersion() throws Exception {
    // Null and version 1 both read the v1 key from config.properties; the file has no v2 setting,
    // and version 2 must throw IllegalStateException.
    assertThat(EnSecrets.CLOCKING_EVENT_SIGNATURE_V1.getSecret(null)).isEqualTo("chave-de-teste");
    assertThat(EnSecrets.CLOCKING_EVENT_SIGNATURE_V1.getSecret(1L)).isEqualTo("chave-de-teste");
    assertThatThrownBy(() -> EnSecrets.CLOCKING_EVENT_SIGNATURE_V1.getSecret(2L))
        .isInstanceOf(IllegalStateException.class);
  }
}
