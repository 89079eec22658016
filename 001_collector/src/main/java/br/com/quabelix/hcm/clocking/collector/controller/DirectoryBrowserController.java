package br.com.quabelix.hcm.clocking.collector.controller;

import br.com.quabelix.hcm.clocking.collector.dto.DirectoryBrowserRequestDto;
import br.com.quabelix.hcm.clocking.collector.dto.DirectoryBrowserResponseDto;
import br.com.quabelix.hcm.clocking.collector.dto.DirectoryEntryDto;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller para navegação de diretórios do sistema de arquivos
 */
@Log4j2
@RestController
@RequestMapping("/api/directory")
public class DirectoryBrowserController {

    /**
     * Número máximo de entradas retornadas por requisição
     */
    private static final int MAX_ENTRIES = 1000;

    /**
     * Padrão para detectar caminhos UNC que apontam APENAS para o servidor (sem compartilhamento)
     * Exemplo: \\notebook ou \\servidor
     * Bloqueia apenas caminhos com duplas barras que não possuem um terceiro elemento
     */
    private static final Pattern UNC_SERVER_ONLY_PATTERN =
            Pattern.compile("^\\\\\\\\[^\\\\]+$");

    /**
     * Padrão para detectar caminhos UNC incorretos (com barras simples) que apontam para o servidor
     * Exemplo: \notebook (deveria ser \\notebook)
     */
    private static final Pattern UNC_SERVER_ONLY_SINGLE_SLASH_PATTERN =
            Pattern.compile("^\\\\[^\\\\]+$");

    /**
     * Navega em um diretório e retorna lista de pastas/arquivos
     *
     * @param request Requisição contendo o path do diretório (ou null para drives raiz)
     * @return Lista de entradas do diretório
     */
    @PostMapping("/browse")
    public ResponseEntity<DirectoryBrowserResponseDto> browse(
            @RequestBody DirectoryBrowserRequestDto request
    ) {
        try {
            String pathString = request.getPath();

            // Se path é null ou vazio, retorna drives raiz
            if (pathString == null || pathString.trim().isEmpty()) {
                // A null, empty or whitespace-only path lists the filesystem roots instead of
                // failing.
                return ResponseEntity.status(HttpStatus.OK).body(listRootDrives());
            }

            // Remove espaços em branco do caminho
            pathString = pathString.trim();

            // The path is trimmed before Paths.get, so leading or trailing spaces never become
            // part of the path.
            logPathDebugInfo(pathString);

            return browseDirectory(pathString);

        } catch (Exception e) {
            // The raw request path is passed on, and getInvalidPathMessage trims it itself.
            return handleException(request.getPath(), e);
        }
    }

    /**
     * Navega em um diretório específico
     */
    private ResponseEntity<DirectoryBrowserResponseDto> browseDirectory(String pathString) throws IOException {
        // Paths.get throws InvalidPathException for syntax that is invalid on this platform.
        // browse catches it and turns it into a 400 with a message.
        Path path = Paths.get(pathString);

        // validatePath returns null when the path is usable. Any other value is the error body to
        // send.
        DirectoryBrowserResponseDto errorResponse = validatePath(path, pathString);
        if (errorResponse != null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
        }

        // Lista diretório
        List<DirectoryEntryDto> entries = listDirectoryContents(path);

        // Verifica se o resultado foi truncado
        boolean isTruncated = entries.size() > MAX_ENTRIES;

        // listDirectoryContents reads at most MAX_ENTRIES + 1 entries, and the extra one only
        // signals truncation. For example, 1001 read gives 1000 returned with truncated=true. The
        // list is already sorted, so the entry dropped is the last one in sorted order. An entry
        // skipped for an I/O error still counts toward the limit.
        if (isTruncated) {
            entries.remove(entries.size() - 1);
            log.warn("Diretório com muitas entradas, resultado truncado em {}: {}", MAX_ENTRIES, path);
        }

        // Obtém caminho pai
        Path parent = path.getParent();

        // Retorna resposta com entries
        return ResponseEntity.status(HttpStatus.OK).body(DirectoryBrowserResponseDto.builder()
                .success(true)
                .currentPath(path.toString())
                .parentPath(parent != null ? parent.toString() : null)
                .entries(entries)
                .truncated(isTruncated)
                .build());
    }

    /**
     * Trata exceções e retorna resposta de erro apropriada
     */
    private ResponseEntity<DirectoryBrowserResponseDto> handleException(String requestPath, Exception exception) {
        // Invalid path syntax gets its own message. Every other exception goes to the general
        // handler.
        if (exception instanceof InvalidPathException) {
            return handleInvalidPath(requestPath, (InvalidPathException) exception);
        }

        return handleGeneralException(requestPath, exception);
    }

