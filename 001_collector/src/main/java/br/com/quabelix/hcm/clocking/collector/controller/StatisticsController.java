/*
 * Serves dashboard statistics at GET /api/statistics by returning whatever StatisticsService
 * computes, with status 200 when that call succeeds.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.dto.DashboardStatisticsDto;
import br.com.quabelix.hcm.clocking.collector.service.StatisticsService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/statistics")
@RequiredArgsConstructor
public class StatisticsController {

	private final StatisticsService statisticsService;

	@GetMapping
	public ResponseEntity<DashboardStatisticsDto> getStatistics() {
		// No error handling here; an exception from the service reaches Spring's default error
		// handling.
		return ResponseEntity.ok(statisticsService.getStatistics());
	}

}
