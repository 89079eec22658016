package br.com.quabelix.hcm.mobilidadeclient.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Esta é uma aplicação simples que irá rodar o metodo main da classe que está no arquivo de propriedades(updater.mainclass)
 * e, quando solicitado, irá descompactar o arquivo download.zip para atualizar a aplicação.
 * Para atualizar a aplicação é necessário substituir alguns arquivos temporários localizados no arquivo do updater.properties
 */
public class UpdaterMain implements Runnable {

    /**
     * O arquivo de properties da aplicação
     */
    private static Properties properties = new Properties(); // propriedades da aplicação

    /**
     * Valor utilizado para quando se deseja que o updater aplique uma versão mais nova do zip
     */
    private static final int EXIT_CODE_FOR_UPDATE = 99;

    /**
     * Código usado para sinalizar que o updater deve finalizar
     */
    private static final int SHUTDOWN_CODE = 98;

    /**
     * Variáveis de ambiente e propriedade usadas para localizar o java que roda a aplicação
     */
    private static final String JAVA_HOME_MOB = "JAVA_HOME_MOB";
    private static final String JAVA_HOME_ENV = "JAVA_HOME";
    private static final String JAVA_CUSTOM_ENVIRONMENT = "updater.java_home_env";

    /**
     * O nome do arquivo .zip com a atualização
     */
    private static final String DOWNLOAD_FILE_NAME = "download.zip";
    /**
     * O nome da pasta onde os arquivos serão extraídos
     */
    private static final String UNZIP_FOLDER = "download";
    /**
     * O buffer usado para fazer a extração da pasta baixada(.zip)
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * O nome do arquivo de propriedades
     */
    private static final String PROPERTIES_FILE = "updater.properties";
    /**
     * A propriedade que contém a lista dos arquivos que serão copiados dentro do arquivo de properties
     */
    private static final String FILES_TO_COPY_PROPERTIES = "updater.copy.files";

    /**
     * Instancia estática do updater
     */
    private static UpdaterMain updaterMain;

    /**
     * Referencia para o processo gerado pelo update.
     */
    private Process process;
    /**
     * Thread para rodar a aplicação
     */
    private Thread thread;
    /**
     * thread safe para gerenciar a execução dessa thread
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * O numero maximo de tentativas em que o updater vai tentar reiniciar a aplicação caso alguma exception seja lançada
     */
    private static final long MAX_ATTEMPTS = 3;

    /**
     * numero de tentativas que falharam para rodar a aplicação
     */
    private long updateAttemptsFailed = 0;

