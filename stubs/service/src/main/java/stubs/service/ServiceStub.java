// Stand-in for the remote NXCALS service: the HTTP server and its routes, in-memory, on 127.0.0.1.
package stubs.service;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.HierarchyData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.VariableData;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes (JSON bodies, 404 with an empty body when nothing matches a find):
 * <pre>
 * GET  /systems?name=N                               -> SystemData
 * GET  /systems/{id}                                 -> SystemData
 * POST /entities/search?systemId=S                   {key: value}              -> EntityData
 * PUT  /entities                                     [EntityData]              -> [EntityData] (key values replaced)
 * POST /entities/findOrCreate?systemId=S&amp;timestamp=T
 *      {entityKeyValues: {}, partitionKeyValues: {}, recordSchema: "..."}      -> EntityData
 * GET  /variables?systemName=N&amp;variableName=V       -> VariableData
 * PUT  /variables                                    VariableData              -> VariableData
 * GET  /hierarchies?nodePath=P                       -> HierarchyData
 * PUT  /hierarchies                                  HierarchyData             -> HierarchyData
 * </pre>
 * Bad input gives 400, a clash with stored data 409, with the reason as text.
 */
public final class ServiceStub {
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static HttpServer server;

    private ServiceStub() {
    }

    /** Usage: ServiceStub PORT. Serves until the process ends. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("Usage: ServiceStub PORT");
        }
        int port = start(Integer.parseInt(args[0]));
        System.out.println("NXCALS service stand-in on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /**
     * Starts a fresh stand-in seeded from systems.json.
     *
     * @param port the port, or 0 for a free one
     * @return the port it listens on
     */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("The service stand-in is already running");
        }
        Store store;
        try (InputStream seed = ServiceStub.class.getResourceAsStream("/systems.json")) {
            store = new Store(MAPPER.readerFor(new TypeReference<List<SystemData>>() {})
                    .with(JsonParser.Feature.ALLOW_COMMENTS).readValue(seed));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> handle(store, exchange));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** @return how many requests all started stand-ins have received */
    public static int requestCount() {
        return REQUESTS.get();
    }

    private static void handle(Store store, HttpExchange exchange) throws IOException {
        REQUESTS.incrementAndGet();
        int status = 200;
        byte[] body;
        try (exchange) {
            try {
                Object result;
                synchronized (store) {
                    result = route(store, exchange);
                }
                body = result == null ? new byte[0] : MAPPER.writeValueAsBytes(result);
                status = result == null ? 404 : 200;
            } catch (IllegalArgumentException | JsonProcessingException | UnsupportedOperationException e) {
                status = 400;
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            } catch (IllegalStateException e) {
                status = 409;
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Object route(Store store, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        InputStream in = exchange.getRequestBody();
        switch (method + " " + path) {
            case "GET /systems":
                return store.findSystem(query.get("name"));
            case "POST /entities/search":
                return store.findEntity(Long.parseLong(query.get("systemId")), MAPPER.readValue(in, MAP));
            case "PUT /entities":
                return store.updateEntities(MAPPER.readValue(in, new TypeReference<List<EntityData>>() {}));
            case "POST /entities/findOrCreate":
                JsonNode request = MAPPER.readTree(in);
                return store.findOrCreateEntity(Long.parseLong(query.get("systemId")),
                        MAPPER.convertValue(request.get("entityKeyValues"), MAP),
                        MAPPER.convertValue(request.get("partitionKeyValues"), MAP),
                        request.path("recordSchema").textValue());
            case "GET /variables":
                return store.findVariable(query.get("systemName"), query.get("variableName"));
            case "PUT /variables":
                return store.registerOrUpdateVariable(MAPPER.readValue(in, VariableData.class));
            case "GET /hierarchies":
                return store.findHierarchy(query.get("nodePath"));
            case "PUT /hierarchies":
                return store.registerOrUpdateHierarchy(MAPPER.readValue(in, HierarchyData.class));
            default:
                if ("GET".equals(method) && path.startsWith("/systems/")) {
                    return store.findSystem(Long.parseLong(path.substring("/systems/".length())));
                }
                throw new UnsupportedOperationException("No route for " + method + " " + path);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
