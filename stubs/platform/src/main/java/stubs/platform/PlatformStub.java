package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform: the REST server that the collector (001) and the mobilidade client (003)
 * call for authentication, blob upload, the clocking event reader and the collector entities. It is not
 * the platform: a small HTTP server on 127.0.0.1 that does that work on the data file it ships
 * (platform-data.json: tenants with access key and secret, users with password and permissions,
 * collectors, companies, employees and their biometric patterns) and keeps what it receives, in memory
 * and, for uploaded files, in a folder given at start. The clock-in endpoints are in ClockInRoutes.
 *
 * <p>Run: {@code java -jar platform-stub-all.jar <port> <upload folder> [data file]}.
 */
public class PlatformStub {

    public static final String BRIDGE = "/t/quabelix.com.br/bridge/1.0/rest/";
    static final Pattern FILTER_ID = Pattern.compile("id='([^']*)'");

    /** Uma resposta: status e corpo JSON (null para nenhum). */
    public record Reply(int status, Object body) {
        static Reply error(int status, String message) {
            return new Reply(status, Map.of("message", message));
        }
    }

    /** Um pedido recebido, com a sessão do token bearer, quando houver. */
    public record Request(String method, String path, String query, byte[] body, Session session) {
        JsonNode json() throws IOException {
            return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        }
    }

    /** O que um token emitido representa: o tenant e, no login de usuário, o usuário. */
    public record Session(JsonNode tenant, JsonNode user) {
    }

