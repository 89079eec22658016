package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.FileProcessingConfiguration;
import br.com.quabelix.hcm.clocking.collector.config.SeniorPlatformConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.entity.ConfigurationEntity;
import br.com.quabelix.hcm.clocking.collector.repository.ConfigurationRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serviço para gerenciamento de configurações da aplicação.
 */
@Service
@Log4j2
public class ConfigurationService {

    private static final String MASKED_SECRET = "***";

    /**
     * Configuration is append-only: every save inserts a new row, and all reads take the row with
     * the newest configuredDate as the current one.
     */
    private final ConfigurationRepository configurationRepository;
    private final StringEncryptor stringEncryptor;
    private final SeniorPlatformConfiguration platformConfig;
    private final ObjectProvider<FileProcessingConfiguration> fileProcessingConfigurationProvider;
    private AuthenticationService authenticationService;

    public ConfigurationService(
            ConfigurationRepository configurationRepository,
            @Qualifier("jasyptStringEncryptor") StringEncryptor stringEncryptor,
            SeniorPlatformConfiguration platformConfig,
            ObjectProvider<FileProcessingConfiguration> fileProcessingConfigurationProvider) {
        this.configurationRepository = configurationRepository;
        this.stringEncryptor = stringEncryptor;
        this.platformConfig = platformConfig;
        this.fileProcessingConfigurationProvider = fileProcessingConfigurationProvider;
        // Starts null because the authentication service is wired later through the setter; every
        // use checks for null first, so without it saves still work and only skip the token
        // invalidation.
        this.authenticationService = null;
    }

    /**
     * Injeção opcional do AuthenticationService (null-safe).
     *
     * @param authenticationService serviço de autenticação (pode ser null)
     */
    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * Verifica se existe alguma configuração salva.
     *
     * @return true se configurado, false caso contrário
     */
    public boolean isConfigured() {
        // True as soon as any row exists, even one whose key or tenant is null; completeness is
        // not checked here.
        return configurationRepository.findFirstByOrderByConfiguredDateDesc().isPresent();
    }

    /**
     * The returned DTO always carries the masked secret, so it is fit for display but cannot be
     * sent back to authenticate.
     */
    public Optional<ConfigurationDto> getConfiguration() {
        return configurationRepository.findFirstByOrderByConfiguredDateDesc()
                .map(this::toDto);
    }

    @Transactional
    public ConfigurationDto saveConfiguration(ConfigurationDto configurationDto) {
        log.debug("Salvando configuração da aplicação");

        // Null when nothing has been saved yet; the steps below then fall back to defaults, or
        // fail if no secret is given.
        ConfigurationEntity latest = configurationRepository.findFirstByOrderByConfiguredDateDesc()
                .orElse(null);

        String encryptedAppSecret;
        // A blank or whitespace-only secret, or the masked "***" from toDto sent back, counts as
        // not given, so the stored one is kept.
        if (configurationDto.getAppSecret() != null && !configurationDto.getAppSecret().trim().isEmpty()
                && !MASKED_SECRET.equals(configurationDto.getAppSecret().trim())) {
            // Se appSecret foi fornecido, atualiza
            encryptedAppSecret = stringEncryptor.encrypt(configurationDto.getAppSecret().trim());
            log.debug("AppSecret fornecido - será atualizado");
        } else {
            // Se appSecret não foi fornecido, mantém o valor existente
            if (latest == null || latest.getAppSecret() == null) {
                throw new IllegalArgumentException("AppSecret é obrigatório para nova configuração");
            }
            // Already encrypted, so it is copied as it is and not encrypted a second time.
            encryptedAppSecret = latest.getAppSecret();
            log.debug("AppSecret não fornecido - mantendo valor existente");
        }

        // The interval is resolved first because resolveCron needs the final interval to build its
        // fallback expression.
        Integer scheduleIntervalMinutes = resolveInterval(configurationDto, latest);
        String scheduleCron = resolveCron(configurationDto, scheduleIntervalMinutes, latest);

        ConfigurationEntity entity = ConfigurationEntity.builder()
                .appKey(configurationDto.getAppKey())
                .appSecret(encryptedAppSecret)
                .tenantName(configurationDto.getTenantName())
                .scheduleIntervalMinutes(scheduleIntervalMinutes)
                .scheduleCron(scheduleCron)
                .configuredDate(LocalDateTime.now())
                .build();

        ConfigurationEntity saved = configurationRepository.save(entity);
        log.debug("Configuração salva com sucesso. ID: {}", saved.getId());

        // Invalidar cache de token quando configuração é alterada
        if (authenticationService != null) {
            // Invalidated after the save so the next login reads the new credentials, not a token
            // issued for the old key or tenant.
            authenticationService.invalidateToken();
            log.debug("Cache de token invalidado devido à mudança de configuração");
        }

        // Does nothing when no FileProcessingConfiguration bean is available; the new schedule
        // then only applies where the cron is read again.
        fileProcessingConfigurationProvider.ifAvailable(fpc -> fpc.rescheduleWithCron(scheduleCron));
        log.debug("Scheduler re-agendado com nova expressão cron: {}", scheduleCron);

        return toDto(saved);
    }

