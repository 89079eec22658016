package stubs.platform;

import static stubs.platform.PlatformStub.BRIDGE;
import static stubs.platform.PlatformStub.MAPPER;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import stubs.platform.PlatformStub.Reply;
import stubs.platform.PlatformStub.Request;

/**
 * The platform stand-in's clock-in endpoints, the ones the mobilidade client (003) calls. They work on
 * the data file's companies, employees, biometric patterns and user permissions, and keep in it the
 * patterns and clocking events they receive.
 */
class ClockInRoutes {

    static final String ANONYMOUS = "/t/quabelix.com.br/bridge/1.0/anonymous/rest/";
    static final String PONTO = BRIDGE + "hcm/pontomobile/";

    private final PlatformStub stub;
    private final ObjectNode data;

    ClockInRoutes(PlatformStub stub) {
        this.stub = stub;
        this.data = (ObjectNode) stub.data();
        stub.authenticatedRoute("GET", PONTO + "queries/healthcheck", request -> new Reply(200, Map.of("status", "UP")));
        stub.authenticatedRoute("GET", PONTO + "queries/getDateAndTimeQuery",
                request -> new Reply(200, Map.of("instanceDateAndTime", System.currentTimeMillis())));
        stub.route("GET", ANONYMOUS + "hcm/pontomobile/queries/getHLBQuery", request -> new Reply(200,
                Map.of("hlbTime", System.currentTimeMillis(), "defaultTimezone", data.path("defaultTimezone").asText())));
        stub.authenticatedRoute("POST", PONTO + "queries/getClientDataQuery", this::clientData);
        stub.authenticatedRoute("POST", PONTO + "queries/getEmployeeByExternalIdQuery", this::employeeByExternalId);
        stub.authenticatedRoute("POST", PONTO + "queries/getEmployeeByRegistrationNumberQuery", this::employeeByRegistrationNumber);
        stub.authenticatedRoute("GET", PONTO + "entities/company", this::companies);
        stub.authenticatedRoute("POST", PONTO + "actions/saveBiometricPattern", this::saveBiometricPattern);
        stub.authenticatedRoute("POST", BRIDGE + "hcm/pontomobile_clocking_event/actions/clockingEventImport", this::clockingEventImport);
        stub.authenticatedRoute("POST", BRIDGE + "platform/authorization/queries/checkAccess", this::checkAccess);
    }

    private static String tenantOf(Request request) {
        return request.session().tenant() == null ? "" : request.session().tenant().path("tenantName").asText();
    }

    private static ArrayNode array(ObjectNode node, String field) {
        return node.has(field) ? (ArrayNode) node.get(field) : node.putArray(field);
    }

    /** A company of the token's tenant. */
    private Optional<JsonNode> company(Request request, String field, String value) {
        return stub.find("companies", field, value).filter(c -> c.path("tenantName").asText().equals(tenantOf(request)));
    }

    /** An employee as the platform answers it: with its company and its biometric patterns. */
    private ObjectNode employee(JsonNode employee) {
        ObjectNode out = MAPPER.createObjectNode();
        for (String field : new String[] {"id", "name", "pis", "cpfNumber", "arpId", "updateAt", "registrationNumber"}) {
            out.set(field, employee.get(field));
        }
        stub.find("companies", "id", employee.path("company").asText()).ifPresent(company -> out.set("company",
                MAPPER.createObjectNode().put("id", company.path("id").asText()).put("cnpj", company.path("cnpj").asText())
                        .put("name", company.path("name").asText()).put("timeZone", company.path("timeZone").asText())));
        ArrayNode patterns = out.putArray("biometricPatterns");
        for (JsonNode pattern : data.path("biometricPatterns")) {
            if (pattern.path("employeeId").asText().equals(employee.path("id").asText())) {
                patterns.add(pattern);
            }
        }
        return out;
    }

    /** The employee, if the company it works for belongs to the token's tenant. */
    private Optional<JsonNode> tenantEmployee(Request request, String field, String value) {
        for (JsonNode employee : data.path("employees")) {
            if (employee.path(field).asText().equals(value)
                    && company(request, "id", employee.path("company").asText()).isPresent()) {
                return Optional.of(employee);
            }
        }
        return Optional.empty();
    }

    private Reply clientData(Request request) throws IOException {
        Optional<JsonNode> company = company(request, "cnpj", request.json().path("cnpj").asText());
        if (company.isEmpty()) {
            return Reply.error(404, "Filial não encontrada: " + request.json().path("cnpj").asText());
        }
        ObjectNode reply = MAPPER.createObjectNode();
        ArrayNode employees = reply.putArray("employees");
        for (JsonNode employee : data.path("employees")) {
            if (employee.path("company").asText().equals(company.get().path("id").asText())) {
                employees.add(employee(employee));
            }
        }
        return new Reply(200, reply);
    }

