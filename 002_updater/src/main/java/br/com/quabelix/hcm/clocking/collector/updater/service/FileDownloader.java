package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.extern.log4j.Log4j2;

/**
 * Serviço responsável por download de arquivos.
 * <p>
 * Faz download de arquivos de atualização usando arquivo temporário
 * para garantir integridade do download.
 * </p>
 */
@Log4j2
public class FileDownloader {

    /**
     * The final name is prefix + version + "-update.zip", e.g. version 1.2.3 gives
     * download-1.2.3-update.zip in the working directory. A null version gives
     * "download-null-update.zip".
     */
    static final String DOWNLOAD_FILE_PREFIX = "download-";
    static final String TEMP_EXTENSION = ".tmp";
    static final String UPDATE_ZIP_NAME = "update.zip";

    /**
     * Faz o download do arquivo de atualização.
     * Utiliza um arquivo temporário (.tmp) durante o download e depois renomeia.
     * Se o arquivo ZIP ja existe baixado localmente, não faz o download novamente.
     *
     * @param downloadUrl a URL para download
     * @param version a versão da atualização
     * @return o caminho do arquivo baixado
     * @throws IOException se houver erro no download
     */
    public Path downloadUpdate(String downloadUrl, String version) throws IOException {
        // Rejected before any file is created or checked.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            throw new IOException("URL de download não especificada");
        }

        log.info("Baixando atualização da versão {} de: {}", version, downloadUrl);

        // Nome do arquivo final: download-{version}-update.zip
        String finalZipName = DOWNLOAD_FILE_PREFIX + version + "-" + UPDATE_ZIP_NAME;
        Path finalZipPath = Paths.get(finalZipName);

        // Se o arquivo ZIP já existe localmente, não precisa baixar novamente
        if (Files.exists(finalZipPath)) {
            log.info("Arquivo ZIP {} já existe localmente, pulando download", finalZipName);
            return finalZipPath;
        }

        // Nome do arquivo temporário: download-{version}-update.zip.tmp
        String tempZipName = DOWNLOAD_FILE_PREFIX + version + "-" + UPDATE_ZIP_NAME + TEMP_EXTENSION;
        Path tempZipPath = Paths.get(tempZipName);

        log.info("Baixando arquivo ZIP temporário: {}", tempZipName);

        // Fazer o download para o arquivo temporário
        URL fileUrl = new URL(downloadUrl);
        try (InputStream in = fileUrl.openStream()) {
            // REPLACE_EXISTING overwrites a partial .tmp left by an earlier failed run. A failure
            // here leaves the .tmp in place and the final name absent.
            Files.copy(in, tempZipPath, StandardCopyOption.REPLACE_EXISTING);
        }

        // Renomear o arquivo temporário para o nome final
        log.info("Download completo, renomeando {} -> {}", tempZipName, finalZipName);
        // The final name appears only after the copy completed.
        Files.move(tempZipPath, finalZipPath, StandardCopyOption.REPLACE_EXISTING);

        log.info("Arquivo ZIP {} baixado com sucesso", finalZipName);

        return finalZipPath;
    }
}