    /**
     * Throws IllegalStateException both when nothing is configured and when decryption fails, so
     * callers cannot tell a missing row from a wrong encryptor password by the exception type.
     */
    public String getDecryptedAppSecret() {
        return configurationRepository.findFirstByOrderByConfiguredDateDesc()
                .map(config -> {
                    try {
                        return stringEncryptor.decrypt(config.getAppSecret());
                    } catch (Exception e) {
                        log.error("Erro ao descriptografar appSecret. Verifique se a variável de ambiente JASYPT_ENCRYPTOR_PASSWORD está configurada corretamente.", e);
                        throw new IllegalStateException("Falha ao descriptografar credenciais. Verifique a configuração do Jasypt.", e);
                    }
                })
                .orElseThrow(() -> new IllegalStateException("Configuração não encontrada"));
    }

    /**
     * Retorna configuração com credenciais descriptografadas para uso interno.
     *
     * @return Optional com DTO completo incluindo credenciais descriptografadas, ou empty se não houver configuração
     */
    public Optional<ConfigurationDto> getConfigurationWithCredentials() {
        // Empty only when no row exists; a row that fails to decrypt throws instead of giving an
        // empty result.
        return configurationRepository.findFirstByOrderByConfiguredDateDesc()
                .map(this::buildConfigurationWithDecryptedSecret);
    }

    /**
     * Constrói DTO de configuração com credenciais descriptografadas.
     *
     * @param entity entidade de configuração
     * @return DTO com appSecret descriptografado
     */
    private ConfigurationDto buildConfigurationWithDecryptedSecret(ConfigurationEntity entity) {
        // The plaintext secret is held in the DTO, so this result must not reach any response that
        // is shown to users.
        String decryptedSecret = decryptAppSecret(entity.getAppSecret());
        return ConfigurationDto.builder()
                .appKey(entity.getAppKey())
                .appSecret(decryptedSecret)
                .tenantName(entity.getTenantName())
                .apiBaseUrl(platformConfig.getApiBaseUrl())
                .scheduleCron(entity.getScheduleCron())
                .scheduleIntervalMinutes(entity.getScheduleIntervalMinutes())
                .build();
    }

    /**
     * Descriptografa o appSecret de uma configuração.
     *
     * @param encryptedSecret appSecret criptografado
     * @return appSecret descriptografado
     */
    private String decryptAppSecret(String encryptedSecret) {
        try {
            return stringEncryptor.decrypt(encryptedSecret);
        } catch (Exception e) {
            log.error("Erro ao descriptografar appSecret para configuração. Verifique se a variável de ambiente JASYPT_ENCRYPTOR_PASSWORD está configurada corretamente.", e);
            throw new IllegalStateException("Falha ao descriptografar credenciais. Verifique a configuração do Jasypt.", e);
        }
    }

    /**
     * Converte configuração para DTO sem credenciais sensíveis.
     *
     * @param entity entidade de configuração
     * @return DTO sem appSecret
     */
    ConfigurationDto toDto(ConfigurationEntity entity) {
        return ConfigurationDto.builder()
                .appKey(entity.getAppKey())
                .appSecret(MASKED_SECRET)
                .tenantName(entity.getTenantName())
                .apiBaseUrl(platformConfig.getApiBaseUrl())
                .scheduleCron(entity.getScheduleCron())
                .scheduleIntervalMinutes(entity.getScheduleIntervalMinutes())
                .build();
    }

