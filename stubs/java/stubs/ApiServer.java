/*
 * A stand-in for the app's API server (the real one can't be reached), used by the tests and the
 * start. It speaks the app's HTTP/JSON wire format and does the real work: it checks passwords and
 * session tokens, serves each client its own trainers and open programs, and stores what is
 * submitted and sent. State lives in memory, seeded from a fresh read of stubs/seed.json on every
 * start, so each server begins from the same data and forgets everything when stopped.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Set<String> ROUTES = Set.of("DELETE /api/v1/sessions.json", "GET /api/v1/sync.json",
            "POST /api/v1/complete.json", "GET /api/v1/messages.json", "POST /api/v1/messages.json");

    /** Thrown by a handler to answer with an error status and {"status":"error","message":...}. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final ArrayNode clients, trainers, programs, programDefinitions, exerciseDefinitions, messages;
    private final Map<String, Integer> sessions = new HashMap<>();       // live token -> client id
    private final Map<Integer, JsonNode> submissions = new HashMap<>();  // program id -> submitted program
    private final SecureRandom random = new SecureRandom();

    private ApiServer(JsonNode seed) throws IOException {
        clients = (ArrayNode) seed.get("clients");
        trainers = (ArrayNode) seed.get("trainers");
        programs = (ArrayNode) seed.get("programs");
        programDefinitions = (ArrayNode) seed.get("program_definitions");
        exerciseDefinitions = (ArrayNode) seed.get("exercise_definitions");
        messages = (ArrayNode) seed.get("messages");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(JSON.readTree(Path.of("stubs", "seed.json").toFile()));
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Assigns a new program of the given definition, from that trainer to the trainer's client. */
    public synchronized int assign(int trainerId, int programDefinitionId) {
        JsonNode trainer = byId(trainers, trainerId);
        if (trainer == null || trainer.path("client_ids").isEmpty())
            throw new IllegalArgumentException("No trainer " + trainerId + " with a client");
        if (byId(programDefinitions, programDefinitionId) == null)
            throw new IllegalArgumentException("No program definition " + programDefinitionId);
        int id = maxId(programs) + 1;
        programs.addObject().put("id", id).put("trainer_id", trainerId)
                .put("client_id", trainer.get("client_ids").get(0).asInt())
                .put("program_definition_id", programDefinitionId);
        return id;
    }

    /** The program object last submitted for that program, or null. */
    public synchronized JsonNode submission(int programId) {
        JsonNode program = submissions.get(programId);
        return program == null ? null : program.deepCopy();
    }

    /** Every stored message, seeded and sent, in id order. */
    public synchronized List<JsonNode> messages() {
        List<JsonNode> all = new ArrayList<>();
        messages.forEach(m -> all.add(m.deepCopy()));
        all.sort(Comparator.comparingInt(m -> m.get("id").asInt()));
        return all;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ObjectNode reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            synchronized (this) {
                reply = route(route, exchange.getRequestHeaders(), body);
            }
        } catch (Fail f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error("Server error: " + e);
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ObjectNode route(String route, Headers headers, String body) {
        if (route.equals("POST /api/v1/sessions.json")) return signIn(body);
        if (!ROUTES.contains(route)) throw new Fail(404, "Not found");
        JsonNode client = authenticate(headers);
        return switch (route) {
            case "DELETE /api/v1/sessions.json" -> signOut(headers);
            case "GET /api/v1/sync.json" -> sync(client);
            case "POST /api/v1/complete.json" -> complete(client, body);
            case "GET /api/v1/messages.json" -> listMessages(client);
            default -> sendMessage(client, body);
        };
    }

    // ---- sessions ----

    private ObjectNode signIn(String body) {
        JsonNode request = parse(body, 401, "Invalid email or password");
        String email = text(request.path("email")), password = text(request.path("password"));
        for (JsonNode client : clients) {
            if (!password.isEmpty() && client.get("email").asText().equalsIgnoreCase(email.trim())
                    && client.get("password").asText().equals(password)) {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                sessions.put(token, client.get("id").asInt());
                ObjectNode reply = ok().put("token", token);
                reply.putObject("client").put("email", client.get("email").asText())
                        .put("unit_of_measure", client.get("unit_of_measure").asText())
                        .put("first_name", client.get("first_name").asText());
                return reply;
            }
        }
        throw new Fail(401, "Invalid email or password");
    }

    private JsonNode authenticate(Headers headers) {
        String token = headers.getFirst("X-GetFita-Access-token"), email = headers.getFirst("X-GetFita-Email");
        if (token == null || token.isEmpty() || email == null || email.isEmpty())
            throw new Fail(401, "Missing access token or email");
        Integer clientId = sessions.get(token);
        JsonNode client = clientId == null ? null : byId(clients, clientId);
        if (client == null || !client.get("email").asText().equalsIgnoreCase(email.trim()))
            throw new Fail(401, "Invalid or expired access token");
        return client;
    }

    private ObjectNode signOut(Headers headers) {
        sessions.remove(headers.getFirst("X-GetFita-Access-token"));
        return ok();
    }

    // ---- programs ----

    private ObjectNode sync(JsonNode client) {
        int clientId = client.get("id").asInt();
        ObjectNode reply = ok();
        ArrayNode trainerList = reply.putArray("trainers");
        Set<Integer> definitionIds = new LinkedHashSet<>();
        for (JsonNode trainer : trainers) {
            if (!contains(trainer.path("client_ids"), clientId)) continue;
            ObjectNode entry = trainerList.addObject().put("id", trainer.get("id").asInt())
                    .put("first_name", trainer.get("first_name").asText());
            ArrayNode list = entry.putArray("programs");
            for (JsonNode program : programs) {
                int id = program.get("id").asInt();
                if (program.get("client_id").asInt() == clientId && !submissions.containsKey(id)
                        && program.get("trainer_id").asInt() == trainer.get("id").asInt()) {
                    int definitionId = program.get("program_definition_id").asInt();
                    list.addObject().put("id", id).put("program_definition_id", definitionId);
                    definitionIds.add(definitionId);
                }
            }
        }
        ArrayNode definitions = reply.putArray("program_definitions");
        definitionIds.forEach(id -> definitions.add(byId(programDefinitions, id)));
        reply.set("exercise_definitions", exerciseDefinitions);
        return reply;
    }

    private ObjectNode complete(JsonNode client, String body) {
        JsonNode submitted = parse(body, 422, "Invalid JSON").path("program");
        if (!submitted.isObject() || !submitted.path("id").isIntegralNumber())
            throw new Fail(422, "A program with an id is required");
        int programId = submitted.get("id").asInt();
        JsonNode program = byId(programs, programId);
        if (program == null || program.get("client_id").asInt() != client.get("id").asInt())
            throw new Fail(404, "No such program");
        if (submissions.containsKey(programId)) throw new Fail(422, "Program already completed");
        JsonNode sets = submitted.path("exercise_sets");
        if (!sets.isArray()) throw new Fail(422, "exercise_sets must be a list");
        Set<Integer> known = new HashSet<>(), seen = new HashSet<>();
        JsonNode definition = byId(programDefinitions, program.get("program_definition_id").asInt());
        definition.findValues("exercise_sets").forEach(list -> list.forEach(s -> known.add(s.get("id").asInt())));
        for (JsonNode set : sets) {
            JsonNode id = set.path("id");
            if (!id.isIntegralNumber() || !known.contains(id.asInt()))
                throw new Fail(422, "Unknown exercise set " + id);
            if (!seen.add(id.asInt())) throw new Fail(422, "Exercise set " + id + " submitted twice");
        }
        submissions.put(programId, submitted.deepCopy());
        return ok();
    }

    // ---- messages ----

    private ObjectNode listMessages(JsonNode client) {
        ObjectNode reply = ok();
        ArrayNode list = reply.putArray("messages");
        for (JsonNode message : messages()) {
            if (visible(message, client.get("id").asInt())) list.add(view(message));
        }
        return reply;
    }

    private ObjectNode sendMessage(JsonNode client, String body) {
        int clientId = client.get("id").asInt();
        JsonNode message = parse(body, 422, "Invalid JSON").path("message");
        if (!message.isObject()) throw new Fail(422, "A message is required");
        String content = text(message.path("content"));
        if (content.isBlank()) throw new Fail(422, "Message content is required");
        JsonNode recipients = message.path("recipient_ids");
        if (!recipients.isArray() || recipients.isEmpty()) throw new Fail(422, "recipient_ids must list your trainers");
        for (JsonNode r : recipients) {
            JsonNode trainer = r.isIntegralNumber() ? byId(trainers, r.asInt()) : null;
            if (trainer == null || !contains(trainer.path("client_ids"), clientId))
                throw new Fail(422, "Not one of your trainers: " + r);
        }
        JsonNode parentId = message.path("parent_message_id"), threadId = JSON.nullNode();
        if (!parentId.isMissingNode() && !parentId.isNull()) {
            JsonNode parent = parentId.isIntegralNumber() ? byId(messages, parentId.asInt()) : null;
            if (parent == null || !visible(parent, clientId)) throw new Fail(404, "No such message");
            threadId = parent.get("thread_id").isNull() ? parent.get("id") : parent.get("thread_id");
        }
        String createdAt = timestamp(message.path("created_at"));
        ObjectNode stored = JSON.createObjectNode().put("id", maxId(messages) + 1);
        stored.set("thread_id", threadId);
        stored.put("sender_type", "client").put("sender_id", clientId).put("recipient_type", "trainer");
        stored.set("recipient_ids", recipients.deepCopy());
        messages.add(stored.put("content", content).put("created_at", createdAt));
        ObjectNode reply = ok();
        reply.set("message", view(stored));
        return reply;
    }

    private static boolean visible(JsonNode message, int clientId) {
        return message.get("sender_type").asText().equals("client") ? message.get("sender_id").asInt() == clientId
                : contains(message.get("recipient_ids"), clientId);
    }

    /** A message as the client sees it: id, thread_id, content, created_at and sender_name. */
    private ObjectNode view(JsonNode message) {
        ObjectNode out = JSON.createObjectNode().put("id", message.get("id").asInt());
        out.set("thread_id", message.get("thread_id"));
        ArrayNode senders = message.get("sender_type").asText().equals("client") ? clients : trainers;
        JsonNode sender = byId(senders, message.get("sender_id").asInt());
        return out.put("content", message.get("content").asText()).put("created_at", message.get("created_at").asText())
                .put("sender_name", sender == null ? "" : sender.get("first_name").asText());
    }

    /** The client's yyyy-MM-dd'T'HH:mm:ss time (any zone suffix dropped), or now in UTC. */
    private static String timestamp(JsonNode value) {
        if (value.isMissingNode() || value.isNull()) return LocalDateTime.now(ZoneOffset.UTC).format(STAMP);
        String text = text(value);
        try {
            return LocalDateTime.parse(text.substring(0, Math.min(19, text.length()))).format(STAMP);
        } catch (DateTimeParseException e) {
            throw new Fail(422, "created_at must look like 2026-11-02T09:00:00");
        }
    }

    // ---- small helpers ----

    private static JsonNode parse(String body, int status, String message) {
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            throw new Fail(status, message);
        }
    }

    private static String text(JsonNode node) {
        return node.isTextual() ? node.asText() : "";
    }

    private static JsonNode byId(ArrayNode list, int id) {
        for (JsonNode node : list) if (node.get("id").asInt() == id) return node;
        return null;
    }

    private static int maxId(ArrayNode list) {
        int max = 0;
        for (JsonNode node : list) max = Math.max(max, node.get("id").asInt());
        return max;
    }

    private static boolean contains(JsonNode ids, int id) {
        for (JsonNode node : ids) if (node.asInt() == id) return true;
        return false;
    }

    private static ObjectNode ok() {
        return JSON.createObjectNode().put("status", "ok");
    }

    private static ObjectNode error(String message) {
        return JSON.createObjectNode().put("status", "error").put("message", message);
    }
}
