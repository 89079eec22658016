/*
 * Requests an upload slot from the platform's blob endpoint and sends a file's bytes to a target
 * URI. requestUpload posts the file name as JSON with a bearer token obtained through
 * AuthenticationService. If the failure looks like a 401, it forces a token refresh and repeats
 * the request once, returning the parsed response DTO. The caller then passes a location URI to
 * uploadFile, which PUTs the raw file. Each request opens and closes its own HTTP client, and the
 * class keeps no state beyond its injected collaborators.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.BlobServiceUploadRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.BlobServiceUploadResponseDto;
import br.com.quabelix.hcm.clocking.collector.exception.BlobServiceException;
import br.com.quabelix.hcm.clocking.collector.util.HttpResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.stereotype.Service;

/**
 * Service para gerenciar operações de Blob Service (upload de arquivos)
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class BlobServiceService {

    private final ObjectMapper objectMapper;
    /**
     * Supplies both the bearer token and the 401 detection and refresh used by the retry in
     * requestUpload.
     */
    private final AuthenticationService authenticationService;
    private final SeniorPlatformConfiguration platformConfig;

    /**
     * Solicita upload de arquivo para o blobService
     *
     * @param fileName Nome do arquivo
     * @return BlobServiceUploadResponseDto com dados de upload
     * @throws IOException Se houver erro na comunicação
     */
    public BlobServiceUploadResponseDto requestUpload(String fileName) throws IOException {
        log.debug("Solicitando upload para arquivo: {}", fileName);
        
        // Only RuntimeException is caught, so an IOException from the request propagates with no
        // retry.
        try {
            return doRequestUpload(fileName);
        } catch (RuntimeException e) {
            // Verifica se é erro 401 Unauthorized usando AuthenticationService
            if (authenticationService.isUnauthorizedError(e)) {
                log.warn("Erro 401 ao solicitar upload, renovando token e tentando novamente...");
                // This deletes the cached token and authenticates again, storing a new token. The
                // second doRequestUpload therefore reads that fresh token through getAuthToken.
                // Any failure of the second attempt propagates with no further retry.
                authenticationService.forceTokenRefresh();
                // Segunda tentativa com novo token
                return doRequestUpload(fileName);
            }
            throw e;
        }
    }

    /**
     * Executa a solicitação de upload
     */
    protected BlobServiceUploadResponseDto doRequestUpload(String fileName) throws IOException {
        String uploadUrl = platformConfig.getApiBaseUrl() + ApiConstants.ENDPOINT_BLOB_REQUEST_UPLOAD;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(uploadUrl);
            // The token is fetched per call, inside the retried method, so a retry always uses
            // whatever token is cached after the refresh.
            httpPost.setHeader(ApiConstants.HEADER_AUTHORIZATION, ApiConstants.BEARER_PREFIX + getAuthToken());
            httpPost.setHeader(ApiConstants.HEADER_CONTENT_TYPE, ApiConstants.CONTENT_TYPE_JSON);

            BlobServiceUploadRequestDto request = BlobServiceUploadRequestDto.builder()
                    .fileName(fileName)
                    .build();

            String jsonBody = objectMapper.writeValueAsString(request);
            httpPost.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));

            // The handler runs while the connection is open, so the body is read before the client
            // is closed by try-with-resources.
            return httpClient.execute(httpPost, this::handleUploadResponse);
        }
    }

    /**
     * Trata a resposta HTTP do upload.
     */
    protected BlobServiceUploadResponseDto handleUploadResponse(ClassicHttpResponse response) throws IOException {
        Integer statusCode = response.getCode();
        
        // Only an exact OK status counts as success here. Other success codes fall into the error
        // branch, unlike the range check used for the file PUT.
        if (ApiConstants.HTTP_OK.equals(statusCode)) {
            String responseBody = HttpResponseUtils.readResponseBody(response);
            BlobServiceUploadResponseDto uploadResponse = objectMapper.readValue(
                    responseBody,
                    BlobServiceUploadResponseDto.class);
            
            log.debug("Upload solicitado com sucesso. FileId: {}", uploadResponse.getFileId());
            return uploadResponse;
        } else {
            String errorBody = HttpResponseUtils.readResponseBody(response);
            log.error("Erro ao solicitar upload. Status: {}, Response: {}", statusCode, errorBody);
            throw new BlobServiceException("Falha ao solicitar upload: " + statusCode);
        }
    }

    /**
     * Faz upload do arquivo usando o locationURI
     *
     * @param file Arquivo a ser enviado
     * @param locationURI URI de destino do upload
     * @throws IOException Se houver erro na comunicação
     */
    public void uploadFile(File file, String locationURI) throws IOException {
        log.debug("Fazendo upload do arquivo {} para {}", file.getName(), locationURI);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPut httpPut = new HttpPut(locationURI);

            // The file is streamed as octet-stream with no authorization header. The request
            // relies solely on the given locationURI.
            httpPut.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));

            httpClient.execute(httpPut, response -> handleUploadFileResponse(response, file));
        }
    }

    /**
     * Trata a resposta HTTP do upload do arquivo.
     */
    protected Void handleUploadFileResponse(ClassicHttpResponse response, File file) throws IOException {
        Integer statusCode = response.getCode();
        
        // The lower bound is inclusive and the upper bound exclusive, so any status in that range
        // is accepted.
        if (statusCode >= ApiConstants.HTTP_SUCCESS_MIN && statusCode < ApiConstants.HTTP_SUCCESS_MAX) {
            log.debug("Upload realizado com sucesso para arquivo: {}", file.getName());
            // The response handler must return a value, so Void is satisfied with null.
            return null;
        } else {
            String errorBody = HttpResponseUtils.readResponseBody(response);
            log.error("Erro ao fazer upload. Status: {}, Response: {}", statusCode, errorBody);
            throw new BlobServiceException("Falha ao fazer upload: " + statusCode);
        }
    }

    /**
     * Obtém token de autenticação com retry automático em caso de falha
     *
     * @return Token de autenticação válido
     */
    String getAuthToken() {
        // A failed first attempt invalidates the cached token and authenticates once more before
        // any exception escapes.
        return authenticationService.getAuthTokenWithRetry();
    }
}
