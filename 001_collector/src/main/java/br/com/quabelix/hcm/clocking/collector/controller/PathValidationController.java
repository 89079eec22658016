/*
 * Checks a filesystem path sent by the client and reports whether it exists, whether it is a
 * directory, and its read, write and execute permissions. validatePath handles blank input and
 * exceptions and passes existing-path checks to processPathValidation, which picks the success
 * text through setSuccessMessage. Each step fills the same response object in place. Every
 * outcome, failures included, is returned with HTTP 200, so callers must read the valid flag.
 */
package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.dto.PathValidationRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.PathValidationResponseDto;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.log4j.Log4j2;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController
@RequestMapping("/api/path")
public class PathValidationController {

  /**
   * Shared by the missing-path, unreadable-path and SecurityException cases, so the reply does not
   * say which of these occurred.
   */
  private static final String PATH_NOT_EXISTS_OR_NO_PERMISSION_MESSAGE = "O caminho especificado nao existe ou voce nao tem permissao de acesso";

  @PostMapping("/validate")
  public ResponseEntity<PathValidationResponseDto> validatePath(
      @RequestBody PathValidationRequestDto request) {
    PathValidationResponseDto response = PathValidationResponseDto.builder().build();

    try {
      // Blank input, such as only spaces, is rejected without touching the filesystem.
      if (request.getPath() == null || request.getPath().trim().isEmpty()) {
        response.setValid(false);
        response.setMessage("Caminho inválido: caminho vazio");
        log.debug("Caminho vazio fornecido");
      } else {
        // Paths.get throws InvalidPathException for strings the platform cannot parse; the first
        // catch below handles it.
        Path path = Paths.get(request.getPath());
        processPathValidation(request.getPath(), path, response);
      }

      log.debug("Caminho validado: {} - válido: {}", request.getPath(), response.isValid());

    } catch (InvalidPathException e) {
      response.setValid(false);
      response.setMessage("Caminho inválido: " + e.getReason());
      log.error("Caminho com formato inválido: {}", request.getPath(), e);
    } catch (SecurityException e) {
      response.setValid(false);
      // Unlike the missing-path case, this branch reports exists as true while still marking the
      // path invalid.
      response.setExists(true);
      response.setMessage(PATH_NOT_EXISTS_OR_NO_PERMISSION_MESSAGE);
      log.error("Acesso negado por SecurityException: {}", request.getPath(), e);
    } catch (Exception e) {
      response.setValid(false);
      response.setMessage("Erro ao validar caminho: " + e.getMessage());
      log.error("Erro inesperado ao validar caminho: {}", request.getPath(), e);
    }

    return ResponseEntity.ok(response);
  }

  private void processPathValidation(String pathString, Path path,
      PathValidationResponseDto response) {
    // Files.exists also returns false when existence cannot be determined, so such paths land in
    // the not-found branch.
    boolean exists = Files.exists(path);
    response.setExists(exists);

    if (!exists) {
      response.setValid(false);
      response.setMessage(PATH_NOT_EXISTS_OR_NO_PERMISSION_MESSAGE);
      log.debug("Caminho não encontrado: {}", pathString);
      return;
    }

    // These four flags are filled only for existing paths; for missing ones they keep whatever the
    // empty builder set.
    response.setDirectory(Files.isDirectory(path));
    response.setReadable(Files.isReadable(path));
    response.setWritable(Files.isWritable(path));
    response.setExecutable(Files.isExecutable(path));

    // Readability alone decides validity; write and execute permission only change the success
    // message.
    if (!response.isReadable()) {
      response.setValid(false);
      response.setMessage(PATH_NOT_EXISTS_OR_NO_PERMISSION_MESSAGE);
      log.warn("Sem permissão de leitura: {}", pathString);
      return;
    }

    response.setValid(true);
    setSuccessMessage(pathString, response);
  }

  private void setSuccessMessage(String pathString, PathValidationResponseDto response) {
    // Picks one of four messages from the directory and writable flags; only a read-only directory
    // is logged as a warning.
    if (response.isDirectory()) {
      if (response.isWritable()) {
        response.setMessage("Diretório válido e acessível (leitura e escrita)");
      } else {
        response.setMessage("Diretório válido (somente leitura)");
        log.warn("Diretório sem permissão de escrita: {}", pathString);
      }
    } else {
      if (response.isWritable()) {
        response.setMessage("Arquivo válido e acessível (leitura e escrita)");
      } else {
        response.setMessage("Arquivo válido (somente leitura)");
      }
    }
  }
}
