/*
 * Lets a client start collector synchronization on demand through POST /api/sync/collectors and
 * returns the service's SyncResult as the JSON body.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.service.CollectorSyncService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/sync")
@RequiredArgsConstructor
public class SyncController {

  private final CollectorSyncService collectorSyncService;

  @PostMapping("/collectors")
  public ResponseEntity<CollectorSyncService.SyncResult> syncCollectors() {
    log.debug("Requisição de sincronização manual de coletores recebida");
    // Runs synchronously on the request thread, so the response waits for the whole sync;
    // exceptions are not caught here.
    CollectorSyncService.SyncResult result = collectorSyncService.syncCollectors();
    return ResponseEntity.ok(result);
  }

}