    /**
     * Trata exceção de caminho inválido
     */
    private ResponseEntity<DirectoryBrowserResponseDto> handleInvalidPath(String requestPath, InvalidPathException exception) {
        log.error("Caminho inválido: {}", requestPath, exception);

        // The message is chosen from the request path as received.
        String message = getInvalidPathMessage(requestPath);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(buildErrorResponse(message));
    }

    /**
     * Retorna mensagem de erro apropriada para caminho inválido
     */
    private static String getInvalidPathMessage(String pathString) {
        // A null path always gets the generic message.
        if (pathString != null) {
            String trimmed = pathString.trim();
            // "\\notebook" and "\notebook" match. "\\notebook\Users" does not, because it has a
            // second backslash-separated element.
            if (UNC_SERVER_ONLY_PATTERN.matcher(trimmed).matches()
                    || UNC_SERVER_ONLY_SINGLE_SLASH_PATTERN.matcher(trimmed).matches()) {
                return ERROR_MSG_UNC_SERVER_ONLY;
            }
        }
        return "Caminho inválido";
    }

    /**
     * Trata exceção geral (IOException ou outras)
     */
    private ResponseEntity<DirectoryBrowserResponseDto> handleGeneralException(
            String requestPath,
            Exception exception
    ) {
        // IOException, for example from Files.list, gives 500 with its message. Any other
        // exception also gives 500, with a different prefix.
        if (exception instanceof IOException) {
            log.error("Erro ao listar diretório: {}", requestPath, exception);

            String message = "Erro ao listar diretório: " + exception.getMessage();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(buildErrorResponse(message));
        }

        // Erro inesperado
        log.error("Erro inesperado ao navegar diretório: {}", requestPath, exception);

        String message = "Erro inesperado: " + exception.getMessage();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(buildErrorResponse(message));
    }

    /**
     * Registra informações de debug sobre o caminho recebido
     */
    private void logPathDebugInfo(String pathString) {
        log.debug("Path recebido: '{}' (length: {}, chars: {})",
                pathString,
                pathString.length(),
                pathString.chars()
                        .mapToObj(c -> String.format("\\u%04x", c))
                        .collect(Collectors.joining(",")));
    }

    /**
     * Valida se o caminho existe e pode ser acessado
     *
     * @return Response de erro se validação falhar, null se válido
     */
    private static DirectoryBrowserResponseDto validatePath(Path path, String pathString) {
        // Files.exists also returns false when existence cannot be determined, such as when access
        // is denied. That is why the message mentions permission.
        if (!Files.exists(path)) {
            return buildErrorResponse(buildPathNotExistsMessage(pathString));
        }

        // Valida se é um diretório e tem permissões
        String validationError = checkPathAccessibility(path);
        if (validationError != null) {
            return buildErrorResponse(validationError);
        }

        return null;
    }

    /**
     * Verifica se o caminho é um diretório acessível e legível
     *
     * @return Mensagem de erro ou null se válido
     */
    private static String checkPathAccessibility(Path path) {
        // The directory check runs first, so a readable regular file is reported as "not a
        // directory".
        if (!Files.isDirectory(path)) {
            return "O caminho especificado não é um diretório";
        }

        if (!Files.isReadable(path)) {
            return "Você não tem permissão de acesso de leitura a este diretório";
        }

        return null;
    }

    /**
     * Constrói mensagem de erro quando caminho não existe
     */
    private static String buildPathNotExistsMessage(String pathString) {
        // Only paths that start with a backslash get the network-path messages. Any other path
        // gets the generic message.
        if (!pathString.startsWith("\\\\") && !pathString.startsWith("\\")) {
            return ERROR_MSG_DIR_NOT_EXISTS;
        }

        // Verifica se o caminho apenas aponta para o servidor
        if (UNC_SERVER_ONLY_PATTERN.matcher(pathString).matches()
                || UNC_SERVER_ONLY_SINGLE_SLASH_PATTERN.matcher(pathString).matches()) {
            // A server name alone, with no share, cannot be listed. For example, "\\notebook"
            // lands here.
            return ERROR_MSG_UNC_SERVER_ONLY;
        }

        return ERROR_MSG_UNC_PATH_NOT_FOUND;
    }

