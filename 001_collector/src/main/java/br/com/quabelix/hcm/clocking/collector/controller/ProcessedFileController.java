/*
 * Serves read-only access to processed-file records under /api/processed-files, paging through
 * ProcessedFileService. The list handler picks exactly one service query from its optional
 * filters, so filters are never combined.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.dto.ProcessedFileDto;
import br.com.quabelix.hcm.clocking.collector.entity.ProcessStatus;
import br.com.quabelix.hcm.clocking.collector.service.ProcessedFileService;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/processed-files")
@RequiredArgsConstructor
public class ProcessedFileController {

	private final ProcessedFileService processedFileService;

	/**
	 * The status filter comes first, then the template, then the date range; with none of them every
	 * file is listed.
	 */
	@GetMapping
	public Page<ProcessedFileDto> findAll(@RequestParam(defaultValue = "0") int page,
			@RequestParam(defaultValue = "10") int size,
			@RequestParam(required = false) ProcessStatus status,
			@RequestParam(required = false) UUID templateId,
			@RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime startDate,
			@RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime endDate) {
		// One Pageable, with no sort, serves whichever query is chosen below.
		Pageable pageable = PageRequest.of(page, size);
		if (status != null) {
			return processedFileService.findByStatus(status, pageable);
		}
		// This is reached only when no status was given. For example, status=ERROR together with
		// templateId=X returns the ERROR files of every template, and X is ignored.
		if (templateId != null) {
			return processedFileService.findByCollectorTemplateId(templateId, pageable);
		}
		// Both bounds are needed. A lone startDate or endDate is ignored and falls through to the
		// unfiltered list.
		if (startDate != null && endDate != null) {
			return processedFileService.findByProcessedDateBetween(startDate, endDate, pageable);
		}
		return processedFileService.findAll(pageable);
	}

	@GetMapping("/{id}")
	public ResponseEntity<ProcessedFileDto> findById(@PathVariable UUID id) {
		// An unknown id gives an empty Optional, which ResponseEntity.of turns into 404.
		return ResponseEntity.of(processedFileService.findById(id));
	}
}
