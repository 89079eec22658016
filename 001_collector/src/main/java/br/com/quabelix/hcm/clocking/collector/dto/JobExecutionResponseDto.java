package br.com.quabelix.hcm.clocking.collector.dto;

/**
 * DTO de resposta da execução do job de coleta de bilhetes.
 *
 * @param status Status da execução
 * @param message Mensagem descritiva do resultado
 * @param filesFound Número de arquivos encontrados
 * @param filesProcessed Número de arquivos processados
 * @param hasPendingFiles Indica se ainda há arquivos pendentes após a execução
 * @param retryDelaySeconds Delay antes da próxima execução, em segundos
 */
public record JobExecutionResponseDto(
    String status,
    String message,
    int filesFound,
    int filesProcessed,
    boolean hasPendingFiles,
    long retryDelaySeconds
) {}
