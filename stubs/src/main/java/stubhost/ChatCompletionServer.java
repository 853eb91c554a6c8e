package stubhost;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a chat-completion service (OpenAI form) on loopback, for tests and the example. Its
 * reply follows the AIStableSystemPrompt protocol and is computed from the request: speech quotes the
 * last line of the user message (cut to max_tokens characters), affection_delta comes from that
 * line, and calamity names a spore: id only when a line of the user message asks for it (names it
 * outside a "- " list line, as the catalog writes them). Usage counts one token per character.
 */
public final class ChatCompletionServer implements AutoCloseable {
    private static final Pattern SPORE_ID = Pattern.compile("spore:[a-z0-9_]+");
    private final HttpServer server;
    /** The bodies of the chat requests it answered (not those refused with 401/404). */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ChatCompletionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ChatCompletionServer start() {
        try {
            return new ChatCompletionServer();
        } catch (IOException e) {
            throw new IllegalStateException("chat stand-in could not start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, "{\"error\":{\"message\":\"missing api key\"}}");
                return;
            }
            requests.add(body);
            send(exchange, 200, reply(JsonParser.parseString(body).getAsJsonObject()));
        }
    }

    private String reply(JsonObject request) {
        String user = "";
        int promptTokens = 0;
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            String content = message.get("content").getAsString();
            promptTokens += content.length();
            if ("user".equals(message.get("role").getAsString())) {
                user = content;
            }
        }
        String[] lines = user.strip().split("\n");
        String last = lines[lines.length - 1].strip();
        JsonObject answer = new JsonObject();
        answer.addProperty("speech", last.substring(0, Math.min(last.length(), request.get("max_tokens").getAsInt())));
        answer.addProperty("affection_delta", Math.floorMod(last.hashCode(), 11) - 5);
        for (String line : lines) {
            Matcher id = SPORE_ID.matcher(line);
            if (!line.strip().startsWith("- ") && id.find()) {
                answer.addProperty("calamity", id.group());
                break;
            }
        }
        String content = answer.toString();
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", content.length());
        usage.addProperty("total_tokens", promptTokens + content.length());
        JsonObject root = new JsonObject();
        root.add("choices", choices);
        root.add("usage", usage);
        return root.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
