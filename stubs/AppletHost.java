/*
 * Stand-in for the browser's applet container, and no more: it gives the applet its parameters and
 * document base, calls init and start, shows it in a window, and calls stop and destroy when the window closes.
 * Usage: AppletHost CLASS DOCUMENT_BASE [name=value ...]  (needs an X display)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletHost implements AppletStub {

  private final URL documentBase;
  private final Map parameters;

  public AppletHost(URL documentBase, Map parameters) {
    this.documentBase = documentBase;
    this.parameters = parameters;
  }

  public static void main(String[] args) throws Exception {
    Map parameters = new HashMap();
    for (int i = 2; i < args.length; i++) {
      parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    }
    final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.setStub(new AppletHost(new URL(args[1]), parameters));
    applet.init();
    final Frame frame = new Frame(args[0]);
    frame.add(applet);
    frame.setSize(800, 600);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
      }
    });
    frame.setVisible(true);
    applet.start();
  }

  public boolean isActive() {
    // Always true, while a browser's stub reports an applet as active only between start and stop.
    return true;
  }

  public URL getDocumentBase() {
    return documentBase;
  }

  public URL getCodeBase() {
    // Same as the document base.
    return documentBase;
  }

  public String getParameter(String name) {
    return (String) parameters.get(name);
  }

  public AppletContext getAppletContext() {
    // Null, while a browser gives an applet context.
    return null;
  }

  /**
   * Ignores the requested size.
   */
  public void appletResize(int width, int height) {
  }
}