    /**
     * Lista conteúdo de um diretório
     */
    private List<DirectoryEntryDto> listDirectoryContents(Path path) throws IOException {
        List<DirectoryEntryDto> entries = new ArrayList<>();

        // Lê uma entrada a mais que o limite para detectar truncamento
        try (var paths = listDirectory(path)) {
            // Files.list holds an open directory handle, and the try-with-resources closes it even
            // when reading stops at the limit.
            paths.limit(MAX_ENTRIES + 1).forEach(entry -> {
                try {
                    // Entries whose attributes cannot be read are logged and left out, and the
                    // rest of the listing continues.
                    DirectoryEntryDto dto = buildDirectoryEntryDto(entry);
                    entries.add(dto);
                } catch (IOException e) {
                    // Ignora entradas que não podem ser lidas
                    log.warn("Erro ao processar entrada: {}", entry, e);
                }
            });
        }

        // Ordena: pastas primeiro, depois arquivos
        // Dentro de cada grupo: ordem alfabética sem diferenciar maiúsculas
        entries.sort(Comparator
                .comparing(DirectoryEntryDto::isDirectory).reversed()
                .thenComparing(DirectoryEntryDto::getName, String.CASE_INSENSITIVE_ORDER));

        // reversed() applies only to the isDirectory key, since false sorts before true.
        // Directories therefore come first, while names within each group stay in ascending order,
        // ignoring case.
        return entries;
    }

    /**
     * Lista os arquivos e diretórios de um path
     * Método protegido para facilitar testes
     */
    protected Stream<Path> listDirectory(Path path) throws IOException {
        // Files.list is lazy and not recursive, and the caller must close the returned stream.
        return Files.list(path);
    }

    // Mensagens de erro
    private static final String ERROR_MSG_DIR_NOT_EXISTS =
            "O diretório especificado não existe ou você não tem permissão de acesso";

    private static final String ERROR_MSG_UNC_SERVER_ONLY =
            "Não é possível acessar o servidor diretamente. " +
            "Informe o caminho completo incluindo o compartilhamento.\n\n" +
            "Exemplos de caminhos válidos:\n" +
            "• \\\\notebook\\Users\n" +
            "• \\\\notebook\\C$\\Temp\n" +
            "• \\\\servidor\\compartilhamento\\pasta";

    private static final String ERROR_MSG_UNC_PATH_NOT_FOUND =
            "Não foi possível acessar o caminho de rede.\n\n" +
            "Verifique se:\n" +
            "• O servidor está acessível\n" +
            "• O compartilhamento existe e está correto\n" +
            "• Você possui permissão de acesso\n\n" +
            "Exemplo de caminho correto: \\\\servidor\\compartilhamento\\pasta";

    /**
     * Constrói resposta JSON de erro
     */
    private static DirectoryBrowserResponseDto buildErrorResponse(String message) {
        return DirectoryBrowserResponseDto.builder()
                .success(false)
                .message(message)
                .build();
    }

    /**
     * Lista os drives raiz do sistema (C:, D:, etc.)
     *
     * @return Resposta com os drives disponíveis
     */
    private DirectoryBrowserResponseDto listRootDrives() {
        List<DirectoryEntryDto> entries = new ArrayList<>();

        // Roots that don't exist or aren't readable are left out. A failure on one root is logged
        // and does not stop the others.
        FileSystems.getDefault().getRootDirectories().forEach(root -> {
            try {
                if (Files.exists(root) && Files.isReadable(root)) {
                    DirectoryEntryDto dto = DirectoryEntryDto.builder()
                            .name(root.toString())
                            .path(root.toString())
                            .directory(true)
                            .readable(true)
                            .writable(Files.isWritable(root))
                            .build();
                    entries.add(dto);
                }
            } catch (Exception e) {
                log.warn("Erro ao processar drive raiz: {}", root, e);
            }
        });

        // An empty currentPath with a null parentPath marks the root listing. This listing is
        // never truncated.
        return DirectoryBrowserResponseDto.builder()
                .success(true)
                .currentPath("")
                .parentPath(null)
                .entries(entries)
                .truncated(false)
                .build();
    }

    /**
     * Constrói DTO de entrada de diretório ou arquivo
     */
    private static DirectoryEntryDto buildDirectoryEntryDto(Path path) throws IOException {
        // readAttributes follows symbolic links. A broken link therefore throws IOException and
        // its entry is skipped.
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);

        // Size is null for directories. lastModified is converted to the server's default time
        // zone.
        return DirectoryEntryDto.builder()
                .name(path.getFileName().toString())
                .path(path.toString())
                .directory(attrs.isDirectory())
                .readable(Files.isReadable(path))
                .writable(Files.isWritable(path))
                .size(attrs.isDirectory() ? null : attrs.size())
                .lastModified(LocalDateTime.ofInstant(
                        attrs.lastModifiedTime().toInstant(),
                        ZoneId.systemDefault()
                ))
                .build();
    }
}
