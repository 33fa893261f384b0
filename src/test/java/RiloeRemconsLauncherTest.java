import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Runs the launcher as its host does, against the stand-ins of stubs/, each board on its own loopback address.
public class RiloeRemconsLauncherTest {

  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private static HttpServer management;
  private static int boards = 10;
  private LightsOutBoard board;
  private String address;

  @BeforeClass
  public static void startManagementServer() throws Exception {
    final PrintStream console = System.out;
    // Copies each byte to both the buffer and the real console; the method is synchronized because
    // board handlers run on a thread pool and print concurrently.
    System.setOut(new PrintStream(new OutputStream() {
      public synchronized void write(int b) {
        printed.write(b);
        console.write(b);
      }
    }, true));
    management = ManagementServer.start(0);
    // Read by the launcher's default HTTPS connections; each LightsOutBoard.start writes its
    // certificate into this file.
    System.setProperty("javax.net.ssl.trustStore", "target/trust.jks");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  @After
  public void stopBoard() {
    // Stops the last board of the test; an earlier board of the same test is stopped by open.
    board.stop();
  }

  /**
   * model picks what the board plays and riloType what the launcher is told; user and password are
   * what the board accepts and sentPassword is what the launcher sends, so a mismatch makes the
   * board refuse.
   */
  private RiloeRemconsLauncher open(int model, String riloType, String user, String password, String sentPassword) throws Exception {
    if (board != null) {
      board.stop();
    }
    address = "127.0.0." + boards++;
    board = new LightsOutBoard(model, user, password);
    board.start(address);
    Map parameters = new HashMap();
    // Given URL-encoded, so the default password "pass word&1" goes in as pass+word%261.
    parameters.put("username", URLEncoder.encode(user, "UTF-8"));
    parameters.put("password", URLEncoder.encode(sentPassword, "UTF-8"));
    parameters.put("ipAddress", address);
    // riloType may be null, so getParameter returns null just as for a missing parameter.
    parameters.put("riloType", riloType);
    // This value must come back in the openconnection and closeconnection requests checked in
    // reportsOpenAndCloseToManagementServer.
    parameters.put("ConnectionID", "7");
    RiloeRemconsLauncher launcher = new RiloeRemconsLauncher();
    // The document base lies on the management server's free port, which the launcher's open and
    // close requests are checked against.
    launcher.setStub(new AppletHost(new URL("http://127.0.0.1:" + management.getAddress().getPort() + "/CommandCenterWeb/page.html"), parameters));
    // Only init runs here; start and stop are called only by the test that checks them.
    launcher.init();
    return launcher;
  }

  private RiloeRemconsLauncher open(int model, String riloType) throws Exception {
    return open(model, riloType, "Administrator", "pass word&1", "pass word&1");
  }

  // the console of that class sits in the launcher with the board's address and the session value the board printed
  private Applet console(RiloeRemconsLauncher launcher, String className, String sessionParameter) {
    assertEquals(1, launcher.getComponentCount());
    Applet console = (Applet) launcher.getComponent(0);
    assertEquals(className, console.getClass().getName());
    assertEquals(address, console.getParameter("IPADDR"));
    // The board prints "board: PATH gives session X" for each value it serves, so finding the
    // console's parameter there shows the launcher passed the value unchanged.
    assertTrue(printed.toString().contains(" gives session " + console.getParameter(sessionParameter) + System.lineSeparator()));
    return console;
  }

  @Test
  public void opensIloConsole() throws Exception {
    console(open(0, "0"), "com.compaq.issg.lom.remcons.remcons", "INFOA");
  }

  @Test
  public void opensRiloeConsoleForTypeOneMissingOrNotANumber() throws Exception {
    String[] types = {"1", null, "x"};
    for (int i = 0; i < types.length; i++) {
      // 640 is the width on the RILOE board's remcons.htm page, so the console is sized from that
      // page for every one of these types.
      assertEquals(640, console(open(1, types[i]), "remcons", "INFO0").getWidth());
    }
  }

  @Test
  public void opensRiloe2Console() throws Exception {
    console(open(2, "2"), "remcons", "INFO0");
  }

  @Test
  public void addsNoConsoleWhenBoardRefuses() throws Exception {
    // The wrong sentPassword makes the board print "board: login refused" and serve its login page
    // again.
    assertEquals(0, open(2, "2", "Administrator", "pass word&1", "wrong").getComponentCount());
    assertTrue(printed.toString().contains("board: login refused"));
    // an iLO request to a RILOE board finds no login page
    assertEquals(0, open(1, "0").getComponentCount());
    // a board whose certificate the launcher's trust store lacks gets no login
    System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
    try {
      // The JDK's default cacerts lacks the board's self-signed certificate.
      assertEquals(0, open(1, "1").getComponentCount());
    } finally {
      // Restored in finally so that later tests still trust their boards.
      System.setProperty("javax.net.ssl.trustStore", "target/trust.jks");
    }
  }

  @Test
  public void reportsOpenAndCloseToManagementServer() throws Exception {
    RiloeRemconsLauncher launcher = open(1, "1");
    launcher.start();
    assertTrue(printed.toString().contains("management server: /CommandCenterWeb/openconnection?ConnectionID=7"));
    launcher.stop();
    // Printed by the console stub's stop, so the launcher stopped its console before or while
    // reporting the close.
    assertTrue(printed.toString().contains("remcons stopped"));
    assertTrue(printed.toString().contains("management server: /CommandCenterWeb/closeconnection?ConnectionID=7"));
  }

  @Test
  public void iloLoginEncodesEveryBase64Padding() throws Exception {
    // The byte lengths 3, 4 and 5 of the users and 5, 6 and 4 of the passwords give Base64 endings
    // with no "=", "==" and "=" for users, and "=", none and "==" for passwords, so every padding
    // case reaches the board's decoder.
    String[] users = {"Adm", "Admi", "Admin"};
    String[] passwords = {"pass1", "passwo", "pass"};
    for (int i = 0; i < users.length; i++) {
      assertEquals(1, open(0, "0", users[i], passwords[i], passwords[i]).getComponentCount());
    }
  }

  @Test
  public void riloeLoginMasksUserLongerThanKeyWithItsFirstFortyCharacters() throws Exception {
    // The 44-character user runs past the 40-character key, so the board unmasks its characters 41
    // to 44 with the key's characters 1 to 4; the password is exactly 40 characters long.
    String user = "administrator.of.the.remote.management.board";
    String password = "0123456789012345678901234567890123456789";
    assertEquals(1, open(1, "1", user, password, password).getComponentCount());
  }
}
