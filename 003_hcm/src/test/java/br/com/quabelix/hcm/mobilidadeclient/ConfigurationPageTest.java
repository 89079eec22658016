/*
 * Starts the client on a random port and runs the inline script of the static index page under
 * Node.js against it. The script calls the page's salvarConfiguracao twice, with tenant "empresa"
 * and then "outra". The second save must rewrite the stored row rather than add another, so
 * exactly one configuration, with tenant "outra", is expected.
 */
package br.com.quabelix.hcm.mobilidadeclient;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/** O script da página, rodado pelo Node.js contra o client: a tela de configuração grava a configuração. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "spring.datasource.url=jdbc:h2:mem:client-page",
    "mobilidade.platform.url=http://127.0.0.1:9/rest/",
    "mobilidade.platform.anonymous-url=http://127.0.0.1:9/anonymous/"})
class ConfigurationPageTest {

  /** Um documento mínimo para o script da página; salva a configuração duas vezes, como pela tela. */
  static final String PAGE = """
      const html = require('fs').readFileSync(process.argv[2], 'utf8');
      const elemento = () => ({ textContent: '', appendChild() {} });
      global.document = { cookie: '', getElementById: elemento, createElement: elemento };
      global.location = new URL(process.argv[1]);
      global.window = { addEventListener() {} };
      const formulario = tenant => ({ cnpj: { value: '12345678000199' }, tenant: { value: tenant },
        domain: { value: 'empresa.com.br' }, appKey: { value: 'chave' }, appSecret: { value: 'segredo' } });
      eval(html.substring(html.indexOf('<script>') + 8, html.lastIndexOf('</script>'))
        + `; (async () => { for (const t of ['empresa', 'outra']) {
             await salvarConfiguracao({ preventDefault() {}, target: formulario(t) }); } })()`);
      """;

  @LocalServerPort
  int port;
  @Autowired
  ConfigurationRepository configurationRepository;

  // Writes the same config.properties as ClientContextTest, so the file exists before this class's
  // context is built.
  @BeforeAll
  static void configProperties() throws Exception {
    ClientContextTest.configProperties();
  }

  @Test
  void savingTheConfigurationAgainRewritesTheOneRow() throws Exception {
    // Resolves the page from the test classpath to a file path that Node.js can read.
    String page = Paths.get(getClass().getResource("/static/index.html").toURI()).toString();
    // With -e, process.argv[1] is the first argument after the script, so the script receives the
    // base URL as argv[1] and the page path as argv[2]. inheritIO sends Node's output to the test
    // log.
    Process node = new ProcessBuilder("node", "-e", PAGE, "http://127.0.0.1:" + port + "/", page).inheritIO().start();

    // The 60-second limit fails the test instead of hanging if the script never ends; a nonzero
    // exit code fails it too.
    assertThat(node.waitFor(60, TimeUnit.SECONDS)).isTrue();
    assertThat(node.exitValue()).isZero();
    assertThat(configurationRepository.findAll()).singleElement()
        .extracting(ConfigurationEntity::getTenant).isEqualTo("outra");
  }
}
