/*
 * Stand-in for the web server of a remote-management board; not the board's firmware.
 * It plays one model (0 iLO, 1 RILOE, 2 RILOE II, the numbers of riloType) and one user,
 * over HTTPS on port 443 with a self-signed certificate for its address that keytool makes into
 * target/, adds that certificate to the trust store target/trust.jks that the launcher's JVM is given,
 * and answers only the pages the launcher asks for.
 * Usage: LightsOutBoard MODEL USER PASSWORD [ADDRESS]  (address 127.0.0.1 by default)
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class LightsOutBoard implements HttpHandler {

  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final char[] STORE_PASSWORD = "changeit".toCharArray();

  private final int model;
  private final String user;
  private final String password;
  // session key issued, by what the login cookie carries of it: its part past the 40th character, or for iLO the session index
  private final Map issued = new HashMap();
  private final SecureRandom random = new SecureRandom();
  private HttpsServer server;

  public LightsOutBoard(int model, String user, String password) {
    this.model = model;
    this.user = user;
    this.password = password;
  }

  public static void main(String[] args) throws Exception {
    new LightsOutBoard(Integer.parseInt(args[0]), args[1], args[2]).start(args.length > 3 ? args[3] : "127.0.0.1");
  }

  public void start(String address) throws Exception {
    File store = new File("target/board-" + address + ".p12");
    if (!store.exists()) {
      store.getParentFile().mkdirs();
      Process keytool = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
              "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(STORE_PASSWORD),
              "-alias", "board", "-keyalg", "RSA", "-dname", "CN=" + address, "-validity", "3650"}).inheritIO().start();
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
    }
    KeyStore keyStore = load("PKCS12", store);
    trust(address, keyStore.getCertificate("board"));
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("board: model " + model + " at https://" + address + ":443/");
  }

  private static void trust(String address, Certificate certificate) throws Exception {
    File file = new File("target/trust.jks");
    KeyStore trustStore = load("JKS", file);
    trustStore.setCertificateEntry(address, certificate);
    FileOutputStream out = new FileOutputStream(file);
    trustStore.store(out, STORE_PASSWORD);
    out.close();
  }

  // the store of that type in the file, or an empty one where there is no file yet
  private static KeyStore load(String type, File file) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(type);
    if (!file.exists()) {
      keyStore.load(null, null);
      return keyStore;
    }
    FileInputStream in = new FileInputStream(file);
    keyStore.load(in, STORE_PASSWORD);
    in.close();
    return keyStore;
  }

  public void stop() {
    server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String cookie = cookie(exchange.getRequestHeaders().getFirst("Cookie"), model == 0 ? "hp-iLO-Login" : "hpRibSession");
    boolean login = cookie != null && validLogin(cookie);
    String session = fresh(32);
    String page = "";
    int status = 200;
    if (path.equals(model == 1 ? "/index.html" : "/index.htm")) {
      if (cookie != null) {
        System.out.println("board: login " + (login ? "accepted for " + user : "refused"));
      }
      page = login ? "<html><body>" + user + "</body></html>" : loginPage();
    } else if (!login) {
      status = 403;
    } else if (model == 1 && path.equals("/remcons.htm")) {
      page = "<html><body>\nINFO0=\"" + session + "\" INFO1=\"" + fresh(8) + "\" width=\"640\" height=\"480\"\n</body></html>";
    } else if (model == 0 && path.equals("/drcframe.htm")) {
      page = "<html><body>\n<p>consoleWidth=\"1024\" consoleHeight=\"768\"</p>\n<p>infoa=\"" + session + "\" infob=\"" + fresh(8)
              + "\"</p>\n</body></html>";
    } else if (model == 2 && path.equals("/drcframe.htm")) {
      page = "<html><body><APPLET CODE=\"remcons.class\" WIDTH=\"1024\" HEIGHT=\"768\"></APPLET></body></html>";
    } else if (model == 2 && path.equals("/remcons.js")) {
      page = "info0=\"" + session + "\";\ninfo1=\"" + fresh(8) + "\";\nwidth=\"1024\";\nheight=\"768\";\n";
    } else {
      status = 404;
    }
    if (page.indexOf(session) != -1) {
      System.out.println("board: " + path + " gives session " + session);
    }
    byte[] body = page.getBytes("ISO-8859-1");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private String loginPage() {
    String key = fresh(48);
    String index = fresh(16);
    issued.put(model == 0 ? index : key.substring(40), key);
    return "<html><head><script>\nvar sessionkey=\"" + key + "\";\n" + (model == 0 ? "var sessionindex=\"" + index + "\";\n" : "")
            + "</script></head></html>";
  }

  private boolean validLogin(String cookie) {
    String[] parts = cookie.split(":");
    try {
      if (model == 0) {
        return parts.length == 4 && parts[3].equals(issued.get(parts[0])) && user.equals(new String(Base64.getDecoder().decode(parts[1])))
                && password.equals(new String(Base64.getDecoder().decode(parts[2])));
      }
      String key = parts.length == 3 ? (String) issued.get(parts[2]) : null;
      return key != null && user.equals(unmask(parts[0], key)) && password.equals(unmask(parts[1], key));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  // undoes the XOR with the key's first 40 characters, up to the zero bytes that pad the value
  private static String unmask(String encoded, String key) {
    byte[] bytes = Base64.getDecoder().decode(encoded);
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      char plain = (char) (bytes[i] ^ key.charAt(i % 40));
      if (plain == 0) {
        break;
      }
      value.append(plain);
    }
    return value.toString();
  }

  private static String cookie(String header, String name) {
    String[] parts = header == null ? new String[0] : header.split(";");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].trim();
      if (part.startsWith(name + "=")) {
        String value = part.substring(name.length() + 1);
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
      }
    }
    return null;
  }

  private String fresh(int length) {
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < length; i++) {
      value.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
    }
    return value.toString();
  }
}
