/** Stand-in for an OpenAI-form chat-completion service on loopback. */
package stubhost;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;

public final class ChatCompletionServer implements AutoCloseable {
    private static final Pattern SPORE_ID = Pattern.compile("spore:[a-z0-9_]+");
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ChatCompletionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ChatCompletionServer start() {
        try {
            return new ChatCompletionServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions"; }

    public List<String> requests() { return requests; }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
            } else if (!String.valueOf(auth).matches("Bearer +\\S.*")) {
                send(exchange, 401, "{\"error\":{\"message\":\"missing api key\"}}");
            } else {
                requests.add(body);
                send(exchange, 200, reply(JsonParser.parseString(body).getAsJsonObject()));
            }
        }
    }

    private String reply(JsonObject request) {
        String user = "";
        int promptTokens = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            String content = element.getAsJsonObject().get("content").getAsString();
            // Counts characters, not real tokens, so a 12-character message adds 12 prompt tokens.
            promptTokens += content.length();
            user = content;
        }
        // The model answers the conversation, not the unit catalog appended to it.
        String[] lines = user.split("\n\n【可部署单位目录】")[0].strip().split("\n");
        String last = lines[lines.length - 1].strip();
        JsonObject answer = new JsonObject();
        // No model runs: the speech echoes the last conversation line, cut to max_tokens
        // characters, so "hello there" with max_tokens 5 gives "hello"; affection_delta comes from
        // the line's hash mod 11 minus 5, always between -5 and 5.
        answer.addProperty("speech", last.substring(0, Math.min(last.length(), request.get("max_tokens").getAsInt())));
        answer.addProperty("affection_delta", Math.floorMod(last.hashCode(), 11) - 5);
        Arrays.stream(lines).filter(line -> !line.strip().startsWith("- ")).map(SPORE_ID::matcher).filter(Matcher::find)
                .findFirst().ifPresent(id -> answer.addProperty("calamity", id.group()));
        String content = answer.toString();
        return new Gson().toJson(Map.of(
                "choices", List.of(Map.of("message", Map.of("role", "assistant", "content", content))),
                "usage", Map.of("prompt_tokens", promptTokens, "completion_tokens", content.length(),
                        "total_tokens", promptTokens + content.length())));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
