/*
 * Holds four dashboard counts as boxed Longs, so any may be null; the Lombok all-args constructor
 * takes them in declared order.
 */
package br.com.quabelix.hcm.clocking.collector.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para estatísticas do dashboard
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardStatisticsDto {

    private Long totalCollectors;
    private Long totalActiveCollectors;
    private Long totalFiles;
    private Long totalErrors;
}
