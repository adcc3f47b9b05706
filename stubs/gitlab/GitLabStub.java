/*
 * Stand-in for the GitLab API, which can't be had here: an HTTPS server on 127.0.0.1 that answers
 * GET /api/v4/projects/<id>/merge_requests/<iid>/diffs?page=<n> with the merge request's changed
 * files, read from <data>/<id>/<iid>.txt (a changed path a line), a few a page, the next page's
 * number in x-next-page (empty on the last page), and 404 for an unknown merge request.
 * Usage: java GitLabStub.java <port, 0 for any> <data>; <data>/keystore.p12 holds its certificate.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GitLabStub {
    /**
     * Two paths a page, whatever per_page asks, whereas GitLab's default page size is 20.
     */
    private static final int pageSize = 2;
    private static final Pattern diffsPath = Pattern.compile("/api/v4/projects/(\\d+)/merge_requests/(\\d+)/diffs");
    private static final Pattern pageQuery = Pattern.compile("(?:^|&)page=(\\d+)");

    public static void main(final String[] args) throws Exception {
        final Path data = Path.of(args[1]);
        final char[] password = "changeit".toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("keystore.p12"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v4/projects/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("GitLab stand-in on https://localhost:" + server.getAddress().getPort());
    }

    private static void answer(final HttpExchange exchange, final Path data) throws IOException {
        final Matcher path = diffsPath.matcher(exchange.getRequestURI().getPath());
        final Path file = path.matches() ? data.resolve(path.group(1)).resolve(path.group(2) + ".txt") : null;
        // No token is checked here, while GitLab rejects a request with an invalid one.
        if (file == null || !Files.isRegularFile(file) || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final List<String> paths = Files.readAllLines(file).stream().filter(line -> !line.isBlank()).toList();
        final Matcher query = pageQuery.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        final int page = query.find() ? Math.max(1, Integer.parseInt(query.group(1))) : 1;
        final int from = Math.min((page - 1) * pageSize, paths.size()), to = Math.min(from + pageSize, paths.size());
        // Each entry carries only old_path and new_path, while GitLab's diff entries also hold the
        // diff text and flags such as new_file.
        final byte[] body = paths.subList(from, to).stream()
                .map(changed -> String.format("{\"old_path\":%1$s,\"new_path\":%1$s}", json(changed)))
                .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-next-page", (to < paths.size()) ? String.valueOf(page + 1) : "");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String json(final String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
