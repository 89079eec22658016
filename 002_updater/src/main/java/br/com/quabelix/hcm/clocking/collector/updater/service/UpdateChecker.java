/*
 * Decides whether a newer build should be fetched by reading a remote properties file, and counts
 * attempts in memory for this instance only. checkForUpdates checks the configured URL and allows
 * up to 3 checks per day. It then loads the version, download URL, SHA-256 and release date into
 * fields that callers read through the getters. Each fetch, successful or not, counts toward that
 * daily limit. An update is wanted when the remote version differs from the current one and either
 * force_update is "true" or today is within 14 days of the release. A separate per-version
 * counter, kept by canAttemptVersion and recordUpdateAttempt, limits download tries per version
 * per day.
 */
package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.InputStream;
import java.net.IDN;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class UpdateChecker {

    static final String PROPERTIES_VERSION = "version";
    static final String PROPERTIES_URL = "new_url";
    static final String PROPERTIES_RELEASE_DATE = "release_date";
    static final String PROPERTIES_SHA256 = "sha256";
    static final String PROPERTIES_FORCE_UPDATE = "force_update";
    /**
     * Counts remote checks made by checkForUpdates, not downloads.
     */
    static final int MAX_ATTEMPTS_UPDATE_DAILY = 3;
    static final int MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY = 3;
    /**
     * Exclusive end: for a release on day D, checks pass through D+13 and fail from D+14 on.
     */
    static final int UPDATE_WINDOW_DAYS = 14;

    private final String updateUrl;
    @Setter
    @Getter
    private String currentVersion;

    @Getter
    private String remoteVersion;

    @Getter
    private String downloadUrl;

    @Getter
    private String expectedSha256;

    /**
     * Mirrors today's entry in attemptsUpdates; it is set back to 0 when today has no entry.
     */
    private int attemptsUpdateToday;

    /**
     * Keyed by day. When a new day starts, only the entry for the previous day is removed.
     */
    private HashMap<LocalDate, Integer> attemptsUpdates = new HashMap<>();

    /**
     * A version's count is valid only while its date in lastAttemptDatePerVersion is today.
     */
    private HashMap<String, Integer> updateAttemptsPerVersion = new HashMap<>();
    private HashMap<String, LocalDate> lastAttemptDatePerVersion = new HashMap<>();

    public UpdateChecker(String updateUrl, String currentVersion) {
        this.updateUrl = updateUrl;
        this.currentVersion = currentVersion;
    }

    /**
     * Verifica se há atualizações disponíveis
     *
     * @return true se uma nova versão foi encontrada e deve ser baixada
     */
    public boolean checkForUpdates() {
        // An unusable URL returns before any attempt is counted, so it does not use up the daily
        // limit.
        if (!isUpdateUrlValid()) {
            return false;
        }

        int attemptsToday = getAttemptsToday();
        if (attemptsToday >= MAX_ATTEMPTS_UPDATE_DAILY) {
            log.info("Limite de tentativas de atualização atingido hoje ({}/{})", attemptsToday, MAX_ATTEMPTS_UPDATE_DAILY);
            return false;
        }

        return fetchAndCheckRemoteUpdate(attemptsToday);
    }

    protected boolean isUpdateUrlValid() {
        if (updateUrl == null || updateUrl.isEmpty()) {
            log.debug("URL de atualização não configurada. Pulando verificação.");
            return false;
        }

        // Only the prefix is checked, so https passes as well, while other schemes are rejected.
        if (!updateUrl.startsWith("http")) {
            log.error("URL de atualização inválida (deve iniciar com http/https): {}", updateUrl);
            return false;
        }

        return true;
    }

    protected boolean fetchAndCheckRemoteUpdate(int attemptsToday) {
        try {
            URL url = new URL(updateUrl);
            // Rebuilds the address with the host converted by IDN.toASCII, so an internationalized
            // host name becomes its ASCII form. The multi-argument URI constructor also quotes
            // characters that are illegal in the path or query.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), IDN.toASCII(url.getHost()), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            log.info("Verificando atualizações em: {} (tentativa {}/{})", updateUrl, attemptsToday + 1, MAX_ATTEMPTS_UPDATE_DAILY);

            Properties remoteProps = new Properties();
            try (InputStream input = uri.toURL().openStream()) {
                remoteProps.load(input);
            }

            // These fields are overwritten on every successful read, even when no update is
            // wanted. Missing keys leave them null.
            remoteVersion = remoteProps.getProperty(PROPERTIES_VERSION);
            downloadUrl = remoteProps.getProperty(PROPERTIES_URL);
            expectedSha256 = remoteProps.getProperty(PROPERTIES_SHA256);
            // A missing or unparsable date falls back to today, which keeps the window open.
            LocalDate releaseDate = getReleaseDate(remoteProps);

            log.info("Versão remota: {}, Versão local: {}", remoteVersion, currentVersion);
            log.info("Data de release: {}, Janela de atualização até: {}", releaseDate, releaseDate.plusDays(UPDATE_WINDOW_DAYS));

            boolean shouldUpdate = mustAttemptUpdateVersion(remoteVersion, releaseDate, attemptsToday, remoteProps);

            if (shouldUpdate) {
                log.info("Nova versão disponível: {} -> {}", currentVersion, remoteVersion);
            } else {
                log.debug("Sem atualização necessária");
            }

            // Counted after the decision, so a check that finds nothing still uses an attempt.
            // After three such checks in a day, the next call stops at the limit test in
            // checkForUpdates.
            incrementAttempts();
            return shouldUpdate;

        } catch (Exception e) {
            log.warn("Erro ao verificar atualizações: {}", e.getMessage());
            // Failed fetches count too, so an unreachable server cannot be polled more than 3
            // times a day.
            incrementAttempts();
            return false;
        }
    }

    int getAttemptsToday() {
        LocalDate today = LocalDate.now();
        // No entry for today means a new day, so the count starts again from 0.
        if (attemptsUpdates.get(today) == null) {
            attemptsUpdates.remove(today.minusDays(1));
            attemptsUpdateToday = 0;
            return attemptsUpdateToday;
        }
        return attemptsUpdates.get(today);
    }

    void incrementAttempts() {
        LocalDate today = LocalDate.now();
        // Going through getAttemptsToday makes the first increment of a day yield 1, not
        // yesterday's count plus 1.
        attemptsUpdateToday = getAttemptsToday() +1;
        attemptsUpdates.put(today, attemptsUpdateToday);
        log.debug("Tentativas de atualização hoje: {}/{}", attemptsUpdateToday, MAX_ATTEMPTS_UPDATE_DAILY);
    }

    LocalDate getReleaseDate(Properties properties) {
        String releaseDateStr = properties.getProperty(PROPERTIES_RELEASE_DATE);

        if (releaseDateStr != null && !releaseDateStr.isEmpty()) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // Expects a strict ISO date, for example "2" digits each for month and day after a
                // four-digit year; anything else falls back to today.
                return LocalDate.parse(releaseDateStr, formatter);
            } catch (Exception e) {
                log.warn("Erro ao parsear data de release '{}', usando data atual: {}", releaseDateStr, e.getMessage());
                return LocalDate.now();
            }
        } else {
            log.debug("Data de release não informada, usando data atual");
            return LocalDate.now();
        }
    }

    boolean mustAttemptUpdateVersion(String remoteVersion, LocalDate releaseDate, int attemptsToday, Properties properties) {
        // Version equality is tested first, so force_update cannot trigger a reinstall of the same
        // version.
        if (!isVersionDifferent(remoteVersion)) {
            return false;
        }

        if (isForcedUpdate(properties)) {
            log.info("Atualização forçada ativada - bypassing regras de janela e tentativas");
            return true;
        }

        return isWithinUpdateWindow(releaseDate) && attemptsToday < MAX_ATTEMPTS_UPDATE_DAILY;
    }

    protected boolean isVersionDifferent(String remoteVersion) {
        if (remoteVersion == null || remoteVersion.equals(currentVersion)) {
            log.debug("Mesma versão (local={}, remota={})", currentVersion, remoteVersion);
            return false;
        }
        return true;
    }

    protected static boolean isForcedUpdate(Properties properties) {
        String forceUpdate = properties.getProperty(PROPERTIES_FORCE_UPDATE);
        // Only "true", ignoring case, forces the update; an absent key gives null and so false.
        return "true".equalsIgnoreCase(forceUpdate);
    }

    protected boolean isWithinUpdateWindow(LocalDate releaseDate) {
        LocalDate windowEnd = releaseDate.plusDays(UPDATE_WINDOW_DAYS);
        LocalDate today = LocalDate.now();

        if (!today.isBefore(windowEnd)) {
            log.info("Fora da janela de atualização (release: {}, janela até: {}, hoje: {})",
                releaseDate, windowEnd, today);
            return false;
        }
        return true;
    }

    /**
     * Verifica se pode tentar atualizar para uma versão específica hoje
     *
     * @param version versão a ser verificada
     * @return true se ainda não atingiu o limite de tentativas diárias
     */
    public boolean canAttemptVersion(String version) {
        if (version == null || version.isEmpty()) {
            log.warn("Versão inválida para verificar tentativas");
            return false;
        }

        LocalDate lastAttempt = lastAttemptDatePerVersion.get(version);
        Integer attempts = updateAttemptsPerVersion.getOrDefault(version, 0);

        // A count from an earlier day is cleared here on the first call of a new day.
        // isAttemptLimitReached and getVersionAttempts instead ignore a stale count without
        // removing it.
        if (lastAttempt != null && !lastAttempt.equals(LocalDate.now())) {
            log.debug("Resetando contador de tentativas para versão {} (novo dia)", version);
            updateAttemptsPerVersion.remove(version);
            lastAttemptDatePerVersion.remove(version);
            attempts = 0;
        }

        // Example: after three recordUpdateAttempt calls for the same version today, the count is
        // 3 and this returns false.
        if (attempts >= MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY) {
            log.debug("Limite de {} tentativas diárias atingido para versão {}", MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY, version);
            return false;
        }

        return true;
    }

    /**
     * Verifica se o limite de tentativas diárias foi atingido para a versão
     *
     * @param version versão a ser verificada
     * @return true se já tentou 3 vezes hoje
     */
    public boolean isAttemptLimitReached(String version) {
        if (version == null || version.isEmpty()) {
            return false;
        }

        LocalDate lastAttempt = lastAttemptDatePerVersion.get(version);
        // Read-only check: a count is only compared when its last attempt was today.
        if (lastAttempt != null && lastAttempt.equals(LocalDate.now())) {
            int attempts = updateAttemptsPerVersion.getOrDefault(version, 0);
            return attempts >= MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY;
        }

        return false;
    }

    /**
     * Registra uma tentativa de atualização para uma versão
     *
     * @param version versão tentada
     */
    public void recordUpdateAttempt(String version) {
        if (version == null || version.isEmpty()) {
            log.warn("Versão inválida para registrar tentativa");
            return;
        }

        // Stale counts from an earlier day are not cleared here, only in canAttemptVersion. That
        // method must run first on a new day, or the new count continues from the old one.
        int currentAttempts = updateAttemptsPerVersion.getOrDefault(version, 0);
        updateAttemptsPerVersion.put(version, currentAttempts + 1);
        lastAttemptDatePerVersion.put(version, LocalDate.now());

        log.info("Registrada tentativa {}/{} de atualização para versão {}",
            currentAttempts + 1, MAX_UPDATE_ATTEMPTS_PER_VERSION_DAILY, version);
    }

    /**
     * Obtém o número de tentativas realizadas hoje para uma versão
     *
     * @param version versão a ser consultada
     * @return número de tentativas realizadas hoje (0 a 3)
     */
    public int getVersionAttempts(String version) {
        LocalDate lastAttempt = lastAttemptDatePerVersion.get(version);
        // A version never attempted, or attempted today, returns its stored count (0 if none). A
        // count from an earlier day reads as 0.
        if (lastAttempt == null || lastAttempt.equals(LocalDate.now())) {
            return updateAttemptsPerVersion.getOrDefault(version, 0);
        }
        return 0;
    }
}
