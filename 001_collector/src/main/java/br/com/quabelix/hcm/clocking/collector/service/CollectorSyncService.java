/*
 * Brings active local collector templates in line with the collector records held in Senior X.
 * syncCollectors selects the active templates that carry a collector id and fetches the matching
 * remote collectors in one call, keyed by id. For each template it overwrites the name, file type
 * and layout when they differ, and it saves only the templates that changed. Counts and change
 * notes build up in a SyncResult, which is returned in every case. Any exception is caught and
 * reported in the result rather than thrown.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.SeniorCollectorDto;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class CollectorSyncService {

    private final CollectorTemplateRepository collectorTemplateRepository;
    private final SeniorXApiService seniorXApiService;

    @Transactional
    public SyncResult syncCollectors() {
        log.debug("Iniciando sincronização de coletores com Senior X");

        // The result starts with success false and all counters at zero. The two early returns
        // below leave success false even though nothing failed.
        SyncResult result = new SyncResult();

        try {
            List<CollectorTemplateEntity> localTemplates = getLocalTemplatesWithCollectorId();
            if (localTemplates.isEmpty()) {
                log.debug("Nenhum template com collectorId encontrado para sincronizar");
                result.setMessage("Nenhum coletor vinculado ao Senior X");
                return result;
            }

            // Ids are deduplicated so the remote lookup asks for each collector once, while
            // templates are still counted one by one below.
            List<String> collectorIds = extractCollectorIds(localTemplates);
            log.debug("Buscando {} coletores do Senior X", collectorIds.size());

            Map<String, SeniorCollectorDto> seniorCollectorsMap = buildSeniorCollectorsMap(collectorIds);
            if (seniorCollectorsMap.isEmpty()) {
                log.warn("Nenhum coletor encontrado no Senior X");
                result.setMessage("Nenhum coletor encontrado no Senior X");
                return result;
            }

            processTemplateUpdates(localTemplates, seniorCollectorsMap, result);

            result.setSuccess(true);
            buildResultMessage(result);
            log.debug("Sincronização concluída - Atualizados: {}, Já atualizados: {}, Não encontrados: {}",
                    result.getUpdated(), result.getUpToDate(), result.getNotFound());

        } catch (Exception e) {
            log.error("Erro ao sincronizar coletores", e);
            result.setSuccess(false);
            result.setMessage("Erro: " + e.getMessage());
        }

        return result;
    }

    /**
     * Loads every template and filters in memory. active must be Boolean.TRUE, so a null value
     * counts as inactive. collectorId must be non-null and non-empty, so a blank but non-empty id
     * still passes.
     */
    protected List<CollectorTemplateEntity> getLocalTemplatesWithCollectorId() {
        return collectorTemplateRepository.findAll().stream()
                .filter(t -> Boolean.TRUE.equals(t.getActive()))
                .filter(t -> t.getCollectorId() != null && !t.getCollectorId().isEmpty())
                .toList();
    }

    protected List<String> extractCollectorIds(List<CollectorTemplateEntity> templates) {
        return templates.stream()
                .map(CollectorTemplateEntity::getCollectorId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException if the remote list holds two entries with the
     * same id. That ends the sync through the catch in syncCollectors.
     */
    protected Map<String, SeniorCollectorDto> buildSeniorCollectorsMap(List<String> collectorIds) {
        List<SeniorCollectorDto> seniorCollectors = seniorXApiService.getCollectorsByIds(collectorIds);
        return seniorCollectors.stream()
                .collect(Collectors.toMap(SeniorCollectorDto::getId, c -> c));
    }

    protected void processTemplateUpdates(List<CollectorTemplateEntity> localTemplates,
                                          Map<String, SeniorCollectorDto> seniorCollectorsMap,
                                          SyncResult result) {
        // Counting is per template. Two templates linked to a found collector "A" add two to
        // updated or upToDate, and if "A" is missing both add to notFound.
        for (CollectorTemplateEntity localTemplate : localTemplates) {
            String collectorId = localTemplate.getCollectorId();
            SeniorCollectorDto seniorCollector = seniorCollectorsMap.get(collectorId);

            if (seniorCollector == null) {
                log.warn("Coletor {} não encontrado no Senior X", collectorId);
                result.incrementNotFound();
                continue;
            }

            updateTemplateIfNeeded(localTemplate, seniorCollector, result);
        }
    }

    protected void updateTemplateIfNeeded(CollectorTemplateEntity localTemplate,
                                          SeniorCollectorDto seniorCollector,
                                          SyncResult result) {
        StringBuilder changes = new StringBuilder();
        boolean updated = false;

        // The |= operator evaluates every call, unlike ||, so all three fields are compared and
        // updated even after the first change is found.
        updated |= updateNameIfDifferent(localTemplate, seniorCollector, changes);
        updated |= updateFileTypeIfDifferent(localTemplate, seniorCollector, changes);
        updated |= updateLayoutIdIfDifferent(localTemplate, seniorCollector, changes);

        if (updated) {
            // A template is saved only when at least one field changed; unchanged templates are
            // not written.
            collectorTemplateRepository.save(localTemplate);
            log.debug("Template '{}' atualizado: {}", localTemplate.getName(), changes);
            result.incrementUpdated();
            result.addDetail(localTemplate.getName() + ": " + changes);
        } else {
            result.incrementUpToDate();
        }
    }

    /**
     * Falls back to the code when the name is null or blank. Code "12" with name "Portaria" gives
     * "12 - Portaria", and with name " " it gives "12 - 12".
     */
    protected static String buildFormattedName(SeniorCollectorDto seniorCollector) {
        String code = seniorCollector.getCode();
        String name = seniorCollector.getName();
        String displayName = (name != null && !name.isBlank()) ? name : code;
        return code + " - " + displayName;
    }

    protected static boolean updateNameIfDifferent(CollectorTemplateEntity localTemplate,
                                                   SeniorCollectorDto seniorCollector,
                                                   StringBuilder changes) {
        String formattedName = buildFormattedName(seniorCollector);
        // The name is always compared, so a null local name always counts as a change.
        if (!formattedName.equals(localTemplate.getName())) {
            changes.append(String.format("Nome: '%s' -> '%s'; ", localTemplate.getName(), formattedName));
            localTemplate.setName(formattedName);
            return true;
        }
        return false;
    }

    protected static boolean updateFileTypeIfDifferent(CollectorTemplateEntity localTemplate,
                                                       SeniorCollectorDto seniorCollector,
                                                       StringBuilder changes) {
        // A null remote file type never clears the local one; only a non-null value that differs
        // replaces it. The layout id below follows the same rule.
        if (seniorCollector.getFileType() != null &&
                !seniorCollector.getFileType().equals(localTemplate.getFileType())) {
            changes.append(String.format("Tipo: '%s' -> '%s'; ",
                    localTemplate.getFileType(), seniorCollector.getFileType()));
            localTemplate.setFileType(seniorCollector.getFileType());
            return true;
        }
        return false;
    }

    protected static boolean updateLayoutIdIfDifferent(CollectorTemplateEntity localTemplate,
                                                       SeniorCollectorDto seniorCollector,
                                                       StringBuilder changes) {
        if (seniorCollector.getCollectorLayoutId() != null &&
                !seniorCollector.getCollectorLayoutId().equals(localTemplate.getCollectorLayoutId())) {
            changes.append(String.format("Layout: '%s' -> '%s'; ",
                    localTemplate.getCollectorLayoutId(), seniorCollector.getCollectorLayoutId()));
            localTemplate.setCollectorLayoutId(seniorCollector.getCollectorLayoutId());
            return true;
        }
        return false;
    }

    /**
     * Only the highest-priority count appears in the message. With updated 0, notFound 2 and
     * upToDate 3, the not-found message is chosen and the 3 is not mentioned.
     */
    protected static void buildResultMessage(SyncResult result) {
        if (result.getUpdated() > 0) {
            result.setMessage(String.format("Sincronização concluída: %d coletor(es) atualizado(s) com sucesso",
                    result.getUpdated()));
        } else if (result.getNotFound() > 0) {
            result.setMessage(String.format("Sincronização concluída: %d coletor(es) não encontrado(s) no Senior X",
                    result.getNotFound()));
        } else {
            result.setMessage(String.format("Sincronização concluída: %d coletor(es) já estavam atualizados",
                    result.getUpToDate()));
        }
    }

    @Data
    public static class SyncResult {
        private boolean success;
        private String message;
        private int updated;
        private int upToDate;
        private int notFound;
        private List<String> details = new ArrayList<>();

        public void incrementUpdated() {
            updated++;
        }

        public void incrementUpToDate() {
            upToDate++;
        }

        public void incrementNotFound() {
            notFound++;
        }

        public void addDetail(String detail) {
            details.add(detail);
        }
    }
}