    static {
        // The path is relative to the working directory. If loading fails, class initialization
        // fails, and main never runs.
        File file = new File(PROPERTIES_FILE);
        try (FileInputStream fis = new FileInputStream(file)) {
            properties.load(fis);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ponto inicial da aplicação.
     * @param args
     */
    public static void main(String[] args) {
        // Running with no arguments behaves the same as "-start". Unknown arguments do nothing.
        if(args.length > 0) {
            switch (args[0]) {
                case "-start":
                    start();
                    break;
                case "-stop":
                    updaterMain.stop();
                    break;
            }
        } else {
            start();
        }
    }

    /**
     * extrai um arquivo a partir de um InputStream
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    private static void extractFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read;
        while ((read = inputStream.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }

    /**
     * Obtém os arquivos que serão copiados a partir do properties
     * @return
     * @throws IOException
     */
    private static String[] getFilesToCopy() throws IOException {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(UNZIP_FOLDER + File.separator + PROPERTIES_FILE)) {
            prop.load(fis);
            String propertyValue = prop.getProperty(FILES_TO_COPY_PROPERTIES);
            // The list is separated by ";". For example, "a.jar;lib/b.jar" gives two names. Each
            // name is used both under the download folder and relative to the working directory.
            return propertyValue.split(";");
        }
    }

    /**
     * Copia um arquivo para outro a partir de um File
     * @param source
     * @param dest
     * @throws IOException
     */
    private static void copyFile(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copia todos os arquivos sobre os temporários
     * @throws IOException
     */
    private static void copyFiles() throws IOException {
        String[] files = getFilesToCopy();
        for(String strFile : files) {
            File file = new File(UNZIP_FOLDER + File.separator + strFile);
            // Names in the list that the update does not contain are skipped, and the current file
            // stays in place.
            if(file.exists()) {
                copyFile(file, new File(strFile));
            }
        }
    }

    /**
     * Deleta uma pasta e suas sub-pastas
     * @param file
     */
    private static void deleteDirectory(File file) {
        if(file.isDirectory()) {
            for(File f : file.listFiles()) {
                deleteDirectory(f);
            }
        }
        // Children are removed first because a directory must be empty before it can be deleted. A
        // failure is only logged and does not stop the update.
        if(!file.delete()) {
            System.out.println("Não foi possível deletar o arquivo" + file.getName());
        }
    }

    /**
     * Descompacta um .zip em uma pasta
     * @throws IOException
     */
    private static void unzip() throws IOException {
        ZipFile zipFile = new ZipFile(new File(DOWNLOAD_FILE_NAME));
        try {
            // Resolved once, so both sides of the containment check compare canonical paths with
            // ".." and links already resolved.
            String unzipFolderPath = new File(UNZIP_FOLDER).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = UNZIP_FOLDER + File.separator + entry.getName();
                File entryOutputFile = new File(entryName);
                String entryOutputPath = entryOutputFile.getCanonicalPath();
                // Rejects entries whose resolved path leaves the extraction folder, such as
                // "../x". Equality allows an entry that names the folder itself. The appended
                // separator keeps a sibling like "download2" from passing as a prefix match of
                // "download".
                if (!entryOutputPath.equals(unzipFolderPath)
                        && !entryOutputPath.startsWith(unzipFolderPath + File.separator)) {
                    throw new IOException("Entrada do zip fora da pasta de destino: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    entryOutputFile.mkdirs();
                } else {
                    // A zip may list a file without listing its directory first, so the parent
                    // folders are created here.
                    entryOutputFile.getParentFile().mkdirs();
                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         FileOutputStream fileOutputStream = new FileOutputStream(entryOutputFile);
                         OutputStream outputStream = new BufferedOutputStream(fileOutputStream)) {
                        extractFile(inputStream, outputStream);

                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Construtor inicia a thread, e adiciona uma shutdown hook para encerrar a thread
     */
    public UpdaterMain() {
        // The hook clears the running flag and interrupts the worker, so the loop does not start
        // the application again during JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop()));
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Inicializa o atualizador.
     */
    public static synchronized void start() {
        updaterMain = new UpdaterMain();
    }

    /**
     * Faz a parada da thread
     */
    public void stop() {
        running.set(false);
        // The interrupt wakes the thread from waitFor. The cleared flag then ends the while loop.
        thread.interrupt();
    }

    /**
     * Termina o processo de uma aplicação que está rodando.
     */
    private void destroyProcess() {
        if(process != null) {
            process.destroy();
            process = null;
        }
    }

    /**
     * metodos roda a aplicação, espera ela terminar e faz a atualização de pastas.
     */
    @Override
    public void run() {
        while (running.get()) {
            try {
                String classPath = properties.getProperty("updater.classpath");
                String className = properties.getProperty("updater.mainclass");
                // o processBuilder irá criar uma nova jvm que irá rodar o metodo main da aplicação
                ProcessBuilder builder = new ProcessBuilder(getJavaExec(), "-classpath", classPath, "-Dlog4j.configurationFile=log4j2.xml", className, "-start");
                builder.inheritIO();
                // Ends any leftover child before starting a new one, so at most one application
                // process is referenced.
                destroyProcess();
                process = builder.start();
                // esse trecho aguarda o processo rodar a aplicação finalizar
                int code = process.waitFor();
                process.destroy();
                process = null;
                // irá descompactar a nova atualização e copiar os arquivos para as pastas temporarias
                if(code == EXIT_CODE_FOR_UPDATE) {
                    unzip();
                    copyFiles();
                    deleteDirectory(new File(UNZIP_FOLDER));
                } else if(code == SHUTDOWN_CODE) {
                    // Exit code 98 ends this JVM as well. This triggers the shutdown hook, which
                    // calls stop.
                    System.exit(0);
                }
                // Reached after any child run that completes, so the counter only counts
                // consecutive failures.
                updateAttemptsFailed = 0;
            } catch (IOException | InterruptedException e) {
                destroyProcess();
                updateAttemptsFailed++;
                // se exceder o número máximo de tentativas ele dará um erro
                if(updateAttemptsFailed > MAX_ATTEMPTS) {
                    throw new RuntimeException("Não foi possível iniciar a aplicação", e);
                }
            }
        }
    }

    private String getJavaExec() {
        Optional<String> javaHome = getJavaHome();
        if(javaHome.isPresent()) {
            // For example, a home of C:\jdk gives C:\jdk\bin\java.
            return javaHome.get() + "\\bin\\java";
        }
        return "java";
    }

    private Optional<String> getConfigProperty(String propertyName) {
        String propertyValue = properties.getProperty(propertyName);
        // Blank or whitespace-only values count as absent, so the next source in the lookup order
        // is tried.
        if (propertyValue != null && !propertyValue.trim().isEmpty()) {
            return Optional.of(propertyValue);
        }
        return Optional.empty();
    }

    private Optional<String> getSystemEnvironmentVar(String propertyName) {
        String propertyValue = System.getenv(propertyName);
        if (propertyValue != null && !propertyValue.trim().isEmpty()) {
            return Optional.of(propertyValue);
        }
        return Optional.empty();
    }

    private Optional<String> getJavaHome() {
        // Lookup order: the environment variable named by updater.java_home_env, then
        // JAVA_HOME_MOB, then JAVA_HOME. If none of these is set, "java" is resolved by the OS.
        Optional<String> property = getConfigProperty(JAVA_CUSTOM_ENVIRONMENT);
        if (property.isPresent()) {
            property = getSystemEnvironmentVar(property.get());
        }
        if(!property.isPresent()) {
            property = getSystemEnvironmentVar(JAVA_HOME_MOB);
            if (!property.isPresent()) {
                property = getSystemEnvironmentVar(JAVA_HOME_ENV);
                if (!property.isPresent()) {
                    System.out.println("JAVA_HOME: using default (OS configured)");
                    return Optional.empty();
                }
            }
        }
        System.out.println("JAVA_HOME: " + property.get());
        return property;
    }
}
