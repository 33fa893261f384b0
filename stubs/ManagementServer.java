/*
 * Stand-in for the management server that hosts the launcher's page: on 127.0.0.1 it answers
 * /CommandCenterWeb/openconnection and /CommandCenterWeb/closeconnection with 200 and prints each.
 * Usage: ManagementServer [PORT]  (8080 by default; 0 takes a free one)
 */
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ManagementServer {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/CommandCenterWeb/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean known = path.endsWith("/openconnection") || path.endsWith("/closeconnection");
        System.out.println("management server: " + exchange.getRequestURI() + (known ? "" : " (unknown)"));
        exchange.sendResponseHeaders(known ? 200 : 404, -1);
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
  }
}
