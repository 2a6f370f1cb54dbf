/*
 * Stand-in for the shop's alert server, which is not part of this project, so that delivery duty can
 * be tried on this machine. HTTPS on localhost only, with the self-signed key for CN=localhost in
 * stubs/localhost.p12 (password "localhost"). Run from the project's root:
 *
 *   java stubs/AlertServer.java PORT TOKEN FILE
 *
 * GET /service/alerts answers 401 unless the Authorization header is "Bearer TOKEN". Else it answers
 * {"alerts":[...],"cursor":N}: the alerts of FILE (one JSON object a line, read on every request)
 * from line ?cursor=N on, all of them without a cursor, and N the number of alerts FILE holds.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

public final class AlertServer {
  public static void main(String[] args) throws Exception {
    System.setProperty("javax.net.ssl.keyStore", "stubs/localhost.p12");
    System.setProperty("javax.net.ssl.keyStorePassword", "localhost");
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/service/alerts", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      byte[] body = new byte[0];
      int status = 401;
      if (("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        List<String> alerts = Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8).stream()
            .filter(line -> !line.isBlank())
            .collect(Collectors.toList());
        int cursor = query != null && query.startsWith("cursor=") ? Integer.parseInt(query.substring(7)) : 0;
        String sent = String.join(",", alerts.subList(Math.min(cursor, alerts.size()), alerts.size()));
        body = ("{\"alerts\":[" + sent + "],\"cursor\":" + alerts.size() + "}").getBytes(StandardCharsets.UTF_8);
        status = 200;
      }
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("Alert server on https://localhost:" + server.getAddress().getPort());
  }
}
