/*
 * Exposes REST endpoints under /api/job-executions for reading and changing the run schedule and
 * for listing job execution logs. Schedule values come from ConfigurationService, with each field
 * falling back on its own to a FileProcessingConfiguration default. Execution history is read
 * through JobExecutionLogService, either as the latest entry or one page at a time. The update
 * endpoint accepts only an interval in minutes, checks its range, and hands it to
 * ConfigurationService.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.config.FileProcessingConfiguration;
import br.com.quabelix.hcm.clocking.collector.dto.ConfigurationDto;
import br.com.quabelix.hcm.clocking.collector.dto.JobExecutionLogDto;
import br.com.quabelix.hcm.clocking.collector.service.ConfigurationService;
import br.com.quabelix.hcm.clocking.collector.service.JobExecutionLogService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController
@RequestMapping("/api/job-executions")
@RequiredArgsConstructor
public class JobExecutionLogController {

	static final int HTTP_INTERNAL_SERVER_ERROR = 500;
	/**
	 * Used both as the log message and as the prefix of the 500 response body.
	 */
	static final String UPDATE_ERROR = "Erro ao atualizar agendamento";
	/**
	 * Keys of the map returned by getScheduleInfo; the update handler reads only the minutes key.
	 */
	static final String FIELD_INTERVAL_MINUTES = "intervalMinutes";
	static final String FIELD_INTERVAL_SECONDS = "intervalSeconds";
	static final String FIELD_INTERVAL_MILLISECONDS = "intervalMilliseconds";
	static final String FIELD_CRON_EXPRESSION = "cronExpression";

	private final JobExecutionLogService jobExecutionLogService;
	private final ConfigurationService configurationService;

	@GetMapping("/schedule")
	public ResponseEntity<Map<String, Object>> getScheduleInfo() {
		// A missing configuration becomes null, so each field below falls back independently: a
		// stored interval with no stored cron yields the stored interval plus the default cron.
		ConfigurationDto configuration = configurationService.getConfiguration().orElse(null);

		int intervalMinutes;
		if (configuration != null && configuration.getScheduleIntervalMinutes() != null) {
			intervalMinutes = configuration.getScheduleIntervalMinutes();
		} else {
			intervalMinutes = FileProcessingConfiguration.DEFAULT_INTERVAL_MINUTES;
		}

		String cronExpression;
		if (configuration != null && configuration.getScheduleCron() != null) {
			cronExpression = configuration.getScheduleCron();
		} else {
			cronExpression = FileProcessingConfiguration.DEFAULT_SCHEDULE_CRON;
		}

		Map<String, Object> response = new HashMap<>();
		response.put(FIELD_INTERVAL_MINUTES, intervalMinutes);
		// Derived from minutes: for 5 minutes this is 5 * SECONDS_PER_MINUTE, and the millisecond
		// value multiplies that again by MILLISECONDS_PER_SECOND, all in int arithmetic.
		response.put(FIELD_INTERVAL_SECONDS, intervalMinutes * ApiConstants.SECONDS_PER_MINUTE);
		response.put(FIELD_INTERVAL_MILLISECONDS,
		    intervalMinutes * ApiConstants.SECONDS_PER_MINUTE * ApiConstants.MILLISECONDS_PER_SECOND);
		response.put(FIELD_CRON_EXPRESSION, cronExpression);

		return ResponseEntity.ok(response);
	}

	@PostMapping("/schedule/update")
	public ResponseEntity<String> updateScheduleInterval(@RequestBody Map<String, Object> request) {
		try {
			Integer intervalMinutes = null;
			// Only JSON numbers are accepted: a fractional 2.9 truncates to 2 through intValue,
			// while a quoted "5" is not a Number, leaves the value null and gets a 400.
			if (request.get(FIELD_INTERVAL_MINUTES) instanceof Number number) {
				intervalMinutes = number.intValue();
			}
			// Bounds are inclusive; a missing key, a non-number or an out-of-range value all get a
			// 400 before the configuration is touched.
			if (intervalMinutes == null || intervalMinutes < ApiConstants.MIN_SCHEDULE_INTERVAL_MINUTES || intervalMinutes > ApiConstants.MAX_SCHEDULE_INTERVAL_MINUTES) {
				return ResponseEntity.badRequest().body("Intervalo deve estar entre 1 e 60 minutos");
			}

			configurationService.updateSchedule(intervalMinutes, null);

			return ResponseEntity.ok("Agendamento atualizado com sucesso. A tarefa será re-executada com o novo intervalo.");
		} catch (Exception e) {
			log.error(UPDATE_ERROR, e);
			return ResponseEntity.status(HTTP_INTERNAL_SERVER_ERROR).body(UPDATE_ERROR + ": " + e.getMessage());
		}
	}

	@GetMapping("/last")
	public ResponseEntity<JobExecutionLogDto> getLastExecution() {
		Optional<JobExecutionLogDto> lastExecution = jobExecutionLogService.getLastExecution();
		// Returns 200 with the log when one is present, otherwise 204 with no body.
		return lastExecution.map(ResponseEntity::ok).orElse(ResponseEntity.noContent().build());
	}

	@GetMapping
	public Page<JobExecutionLogDto> getAllExecutions(@RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "10") int size) {
		// Page is zero-based; PageRequest.of throws IllegalArgumentException for a negative page
		// or a size below 1, and nothing here catches it.
		Pageable pageable = PageRequest.of(page, size);
		return jobExecutionLogService.getAllExecutions(pageable);
	}

}
