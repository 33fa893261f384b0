/*
 * Logs in to a remote console device over HTTPS and embeds that device's console applet inside
 * this applet. init reads the launch parameters and calls getParameters. getParameters fetches a
 * session key, sends the credentials back as a cookie and scrapes the console page's settings into
 * a map. That map backs an AppletStub given to the embedded applet, with this applet's own
 * parameters as fallback. start runs the embedded applet and then reports the open connection to
 * the page's host; stop halts it and reports the close.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.contrib.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

public class RiloeRemconsLauncher extends Applet {

  /**
   * Set only when init succeeds; while it is null, start shows an error dialog instead of running
   * anything, and stop skips straight to logout.
   */
  private Applet applicationApplet;
  private static final long serialVersionUID = -7465253788880579978L;
  /**
   * Indexed by 6-bit values 0 to 63 in b64encode.
   */
  private static final String BASE64_STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * Matched against the numeric riloType parameter; these codes choose the pages fetched, the
   * cookie token built and the way the console page is parsed.
   */
  private final static int ILO_TYPE = 0;
  private final static int RILOE_TYPE = 1;
  private final static int RILOE2_TYPE = 2;

  public void init() {
    try {
      // Credentials arrive URL-encoded; a missing parameter makes decode throw, and the outer
      // catch then leaves applicationApplet null.
      String username = URLDecoder.decode(getParameter("username"), "UTF-8");
      String password = URLDecoder.decode(getParameter("password"), "UTF-8");
      String ipAddress = getParameter("ipAddress");
      String strRiloType = getParameter("riloType");
      // Used when riloType is missing or not a number, since parseInt throws NumberFormatException
      // for both.
      int riloType = RILOE_TYPE;
      try {
        riloType = Integer.parseInt(strRiloType);
      } catch (NumberFormatException e) {
        //do nothing
      }

      // Null means a request failed or an expected marker was absent; returning here leaves
      // applicationApplet null so start reports the failure.
      final Map parameters = getParameters(ipAddress, username, password, riloType);
      if (parameters == null) {
        return;
      }
      int width = 1613;
      int height = 1270;
      try {
        // The RILOE parser keeps keys as they appear on the page, while the others upper-case
        // them, hence the two spellings; a missing key makes parseInt(null) throw and the defaults
        // stay.
        width = Integer.parseInt((String) parameters.get(riloType == RILOE_TYPE ? "width" : "WIDTH"));
        height = Integer.parseInt((String) parameters.get(riloType == RILOE_TYPE ? "height" : "HEIGHT"));
      } catch (NumberFormatException e) {
        // do nothing
      }
      // Lets the embedded applet read the scraped map as its applet parameters while sharing this
      // applet's context and URLs; resize requests are ignored.
      AppletStub stub = new AppletStub() {
        public void appletResize(int width, int height) {
        }

        public AppletContext getAppletContext() {
          return RiloeRemconsLauncher.this.getAppletContext();
        }

        public String getParameter(String name) {
          // Scraped values win; names not in the map, such as ConnectionID, fall back to this
          // applet's own parameters.
          String result = (String) parameters.get(name);
          if (result == null) {
            result = RiloeRemconsLauncher.this.getParameter(name);
          }
          return result;
        }

        public java.net.URL getCodeBase() {
          return RiloeRemconsLauncher.this.getCodeBase();
        }

        public java.net.URL getDocumentBase() {
          return RiloeRemconsLauncher.this.getDocumentBase();
        }

        public boolean isActive() {
          return true;
        }
      };

      // Loaded by name, so the chosen console class must be on the class path; a missing class
      // throws and leaves applicationApplet null.
      if (riloType == ILO_TYPE) {
        applicationApplet = (Applet) Class.forName("com.compaq.issg.lom.remcons.remcons").newInstance();
      } else {
        applicationApplet = (Applet) Class.forName("remcons").newInstance();
      }
      // Both applets get the same size, and the embedded one fills the centre of a BorderLayout.
      setSize(width, height);
      applicationApplet.setSize(width, height);
      applicationApplet.setStub(stub);
      setLayout(new BorderLayout());
      add(applicationApplet, BorderLayout.CENTER);
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public void start() {
    if (applicationApplet == null) {
      JOptionPane.showMessageDialog(this, "Can not establish connection. Possibly the Remote Console is in use");
      return;
    }
    // init must precede start; the embedded applet reads its parameters through the stub during
    // these calls.
    applicationApplet.init();
    applicationApplet.start();
    doNotifyConnectionOpen();
  }

  public void stop() {
    if (applicationApplet != null) {
      applicationApplet.stop();
    }
    // Runs even when no console was started, so the close notice is sent on every stop.
    doLogout();
  }

  public Map getParameters(String ip, String user, String password, int riloType) throws Exception {
    HttpClient client = new HttpClient();
    // Every request below goes to ip on port 443 over HTTPS, sharing one client and its cookie
    // state.
    client.getHostConfiguration().setHost(ip, 443, new Protocol("https", new StrictSSLProtocolSocketFactory(), 443));
    client.getState().setCookiePolicy(CookiePolicy.RFC2109);
    String indexFile = "/index.html";
    String remconsFile = "/remcons.htm";
    // Any other type code keeps the RILOE paths for the requests, but the parsing branch below
    // then returns null.
    switch (riloType) {
      case ILO_TYPE:
        indexFile = "/index.htm";
        remconsFile = "/drcframe.htm";
        break;
      case RILOE_TYPE:
        indexFile = "/index.html";
        remconsFile = "/remcons.htm";
        break;
      case RILOE2_TYPE:
        indexFile = "/index.htm";
        remconsFile = "/remcons.js";
        break;
    }
    GetMethod get = new GetMethod(indexFile);
    // The first, cookieless request only serves to read the session key embedded in the page.
    int statusCode = client.executeMethod(get);
    if (statusCode != HttpStatus.SC_OK) {
      get.releaseConnection();
      return null;
    }
    byte[] responseBodyBytes = get.getResponseBody();
    String responseBody = new String(responseBodyBytes);
    int sessionStartIndex = responseBody.indexOf("var sessionkey=\"");
    if (sessionStartIndex == -1) {
      return null;
    }
    // Takes the text between the sessionkey marker and the next closing quote and semicolon.
    String sessionKey = responseBody.substring(sessionStartIndex + "var sessionkey=\"".length(), responseBody.indexOf("\";", sessionStartIndex));
    if (riloType == ILO_TYPE) {
      int sessionIndexStartIndex = responseBody.indexOf("var sessionindex=\"");
      String sessionIndex = responseBody.substring(sessionIndexStartIndex + "var sessionindex=\"".length(), responseBody.indexOf("\";",
              sessionIndexStartIndex));
      String cookieToken = createIloToken(user, password, sessionKey, sessionIndex);
      Cookie hpILOLoginCookie = new Cookie(ip, "hp-iLO-Login", cookieToken, "/", null, false);
      client.getState().addCookie(hpILOLoginCookie);
    } else {
      String cookieToken = createToken(user, password, sessionKey);
      Cookie hpRibSessionCookie = new Cookie(ip, "hpRibSession", cookieToken, "/", null, false);
      client.getState().addCookie(hpRibSessionCookie);
    }
    // Repeating the index request with the cookie now in client state is what performs the login.
    GetMethod getLogin = new GetMethod(indexFile);
    getLogin.setHttp11(true);
    int statusLogin = client.executeMethod(getLogin);
    if (statusLogin != HttpStatus.SC_OK) {
      getLogin.releaseConnection();
      return null;
    }
    // For RILOE2 a null result is returned unless the frame page contains an APPLET tag.
    if (riloType == RILOE2_TYPE) {
      String drcFrameFile = "/drcframe.htm";
      GetMethod getDrcFrame = new GetMethod(drcFrameFile);
      statusCode = client.executeMethod(getDrcFrame);
      if (statusCode != HttpStatus.SC_OK) {
        getDrcFrame.releaseConnection();
        return null;
      }
      responseBodyBytes = getDrcFrame.getResponseBody();
      responseBody = new String(responseBodyBytes);
      if (responseBody.indexOf("<APPLET") == -1) {
        return null;
      }
    }
    GetMethod getConsole = new GetMethod(remconsFile);
    int statusConsole = client.executeMethod(getConsole);
    if (statusConsole != HttpStatus.SC_OK) {
      getConsole.releaseConnection();
      return null;
    }
    Map result = new HashMap();
    if (riloType == ILO_TYPE) {
      byte[] responseBodyBytesConsole = getConsole.getResponseBody();
      String responseConsole = new String(responseBodyBytesConsole);
      // Uses the last occurrence and keeps text up to the next closing tag; StringTokenizer splits
      // it on whitespace.
      int infoStart = responseConsole.lastIndexOf("consoleWidth=\"");
      if (infoStart == -1) {
        return null;
      }
      String info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
      StringTokenizer tokenizer = new StringTokenizer(info);
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (token.indexOf("=") != -1) {
          String key = token.substring(0, token.indexOf("="));
          String value = "";
          // For the token consoleWidth="1024" the key is consoleWidth and the value is 1024, taken
          // between the first and last quote; unquoted values lose a trailing semicolon.
          if (token.indexOf("\"") != -1) {
            value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
          } else {
            value = token.substring(token.indexOf("=") + 1);
            if (value.endsWith(";")) {
              value = value.substring(0, value.length() - 1);
            }
          }
          // Keys are upper-cased, so consoleWidth is stored as CONSOLEWIDTH.
          result.put(key.toUpperCase(), value);
        }
      }
      // The second block is parsed the same way and merged into the same map; a later duplicate
      // key overwrites an earlier one.
      infoStart = responseConsole.lastIndexOf("infoa=\"");
      if (infoStart == -1) {
        return null;
      }
      info = responseConsole.substring(infoStart, responseConsole.indexOf("</", infoStart));
      tokenizer = new StringTokenizer(info);
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (token.indexOf("=") != -1) {
          String key = token.substring(0, token.indexOf("="));
          String value = "";
          if (token.indexOf("\"") != -1) {
            value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
          } else {
            value = token.substring(token.indexOf("=") + 1);
            if (value.endsWith(";")) {
              value = value.substring(0, value.length() - 1);
            }
          }
          result.put(key.toUpperCase(), value);
        }
      }
    } else if (riloType == RILOE2_TYPE) {
      Properties parameters = new Properties();
      // The RILOE2 console file is read as key=value lines.
      parameters.load(getConsole.getResponseBodyAsStream());
      Enumeration keys = parameters.keys();
      if (parameters.isEmpty()) {
        return null;
      }

      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        String value = parameters.getProperty(key);
        // Drops the first character and the last two, so a raw value of "800"; (six characters)
        // becomes 800.
        value = value.substring(1, value.length() - 2);
        result.put(key.toUpperCase(), value);
      }
    } else if (riloType == RILOE_TYPE) {
      byte[] responseBodyBytesConsole = getConsole.getResponseBody();
      String responseConsole = new String(responseBodyBytesConsole);
      // Here the slice runs to the end of the page and keys keep their case, so the width and
      // height lookups in init are lowercase.
      int sessionCookieStart = responseConsole.lastIndexOf("INFO0=\"");
      if (sessionCookieStart == -1) {
        return null;
      }
      StringTokenizer tokenizer = new StringTokenizer(responseConsole.substring(sessionCookieStart));
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (token.indexOf("=") != -1) {
          String key = token.substring(0, token.indexOf("="));
          String value = "";
          if (token.indexOf("\"") != -1) {
            value = token.substring(token.indexOf("\"") + 1, token.lastIndexOf("\""));
          } else {
            value = token.substring(token.indexOf("=") + 1);
          }
          result.put(key, value);
        }

      }
      if (result.size() == 0) {
        return null;
      }

    } else {
      return null;
    }
    // Every non-null result carries the device address under IPADDR.
    result.put("IPADDR", ip);
    return result;
  }

  // XORs user name and password with the session key, then base64-encodes both
  private static String createToken(String user, String pass, String key) {
    String sUN = "";
    String sPW = "";

    byte keyChar;
    byte userChar;
    byte passChar;
    // User name bytes are always padded or cut to 256, and password bytes to 40; missing
    // characters count as zero, so their output byte is just the key byte.
    byte[] encoded_name = new byte[256];
    byte[] encoded_pass = new byte[40];
    int i = 0;
    for (i = 0; i < 256; i++) {
      // The key repeats every 40 characters, so position 45 uses key character 5; key must hold at
      // least 40 characters or charAt throws.
      keyChar = (byte) key.charAt(i % 40);
      userChar = 0;
      if (user.length() > i) {
        userChar = (byte) user.charAt(i);
      }
      encoded_name[i] = (byte) (keyChar ^ userChar);
    }
    for (i = 0; i < 40; i++) {
      keyChar = (byte) key.charAt(i);
      passChar = 0;
      if (pass.length() > i) {
        passChar = (byte) pass.charAt(i);
      }
      encoded_pass[i] = (byte) (keyChar ^ passChar);
    }

    sUN = b64encode(encoded_name);
    sPW = b64encode(encoded_pass);

    // The third field is whatever follows the first 40 key characters.
    return new StringBuffer().append(sUN).append(':').append(sPW).append(':').append(key.substring(40)).toString();
  }

  private static String createIloToken(String user, String pass, String key, String sessionIndex) {
    String sUN = "";
    String sPW = "";

    // No XOR here; user name and password are encoded from their bytes in the platform default
    // charset.
    sUN = b64encode(user.getBytes());
    sPW = b64encode(pass.getBytes());

    // Field order is session index, user name, password, then the full session key, joined by
    // colons.
    return new StringBuffer().append(sessionIndex).append(':').append(sUN).append(':').append(sPW).append(':').append(key).toString();
  }

  /**
   * Standard padded base64: each 3 bytes become 4 characters; 256 bytes give 85 full groups plus
   * one leftover byte, so 344 characters.
   */
  private static String b64encode(byte[] str) {
    byte v0, v1, v2, v3;
    String sST = "";
    int i;

    // len is the largest multiple of 3; the pad leftover bytes are handled in the switch after the
    // loop.
    int pad = str.length % 3;
    int len = str.length - pad;
    for (i = 0; i < len; i += 3) {
      // Masking with 0xFC and the other masks strips sign extension from negative bytes, keeping
      // every index within 0 to 63.
      v0 = (byte) ((str[i] & 0xFC) >>> 2);
      v1 = (byte) (((str[i] & 0x03) << 4) + ((str[i + 1] & 0xF0) >>> 4));
      v2 = (byte) (((str[i + 1] & 0x0F) << 2) + ((str[i + 2] & 0xC0) >>> 6));
      v3 = (byte) (str[i + 2] & 0x3F);

      sST += BASE64_STR.charAt(v0);
      sST += BASE64_STR.charAt(v1);
      sST += BASE64_STR.charAt(v2);
      sST += BASE64_STR.charAt(v3);
    }
    // One leftover byte 0x4D gives indexes 19 and 16, so TQ==; two leftover bytes get three
    // characters and a single =.
    switch (pad) {
      case 2:
        v0 = (byte) ((str[i] & 0xFC) >>> 2);
        v1 = (byte) (((str[i] & 0x03) << 4) + ((str[i + 1] & 0xF0) >>> 4));
        v2 = (byte) ((str[i + 1] & 0x0F) << 2);

        sST += BASE64_STR.charAt(v0);
        sST += BASE64_STR.charAt(v1);
        sST += BASE64_STR.charAt(v2);
        sST += "=";
        break;
      case 1:
        v0 = (byte) ((str[i] & 0xFC) >>> 2);
        v1 = (byte) ((str[i] & 0x03) << 4);

        sST += BASE64_STR.charAt(v0);
        sST += BASE64_STR.charAt(v1);
        sST += "==";
        break;
    }
    return sST;
  }

  /**
   * Tells the page's host that the console is open, using the ConnectionID parameter.
   */
  private void doNotifyConnectionOpen() {
    String host = getDocumentBase().getHost();
    String protocol = getDocumentBase().getProtocol();
    int port = getDocumentBase().getPort();
    java.net.URL url = null;
    // getPort returns -1 when the document URL has no explicit port, so the port is added only
    // when one was given.
    String urlAddress = new StringBuffer().append(protocol).append("://").append(host).append(port < 0 ? "" : new StringBuffer().append(":").append(String.valueOf(port)).toString()).append(
            "/CommandCenterWeb/openconnection?ConnectionID=").append(getParameter("ConnectionID")).toString();
    try {
      url = new java.net.URL(urlAddress);
    } catch (java.net.MalformedURLException e1) {
      System.out.println(e1);
    } catch (java.io.IOException e2) {
      System.out.println(e2);
    }
    try {
      // The response is read to the end and discarded; failures are only printed.
      java.net.URLConnection urlc = url.openConnection();
      java.io.InputStream is = urlc.getInputStream();
      int p = -1;
      while ((p = is.read()) != -1) {
        ;
      }
    } catch (java.io.IOException e2) {
      System.out.println(e2);
    }
  }

  /**
   * Same request pattern as doNotifyConnectionOpen, but it sends the closeconnection path for the
   * same ConnectionID.
   */
  private void doLogout() {
    String host = getDocumentBase().getHost();
    String protocol = getDocumentBase().getProtocol();
    int port = getDocumentBase().getPort();
    java.net.URL url = null;
    String urlAddress = new StringBuffer().append(protocol).append("://").append(host).append(port < 0 ? "" : new StringBuffer().append(":").append(String.valueOf(port)).toString()).append(
            "/CommandCenterWeb/closeconnection?ConnectionID=").append(getParameter("ConnectionID")).toString();
    try {
      url = new java.net.URL(urlAddress);
    } catch (java.net.MalformedURLException e1) {
      System.out.println(e1);
    } catch (java.io.IOException e2) {
      System.out.println(e2);
    }
    try {
      java.net.URLConnection urlc = url.openConnection();
      java.io.InputStream is = urlc.getInputStream();
      int p = -1;
      while ((p = is.read()) != -1) {
        ;
      }
    } catch (java.io.IOException e2) {
      System.out.println(e2);
    }
  }
  
}
