/*
 * Provides create, read, update and delete access to collector templates, converting each stored
 * entity into a DTO before it leaves the service. Reads run in the class-wide read-only
 * transaction, while create, update and delete override it with a writable one.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.CollectorTemplateDto;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class CollectorTemplateService {

    private final CollectorTemplateRepository collectorTemplateRepository;

    /**
     * Filtering by activeOnly is left to the repository query. The page keeps its paging metadata,
     * and only its content is mapped.
     */
    public Page<CollectorTemplateDto> findAll(boolean activeOnly, Pageable pageable) {
        return collectorTemplateRepository.findFiltered(activeOnly, pageable)
                .map(CollectorTemplateService::toDto);
    }

    public Optional<CollectorTemplateDto> findById(UUID id) {
        return collectorTemplateRepository.findById(id)
                .map(CollectorTemplateService::toDto);
    }

    public List<CollectorTemplateDto> findByActiveTrue() {
        return collectorTemplateRepository.findByActiveTrue().stream()
                .map(CollectorTemplateService::toDto)
                .collect(Collectors.toList());
    }

    @Transactional
    public CollectorTemplateDto create(CollectorTemplateEntity template) {
        CollectorTemplateEntity saved = collectorTemplateRepository.save(template);
        return toDto(saved);
    }

    @Transactional
    public Optional<CollectorTemplateDto> update(UUID id, CollectorTemplateEntity template) {
        return collectorTemplateRepository.findById(id)
                .map(existing -> {
                    template.setId(id);
                    CollectorTemplateEntity updated = collectorTemplateRepository.save(template);
                    return toDto(updated);
                });
    }

    @Transactional
    public boolean delete(UUID id) {
        return collectorTemplateRepository.findById(id)
                .map(template -> {
                    collectorTemplateRepository.delete(template);
                    return true;
                })
                .orElse(false);
    }

    /**
     * Copies seven fields one for one; no field is derived.
     */
    protected static CollectorTemplateDto toDto(CollectorTemplateEntity entity) {
        return CollectorTemplateDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .collectorId(entity.getCollectorId())
                .fileType(entity.getFileType())
                .collectorLayoutId(entity.getCollectorLayoutId())
                .fileNamePattern(entity.getFileNamePattern())
                .active(entity.getActive())
                .build();
    }
}