    /**
     * Permite atualizar apenas o agendamento utilizando o último registro salvo como base.
     *
     * @param intervalMinutes intervalo em minutos (opcional)
     * @param parallelProcessingFlag flag não utilizada
     */
    @Transactional
    public ConfigurationDto updateSchedule(Integer intervalMinutes, Boolean parallelProcessingFlag) {
        // Schedule updates need an existing configuration because the credentials are copied from
        // the latest row.
        ConfigurationEntity latest = configurationRepository.findFirstByOrderByConfiguredDateDesc()
                .orElseThrow(() -> new IllegalStateException("Configuração não encontrada para atualizar agendamento"));

        // The unused flag is ignored. An empty DTO makes resolveInterval fall back to the stored
        // interval, then to the default.
        Integer resolvedInterval = intervalMinutes != null
                ? intervalMinutes
                : resolveInterval(ConfigurationDto.builder().build(), latest);

        // Always rebuilds the cron from the interval, so a custom cron saved earlier is replaced
        // here, unlike in saveConfiguration.
        String resolvedCron = buildCron(resolvedInterval);

        ConfigurationEntity entity = ConfigurationEntity.builder()
                .appKey(latest.getAppKey())
                .appSecret(latest.getAppSecret())
                .tenantName(latest.getTenantName())
                .scheduleIntervalMinutes(resolvedInterval)
                .scheduleCron(resolvedCron)
                .configuredDate(LocalDateTime.now())
                .build();

        ConfigurationEntity saved = configurationRepository.save(entity);
        log.info("Agendamento atualizado com intervalo {} minutos. Nova expressão cron: {}", resolvedInterval, resolvedCron);

        // Invalidar cache de token quando configuração é alterada
        if (authenticationService != null) {
            authenticationService.invalidateToken();
            log.debug("Cache de token invalidado devido à atualização do agendamento");
        }

        fileProcessingConfigurationProvider.ifAvailable(fpc -> fpc.rescheduleWithCron(resolvedCron));

        return toDto(saved);
    }

    /**
     * Precedence: value in the DTO, then the stored value, then the default. No range check is
     * done here; buildCron rejects a value outside 1 to 60.
     */
    Integer resolveInterval(ConfigurationDto dto, ConfigurationEntity latest) {
        if (dto.getScheduleIntervalMinutes() != null) {
            return dto.getScheduleIntervalMinutes();
        }
        if (latest != null && latest.getScheduleIntervalMinutes() != null) {
            return latest.getScheduleIntervalMinutes();
        }
        return FileProcessingConfiguration.DEFAULT_INTERVAL_MINUTES;
    }

    /**
     * Precedence: explicit cron, then a cron built from an interval given in the DTO, then the
     * stored cron, then a cron built from the resolved interval. Keeping the stored cron lets
     * edits to other fields keep a custom schedule.
     */
    String resolveCron(ConfigurationDto dto, Integer intervalMinutes, ConfigurationEntity latest) {
        // Se cron foi fornecido explicitamente, usar ele
        if (dto.getScheduleCron() != null && !dto.getScheduleCron().isBlank()) {
            return dto.getScheduleCron();
        }

        // Se intervalo foi fornecido no DTO, usar o intervalMinutes já resolvido
        if (dto.getScheduleIntervalMinutes() != null) {
            return buildCron(intervalMinutes);
        }

        // Se intervalo não foi fornecido no DTO, tentar usar cron existente do latest
        // (para preservar cron personalizado quando apenas outros campos são atualizados)
        if (latest != null && latest.getScheduleCron() != null && !latest.getScheduleCron().isBlank()) {
            return latest.getScheduleCron();
        }

        // Fallback: gerar cron baseado no intervalo resolvido
        return buildCron(intervalMinutes);
    }

    String buildCron(Integer intervalMinutes) {
        Integer safeInterval = intervalMinutes != null
                ? intervalMinutes
                : FileProcessingConfiguration.DEFAULT_INTERVAL_MINUTES;
        // A minute step outside 1 to 60 would run hourly or give an invalid cron.
        if (safeInterval < ApiConstants.MIN_SCHEDULE_INTERVAL_MINUTES || safeInterval > ApiConstants.MAX_SCHEDULE_INTERVAL_MINUTES) {
            throw new IllegalArgumentException("Intervalo deve estar entre 1 e 60 minutos");
        }
        return "0 */" + safeInterval + " * * * ?";
    }
}
