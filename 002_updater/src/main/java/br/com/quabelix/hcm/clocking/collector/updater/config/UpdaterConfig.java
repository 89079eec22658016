package br.com.quabelix.hcm.clocking.collector.updater.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

/**
 * Configurações do updater carregadas do arquivo updater.properties.
 * <p>
 * Esta classe é responsável por carregar as configurações do updater,
 * incluindo a URL de atualização, classpath, classe principal e versão atual.
 * </p>
 */
@Getter
@Setter
@Log4j2
public class UpdaterConfig {

    static final String UPDATER_PROPERTIES = "updater.properties";
    static final String UPDATE_URL_PROPERTY = "updater.update.url";
    static final String CLASSPATH_PROPERTY = "updater.classpath";
    static final String MAINCLASS_PROPERTY = "updater.mainclass";
    static final String JAVA_HOME_ENV_PROPERTY = "updater.java_home_env";
    static final String APPLICATION_VERSION_PROPERTY = "updater.application.version";
    static final String TEST_MODE_PROPERTY = "updater.test.mode";
    static final String TEST_MODE_ENV_VAR = "UPDATER_TEST_MODE";

    private String updateUrl;
    private String classpath;
    private String mainClass;
    private String javaHomeEnv;
    private String applicationVersion;
    private boolean testMode;

    /**
     * Carrega as propriedades do arquivo updater.properties.
     * Se o arquivo não existir, usa os valores padrão.
     *
     * @throws IOException se houver erro ao carregar o arquivo
     */
    public void loadProperties() throws IOException {
        // Resolved against the working directory, so the file is looked up where the process was
        // started, not next to the JAR.
        Path propsPath = Paths.get(UPDATER_PROPERTIES);
        if (!Files.exists(propsPath)) {
            log.warn("Arquivo {} não encontrado. Usando valores padrão.", UPDATER_PROPERTIES);
            setDefaultProperties();
            return;
        }

        // The defaults below mirror setDefaultProperties, so a missing key behaves the same as a
        // missing file.
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(propsPath)) {
            props.load(is);
        }

        // Carregar configurações
        this.updateUrl = props.getProperty(UPDATE_URL_PROPERTY, "");
        this.classpath = props.getProperty(CLASSPATH_PROPERTY, "hcm-clocking-event-file-collector.jar");
        this.mainClass = props.getProperty(MAINCLASS_PROPERTY, "org.springframework.boot.loader.JarLauncher");
        this.javaHomeEnv = props.getProperty(JAVA_HOME_ENV_PROPERTY, "JAVA_HOME");
        this.applicationVersion = props.getProperty(APPLICATION_VERSION_PROPERTY, "unknown");

        // Ler testMode do arquivo de propriedades ou da variável de ambiente
        String testModeStr = props.getProperty(TEST_MODE_PROPERTY, System.getenv(TEST_MODE_ENV_VAR));
        // A key present in the file takes precedence; UPDATER_TEST_MODE is read only when the key
        // is absent. parseBoolean gives true only for "true" in any case, so null or any other
        // text yields false.
        this.testMode = Boolean.parseBoolean(testModeStr);

        log.debug("Propriedades carregadas: classpath={}, mainClass={}, version={}, testMode={}",
                classpath, mainClass, applicationVersion, testMode);
    }

    /**
     * Define propriedades padrão quando o arquivo não existe.
     */
    void setDefaultProperties() {
        this.updateUrl = "";
        this.classpath = "hcm-clocking-event-file-collector.jar";
        this.mainClass = "org.springframework.boot.loader.JarLauncher";
        this.javaHomeEnv = "JAVA_HOME";
        this.applicationVersion = "unknown";
        // With no file, the environment variable is the only source for test mode.
        this.testMode = Boolean.parseBoolean(System.getenv(TEST_MODE_ENV_VAR));
    }

    /**
     * Atualiza a versão da aplicação no arquivo updater.properties.
     *
     * @param newVersion a nova versão a ser gravada
     * @throws IOException se houver erro ao atualizar o arquivo
     */
    public void updateVersion(String newVersion) throws IOException {
        Path propsPath = Paths.get(UPDATER_PROPERTIES);

        // A missing file is not created, and applicationVersion is left unchanged in memory.
        if (!Files.exists(propsPath)) {
            log.warn("Arquivo {} não encontrado para atualizar versão", UPDATER_PROPERTIES);
            return;
        }

        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(propsPath)) {
            props.load(is);
        }

        String oldVersion = props.getProperty(APPLICATION_VERSION_PROPERTY);
        props.setProperty(APPLICATION_VERSION_PROPERTY, newVersion);

        // Salvar o arquivo atualizado
        try (OutputStream os = Files.newOutputStream(propsPath)) {
            // store rewrites the whole file. Original comments and key order are lost, and the
            // header plus a date comment line are written.
            props.store(os, "Updated by automatic update system");
        }

        log.debug("Versão atualizada no {}: {} -> {}",
                UPDATER_PROPERTIES, oldVersion, newVersion);
        // Set only after store returns, so an IOException leaves the field at its previous value.
        this.applicationVersion = newVersion;
    }
}
