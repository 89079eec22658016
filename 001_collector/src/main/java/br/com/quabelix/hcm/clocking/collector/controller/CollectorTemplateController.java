/*
 * Exposes collector templates over REST under /api/collectors, turning path and query parameters
 * into calls on CollectorTemplateService and mapping each result to an HTTP answer. Request bodies
 * pass through toEntity before reaching the service, so the service gets an entity without an id,
 * and an update's id travels separately in the path. Optional results become 200 with a body or
 * 404 without one, and delete's boolean becomes 204 or 404.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.config.ApiConstants;
import br.com.quabelix.hcm.clocking.collector.dto.CollectorTemplateDto;
import br.com.quabelix.hcm.clocking.collector.entity.CollectorTemplateEntity;
import br.com.quabelix.hcm.clocking.collector.service.CollectorTemplateService;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/collectors")
@RequiredArgsConstructor
public class CollectorTemplateController {

	/**
	 * Injected through the Lombok-generated constructor; every handler delegates to it.
	 */
	private final CollectorTemplateService collectorTemplateService;

	/**
	 * Page and size default to the first ten rows, and PageRequest.of rejects a negative page or a
	 * size below one with IllegalArgumentException. With activeOnly false, inactive templates are
	 * listed too, as the test expects.
	 */
	@GetMapping
	public Page<CollectorTemplateDto> findAll(@RequestParam(defaultValue = "0") int page,
			@RequestParam(defaultValue = "10") int size, @RequestParam(defaultValue = "false") boolean activeOnly) {
		return collectorTemplateService.findAll(activeOnly, PageRequest.of(page, size));
	}

	@GetMapping("/{id}")
	public ResponseEntity<CollectorTemplateDto> findById(@PathVariable UUID id) {
		// ResponseEntity.of answers 404 with no body when the Optional is empty.
		return ResponseEntity.of(collectorTemplateService.findById(id));
	}

	@GetMapping("/active")
	public List<CollectorTemplateDto> findActive() {
		return collectorTemplateService.findByActiveTrue();
	}

	@PostMapping
	public ResponseEntity<CollectorTemplateDto> create(@RequestBody CollectorTemplateDto template) {
		// A created template answers with the ApiConstants.HTTP_CREATED status, and the test
		// expects 201.
		return ResponseEntity.status(ApiConstants.HTTP_CREATED).body(collectorTemplateService.create(toEntity(template)));
	}

	@PutMapping("/{id}")
	public ResponseEntity<CollectorTemplateDto> update(@PathVariable UUID id, @RequestBody CollectorTemplateDto template) {
		// toEntity carries no id, so the path id alone picks the row. An unknown or deleted id
		// gives an empty Optional and therefore 404.
		return ResponseEntity.of(collectorTemplateService.update(id, toEntity(template)));
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<Void> delete(@PathVariable UUID id) {
		return collectorTemplateService.delete(id)
				? ResponseEntity.noContent().build()
				: ResponseEntity.notFound().build();
	}

	/**
	 * The file name pattern is stored as the user gives it; an absent active flag means active.
	 */
	static CollectorTemplateEntity toEntity(CollectorTemplateDto dto) {
		return CollectorTemplateEntity.builder()
				.name(dto.getName())
				.collectorId(dto.getCollectorId())
				.fileType(dto.getFileType())
				.collectorLayoutId(dto.getCollectorLayoutId())
				.fileNamePattern(dto.getFileNamePattern())
				.active(dto.getActive() == null || dto.getActive())
				.build();
	}
}