    @FunctionalInterface
    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Path uploadDir;
    private final JsonNode data;
    private final String baseUrl;
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    /** fileId pedido -> versão; um fileId fica em uploaded quando os bytes chegam. */
    private final Map<String, String> requestedUploads = new ConcurrentHashMap<>();
    private final Map<String, String> uploaded = new ConcurrentHashMap<>();
    /** "METHOD caminho" -> tratador; os tratadores que exigem token recebem a sessão. */
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> authenticatedRoutes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path uploads = Paths.get(args.length > 1 ? args[1] : "platform-uploads");
        JsonNode data = args.length > 2 ? MAPPER.readTree(Paths.get(args[2]).toFile()) : null;
        PlatformStub stub = start(port, uploads, data);
        System.out.println("Plataforma (stand-in) em " + stub.baseUrl() + ", arquivos em " + uploads.toAbsolutePath());
    }

    /**
     * Inicia o stand-in em 127.0.0.1 na porta dada (0 escolhe uma livre).
     *
     * @param data os dados a usar, ou null para o arquivo que acompanha o stand-in
     */
    public static PlatformStub start(int port, Path uploadDir, JsonNode data) throws IOException {
        if (data == null) {
            try (InputStream in = PlatformStub.class.getResourceAsStream("/platform-data.json")) {
                data = MAPPER.readTree(in);
            }
        }
        return new PlatformStub(port, uploadDir, data);
    }

    PlatformStub(int port, Path uploadDir, JsonNode data) throws IOException {
        this.uploadDir = Files.createDirectories(uploadDir);
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        registerCollectorRoutes();
        new ClockInRoutes(this);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** Os tokens emitidos deixam de valer, como quando expiram na plataforma. */
    public void expireTokens() {
        tokens.clear();
    }

    /** Dados do arquivo da plataforma (tenants, users, collectors...). */
    public JsonNode data() {
        return data;
    }

    void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    void authenticatedRoute(String method, String path, Handler handler) {
        authenticatedRoutes.put(method + " " + path, handler);
    }

    private void registerCollectorRoutes() {
        route("POST", BRIDGE + "platform/authentication/actions/loginWithKey", this::loginWithKey);
        route("POST", BRIDGE + "platform/authentication/actions/login", this::login);
        authenticatedRoute("POST", "/platform/authentication/validate", request -> new Reply(200, Map.of("valid", true)));
        authenticatedRoute("POST", BRIDGE + "hcm_clocking_event_time_evaluation/integrator/actions/blobServiceRequestUploadFile",
                this::requestUpload);
        route("PUT", "/upload", this::upload);
        authenticatedRoute("POST", BRIDGE + "hcm_clocking_event_time_evaluation/integrator/actions/clockingEventReader",
                this::clockingEventReader);
        authenticatedRoute("GET", BRIDGE + "hcm_clocking_event_collector_foundation/general/entities/collector",
                this::collectors);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String key = method + " " + (path.startsWith("/upload/") ? "/upload" : path);
            try {
                synchronized (this) {
                    reply = handle(exchange, method, path, key, body);
                }
            } catch (IOException | RuntimeException e) {
                reply = Reply.error(400, "Pedido inválido: " + e.getMessage());
            }
            byte[] out = reply.body() == null ? new byte[0] : MAPPER.writeValueAsBytes(reply.body());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                exchange.getResponseBody().write(out);
            }
        }
    }

    private Reply handle(HttpExchange exchange, String method, String path, String key, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (routes.containsKey(key)) {
            return routes.get(key).handle(new Request(method, path, query, body, null));
        }
        if (authenticatedRoutes.containsKey(key)) {
            Session session = session(exchange.getRequestHeaders().getFirst("Authorization"));
            return session == null
                    ? Reply.error(401, "Token inválido ou ausente")
                    : authenticatedRoutes.get(key).handle(new Request(method, path, query, body, session));
        }
        return Reply.error(404, "Recurso não encontrado: " + method + " " + path);
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        return tokens.get(authorization.substring("bearer ".length()).trim());
    }

    Optional<JsonNode> find(String collection, String field, String value) {
        for (JsonNode node : data.path(collection)) {
            if (node.path(field).asText().equals(value)) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    /** Emite um token para a sessão e devolve a resposta de login com o jsonToken. */
    private Reply issueToken(Session session) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, session);
        ObjectNode jsonToken = MAPPER.createObjectNode()
                .put("access_token", token)
                .put("token_type", "bearer")
                .put("expires_in", 3600)
                .put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        ObjectNode reply = MAPPER.createObjectNode();
        if (session.user() != null) {
            jsonToken.put("username", session.user().path("username").asText());
            reply.put("username", session.user().path("username").asText());
        }
        reply.put("jsonToken", MAPPER.writeValueAsString(jsonToken));
        return new Reply(200, reply);
    }

    private Reply loginWithKey(Request request) throws IOException {
        JsonNode body = request.json();
        Optional<JsonNode> tenant = find("tenants", "tenantName", body.path("tenantName").asText());
        if (tenant.isEmpty() || !tenant.get().path("accessKey").asText().equals(body.path("accessKey").asText())
                || !tenant.get().path("secret").asText().equals(body.path("secret").asText())) {
            return Reply.error(401, "Chave de acesso, segredo ou tenant inválidos");
        }
        return issueToken(new Session(tenant.get(), null));
    }

    private Reply login(Request request) throws IOException {
        JsonNode body = request.json();
        Optional<JsonNode> user = find("users", "username", body.path("username").asText());
        if (user.isEmpty() || !user.get().path("password").asText().equals(body.path("password").asText())) {
            return Reply.error(401, "Usuário ou senha inválidos");
        }
        JsonNode tenant = find("tenants", "tenantName", user.get().path("tenantName").asText()).orElse(null);
        return issueToken(new Session(tenant, user.get()));
    }

    private Reply requestUpload(Request request) throws IOException {
        String fileName = request.json().path("fileName").asText();
        if (fileName.isEmpty()) {
            return Reply.error(400, "fileName é obrigatório");
        }
        String fileId = UUID.randomUUID().toString();
        requestedUploads.put(fileId, "1");
        return new Reply(200, Map.of("fileId", fileId, "version", "1", "locationURI", baseUrl + "/upload/" + fileId));
    }

    private Reply upload(Request request) throws IOException {
        String fileId = request.path().substring("/upload/".length());
        if (!requestedUploads.containsKey(fileId)) {
            return Reply.error(404, "Upload não solicitado: " + fileId);
        }
        Files.write(uploadDir.resolve(fileId), request.body());
        uploaded.put(fileId, requestedUploads.get(fileId));
        return new Reply(201, null);
    }

    private Reply clockingEventReader(Request request) throws IOException {
        JsonNode files = request.json().path("clockingEventFiles");
        if (!files.isArray() || files.isEmpty()) {
            return Reply.error(400, "clockingEventFiles é obrigatório");
        }
        for (JsonNode file : files) {
            String fileId = file.path("fileId").asText();
            if (!uploaded.containsKey(fileId) || !uploaded.get(fileId).equals(file.path("version").asText())) {
                return Reply.error(400, "Arquivo não enviado: " + fileId);
            }
            if (!knownLayout(file.path("collectorLayoutId").asText())) {
                return Reply.error(400, "Layout de coletor desconhecido: " + file.path("collectorLayoutId").asText());
            }
        }
        return new Reply(200, Map.of("summaryId", UUID.randomUUID().toString()));
    }

    private boolean knownLayout(String layoutId) {
        for (JsonNode collector : data.path("collectors")) {
            if (collector.path("collectorLayout").path("id").asText().equals(layoutId)) {
                return true;
            }
        }
        return false;
    }

    private Reply collectors(Request request) {
        ArrayNode contents = MAPPER.createArrayNode();
        Matcher matcher = FILTER_ID.matcher(queryParam(request.query(), "filter"));
        while (matcher.find()) {
            find("collectors", "id", matcher.group(1)).ifPresent(contents::add);
        }
        return new Reply(200, MAPPER.createObjectNode().set("contents", contents));
    }

    static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }
}
