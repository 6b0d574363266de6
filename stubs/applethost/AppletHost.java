/*
 * Stand-in for the web browser that hosts the applets (no applet host served here runs on
 * Java 17). It is not a browser: it reads the <applet> tags of one HTML page (code, name, width,
 * height, codebase and their <param>s), creates those applets from the class path in one window,
 * gives each an AppletStub and this AppletContext, then inits and starts them in page order.
 * showDocument prints and records the address and frame it was asked to show, and opens nothing;
 * showStatus shows its text in a line under the applets.
 *
 * Start a page: java -cp target/classes applethost.AppletHost examples/demo.html
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletContext {
  private static final Pattern APPLET =
      Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  private static final Pattern ATTRIBUTE =
      Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  private final List<Applet> applets = new ArrayList<Applet>();
  private final Map<String, Applet> byName = new HashMap<String, Applet>();
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
  private final Label status = new Label();
  /** Every showDocument call, in order, as "address frame". */
  public final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

  /** Reads the page and creates its applets; open() shows them. */
  public AppletHost(final URL page) throws Exception {
    super(page.toString());
    Panel panel = new Panel(new FlowLayout(FlowLayout.LEFT));
    add(panel, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    Scanner in = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A");
    String html = in.hasNext() ? in.next() : "";
    in.close();
    for (Matcher tag = APPLET.matcher(html); tag.find(); ) {
      Map<String, String> attrs = attributes(tag.group(1));
      final Map<String, String> params = new HashMap<String, String>();
      for (Matcher p = PARAM.matcher(tag.group(2)); p.find(); ) {
        Map<String, String> param = attributes(p.group(1));
        params.put(param.get("name").toLowerCase(), param.get("value"));
      }
      String code = attrs.get("code").replaceAll("\\.class$", "").replace('/', '.');
      final Applet applet = (Applet) Class.forName(code).newInstance();
      final URL codeBase = new URL(page, attrs.containsKey("codebase") ? attrs.get("codebase") : ".");
      applet.setStub(new AppletStub() {
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return page; }
        public URL getCodeBase() { return codeBase; }
        public String getParameter(String name) { return params.get(name.toLowerCase()); }
        public AppletContext getAppletContext() { return AppletHost.this; }
        public void appletResize(int width, int height) { applet.setPreferredSize(new Dimension(width, height)); }
      });
      applet.setPreferredSize(new Dimension(Integer.parseInt(attrs.get("width")), Integer.parseInt(attrs.get("height"))));
      if (attrs.containsKey("name")) byName.put(attrs.get("name"), applet);
      applets.add(applet);
      panel.add(applet);
    }
  }

  private static Map<String, String> attributes(String text) {
    Map<String, String> out = new HashMap<String, String>();
    for (Matcher a = ATTRIBUTE.matcher(text); a.find(); )
      out.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4));
    return out;
  }

  /** Shows the window over the screen, then inits and starts the applets in page order. */
  public void open() {
    setSize(Toolkit.getDefaultToolkit().getScreenSize());
    setVisible(true);
    for (Applet a : applets) a.init();
    for (Applet a : applets) a.start();
    validate();
  }

  public Applet getApplet(String name) { return byName.get(name); }

  public Enumeration<Applet> getApplets() { return Collections.enumeration(applets); }

  public void showDocument(URL url) { showDocument(url, "_self"); }

  public void showDocument(URL url, String target) {
    System.out.println("showDocument: " + url + " in frame " + target);
    shown.add(url + " " + target);
    showStatus("showDocument: " + url + " in frame " + target);
  }

  public void showStatus(String text) { status.setText(text); }

  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

  public void setStream(String key, InputStream stream) { streams.put(key, stream); }

  public InputStream getStream(String key) { return streams.get(key); }

  public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }

  public static void main(String[] args) throws Exception {
    AppletHost host = new AppletHost(new File(args[0]).toURI().toURL());
    host.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    host.open();
  }
}
