/*
 * Gathers four counts for a dashboard and returns them in a DashboardStatisticsDto: all collector
 * templates, active ones, all processed files, and files in ERROR status.
 */
package br.com.quabelix.hcm.clocking.collector.service;

import br.com.quabelix.hcm.clocking.collector.dto.DashboardStatisticsDto;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.repository.CollectorTemplateRepository;
import br.com.quabelix.hcm.clocking.collector.repository.ProcessedFileRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StatisticsService {

    private final CollectorTemplateRepository collectorTemplateRepository;
    private final ProcessedFileRepository processedFileRepository;

    /**
     * Each total is a separate repository query. The constructor arguments must follow the DTO's
     * positional order: collectors, active collectors, files, errors.
     */
    public DashboardStatisticsDto getStatistics() {
        Long totalCollectors = collectorTemplateRepository.count();
        Long totalActiveCollectors = collectorTemplateRepository.countByActiveTrue();
        Long totalFiles = processedFileRepository.count();
        Long totalErrors = processedFileRepository.countByStatus(ProcessStatus.ERROR);

        return new DashboardStatisticsDto(totalCollectors, totalActiveCollectors, totalFiles, totalErrors);
    }
}