    private Reply employeeByExternalId(Request request) throws IOException {
        String externalId = request.json().path("externalId").asText();
        return tenantEmployee(request, "id", externalId)
                .map(employee -> new Reply(200, MAPPER.createObjectNode().set("employee", employee(employee))))
                .orElse(Reply.error(404, "Colaborador não encontrado: " + externalId));
    }

    private Reply employeeByRegistrationNumber(Request request) throws IOException {
        ObjectNode reply = MAPPER.createObjectNode();
        ArrayNode employees = reply.putObject("employeeResultDto").putArray("employees");
        tenantEmployee(request, "registrationNumber", request.json().path("registrationNumber").asText())
                .ifPresent(employee -> employees.add(employee(employee)));
        return new Reply(200, reply);
    }

    private Reply companies(Request request) {
        ArrayNode contents = MAPPER.createArrayNode();
        for (JsonNode company : data.path("companies")) {
            if (company.path("tenantName").asText().equals(tenantOf(request))) {
                contents.add(company);
            }
        }
        return new Reply(200, MAPPER.createObjectNode().set("contents", contents));
    }

    /**
     * Keeps each pattern, one per employee and pattern number: a pattern with a known platform id, or of
     * a number the employee already has, replaces that one and keeps its platform id.
     */
    private Reply saveBiometricPattern(Request request) throws IOException {
        JsonNode tenant = request.session().tenant();
        boolean allowed = false;
        for (JsonNode permission : tenant == null ? MAPPER.createArrayNode() : tenant.path("permissions")) {
            allowed |= permission.asText().equals("saveBiometricPattern");
        }
        if (!allowed) {
            return Reply.error(403, "Sem permissão para salvar biometrias");
        }
        ArrayNode stored = array(data, "biometricPatterns");
        ArrayNode importResult = MAPPER.createArrayNode();
        for (JsonNode pattern : request.json().path("biometricPatterns")) {
            String employeeId = pattern.path("employeeId").asText();
            if (tenantEmployee(request, "id", employeeId).isEmpty()) {
                return Reply.error(400, "Colaborador não encontrado: " + employeeId);
            }
            ObjectNode target = null;
            for (JsonNode existing : stored) {
                boolean samePlatformId = existing.path("platformId").asText().equals(pattern.path("platformId").asText(null));
                boolean sameNumber = existing.path("employeeId").asText().equals(employeeId)
                        && existing.path("patternNumber").asInt() == pattern.path("patternNumber").asInt();
                if (samePlatformId || sameNumber) {
                    target = (ObjectNode) existing;
                }
            }
            String now = Instant.now().toString();
            if (target == null) {
                target = stored.addObject().put("platformId", UUID.randomUUID().toString()).put("createdAt", now);
            }
            target.put("employeeId", employeeId).put("pattern", pattern.path("pattern").asText())
                    .put("patternNumber", pattern.path("patternNumber").asInt()).put("vendor", pattern.path("vendor").asText())
                    .put("updatedAt", now);
            importResult.addObject().put("clientId", pattern.path("clientId").asText())
                    .put("platformId", target.path("platformId").asText());
        }
        return new Reply(200, MAPPER.createObjectNode().set("importResult", importResult));
    }

    /** Keeps the events of known employees, by their local id; an unknown employee is an import error. */
    private Reply clockingEventImport(Request request) throws IOException {
        ObjectNode received = data.has("clockingEvents") ? (ObjectNode) data.get("clockingEvents") : data.putObject("clockingEvents");
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode errors = result.putArray("importErros");
        ArrayNode imported = result.putArray("clockingEventsImported");
        for (JsonNode event : request.json().path("clockingEvents")) {
            String employeeId = event.path("employee").path("id").asText();
            Optional<JsonNode> employee = tenantEmployee(request, "id", employeeId);
            if (employee.isEmpty()) {
                ObjectNode withName = event.deepCopy();
                ((ObjectNode) withName.get("employee")).put("name", employeeId);
                errors.addObject().<ObjectNode>set("clockingEvent", withName).putArray("errors")
                        .add("Colaborador não encontrado: " + employeeId);
            } else {
                received.set(event.path("appointmentId").asText(), event);
                imported.add(event.path("appointmentId").asText());
            }
        }
        return new Reply(200, MAPPER.createObjectNode().set("importResult", result));
    }

    /** Each asked permission, authorized when the token's user has that action on the resource. */
    private Reply checkAccess(Request request) throws IOException {
        JsonNode user = request.session().user();
        ArrayNode permissions = MAPPER.createArrayNode();
        for (JsonNode asked : request.json().path("permissions")) {
            boolean authorized = false;
            if (user != null) {
                for (JsonNode action : user.path("permissions").path(asked.path("resource").asText())) {
                    authorized |= action.asText().equals(asked.path("action").asText());
                }
            }
            permissions.addObject().put("action", asked.path("action").asText())
                    .put("resource", asked.path("resource").asText()).put("authorized", authorized);
        }
        return new Reply(200, MAPPER.createObjectNode().set("permissions", permissions));
    }
}
