/*
 * Runs demo.html in AppletHost and checks the page's applets together: the runtime, the trace
 * applet and an external applet. openPage builds a host for the examples folder's page, opens it
 * and returns the runtime applet. The host stays in a field until closeHost disposes of it after
 * each test. behindLicence waits for init's KB read to fail its header check and dismisses that
 * error. It then loads demo.cvr directly, so each later test starts with a working KB. Clicks are
 * sent as mouse-release events on the AWT thread, and opened links are seen as "url target"
 * strings in host.shown.
 */
package Garvezo;

import static Garvezo.KBTestSupport.inThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import applethost.AppletHost;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** The example page started in the applet host stand-in: init, trace applet, API, external applet, links. */
public class AppletPageTest {
  /**
   * Set by openPage and left null when a test fails before opening the page, which is why
   * closeHost checks it.
   */
  private AppletHost host;

  @After
  public void closeHost() {
    if (host != null) host.dispose();
  }

  private Runtime openPage() throws Exception {
    // The page is read from a file URL, so the applets' base URL becomes the examples folder; the
    // first test asserts exactly that.
    host = new AppletHost(new File(KBTestSupport.EXAMPLES, "demo.html").toURI().toURL());
    host.open();
    // The applet is looked up by the name the page gives it, so the cast fails if that name
    // belongs to another class.
    return (Runtime) host.getApplet("GarvezoRuntime");
  }

  private TraceApp trace() {
    return (TraceApp) host.getApplet("GarvezoTrace");
  }

  private void waitForTrace(final String text) throws Exception {
    // Polls the trace text area; the same text is used in the failure message.
    KBTestSupport.waitFor("the trace applet showing " + text, new KBTestSupport.Cond() {
      public boolean ok() { return trace().txtTrace.getText().contains(text); }
    });
  }

  /** Opens the page, lets init stop at the licence check, then loads the KB behind it. */
  private Runtime behindLicence() throws Exception {
    Runtime rt = openPage();
    waitForTrace("ERROR: Data mismatch error reading KB file");
    rt.displayMode = 0; // dismiss the error screen
    // init's KB thread must finish before another KB is loaded into the same runtime.
    KBTestSupport.waitForEnd(rt);
    KBTestSupport.load(rt, "demo.cvr");
    rt.doUndo = false; // as the KB thread sets it before it runs a block
    return rt;
  }

  private static void click(final Component c, final int x, final int y) throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // A single release event at (x, y) with a click count of 1, sent on the AWT event thread;
        // invokeAndWait returns only after dispatchEvent has handed it to the component's
        // listeners.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
      }
    });
  }

  private void waitForShown(final int count) throws Exception {
    KBTestSupport.waitFor(count + " documents shown", new KBTestSupport.Cond() {
      // Uses at least rather than equal, so a test fails on the wrong URL in its asserts rather
      // than hanging here.
      public boolean ok() { return host.shown.size() >= count; }
    });
  }

  /** A folder holding a 40x30 picture named COLOR. */
  private static File pictureFolder() throws Exception {
    // createTempFile reserves a unique name, and the file is deleted so a folder can be made under
    // that name.
    File dir = File.createTempFile("garvezo", "");
    dir.delete();
    dir.mkdir();
    // The picture has no extension and is named exactly COLOR, so both IMAGE "COLOR" and the
    // variable COLOR find it by name.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "COLOR"));
    new File(dir, "COLOR").deleteOnExit();
    dir.deleteOnExit();
    return dir;
  }

  @Test
  public void initReadsTheKBNamedByItsParametersAndStopsAtTheLicenceCheck() throws Exception {
    Runtime rt = openPage();
    waitForTrace("ERROR: Data mismatch error reading KB file");
    assertTrue(trace().txtTrace.getText().contains("Garvezo Ver. 3.0.0")); // the KB's first line
    // The base URL is the folder holding the page, with no file name.
    assertEquals(KBTestSupport.EXAMPLES.toURI().toURL().toString(), rt.baseURL.toString());
    assertEquals("demo.cvr", rt.KBName);
    assertEquals(700, rt.appletWidth);
    assertTrue(rt.DoTrace);
    // The failed header check leaves the KB with no variables.
    assertNull(rt.KB.getVars());
    // Releases the error screen so the KB thread can end before closeHost runs.
    rt.displayMode = 0;
  }

  @Test
  public void traceAppletFindsAgainAndFilters() throws Exception {
    final Runtime rt = behindLicence();
    TraceApp tr = trace();
    rt.ShowTrace("alpha one");
    rt.ShowTrace("alpha two");
    String text = tr.txtTrace.getText();
    // Upper case finds lower-case text, so Find ignores case; each match is shown as the text
    // area's selection.
    tr.txtSearch.setText("ALPHA");
    KBTestSupport.press(tr.btnFind);
    assertEquals(text.indexOf("alpha one"), tr.txtTrace.getSelectionStart());
    KBTestSupport.press(tr.btnAgain);
    // Again moves on to the next match after the current selection.
    assertEquals(text.indexOf("alpha two"), tr.txtTrace.getSelectionStart());

    final Checkbox active = tr.cbxActive;
    // setState fires no item event, so the event is dispatched by hand to make the trace applet
    // see the change.
    active.setState(false);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        active.dispatchEvent(new ItemEvent(active, ItemEvent.ITEM_STATE_CHANGED, active, ItemEvent.DESELECTED));
      }
    });
    rt.ShowTrace("filtered out");
    // With the Active box cleared, ordinary lines are dropped but ERROR lines still appear. An
    // ERROR line also waits on an error screen, so it runs in its own thread until displayMode is
    // reset.
    Thread error = inThread(new Runnable() { public void run() { rt.ShowTrace("ERROR: kept"); } });
    waitForTrace("ERROR: kept");
    rt.displayMode = 0;
    error.join(10000);
    assertFalse(tr.txtTrace.getText().contains("filtered out"));
  }

  @Test
  public void anotherAppletUsesTheAPI() throws Exception {
    behindLicence();
    // The same lookup another applet on the page would use, giving the same runtime instance.
    final Runtime api = (Runtime) host.getApplet("GarvezoRuntime"); // as another applet finds it
    api.API_ShowTrace("from another applet");
    waitForTrace("from another applet");
    api.API_AssignValue("AGE", "65");
    // Values come back as the prompt followed by the value, with numbers as doubles: "65" becomes
    // 65.0.
    assertEquals("Age in years: 65.0", api.API_GetValue("AGE"));
    api.API_DoCmd("SET [NAME] Bob");
    assertEquals("Your name: Bob", api.API_GetValue("NAME"));

    // API_AskVar blocks until the screen is answered, so it runs in its own thread while the test
    // ticks a box.
    Thread ask = inThread(new Runnable() { public void run() { api.API_AskVar("COLOR"); } });
    KBTestSupport.waitForScreen(api, "The colour is");
    for (Checkbox cb : KBTestSupport.find(api.pnlAskAll, Checkbox.class))
      if (cb.getName().equals("1:2")) cb.setState(true);
    KBTestSupport.press(api.btnAskDataIn);
    ask.join(10000);
    assertFalse(ask.isAlive());
    assertEquals("The colour is Green", api.API_GetValue("COLOR"));

    // GarvezoAcceptReturnData keeps the returned text and clears the waiting flag set here.
    api.waitingForExtData = true;
    api.GarvezoAcceptReturnData("[AGE] 70");
    assertEquals("[AGE] 70", api.extReturnedData);
    assertFalse(api.waitingForExtData);
  }

  @Test
  public void externalAppletShowsDataAndReturnsTheAnswer() throws Exception {
    final Runtime rt = behindLicence();
    final ExternApplet ext = (ExternApplet) host.getApplet("ExternApplet");
    // EXTERN names the target applet, and the rest of the line is passed to it as data.
    rt.API_DoCmd("EXTERN ExternApplet Say hello");
    assertEquals("Say hello", ext.lblInput.getText());
    rt.API_DoCmd("EXTERN ExternApplet Say bye !WAIT"); // the wait flag is not part of the data
    assertEquals("Say bye", ext.lblInput.getText());

    // Records the runtime's component name to show that the round trip through the other applet
    // leaves it unchanged.
    String name = rt.getName();
    Variable v = rt.KB.FindVar("NAME", true, true);
    v.setUseExternDataSource(1);
    // NAME now takes its value from the external source, so deriving it sends the question to
    // ExternApplet.
    v.setExternalDataSource("APPLET ExternApplet What is your name?");
    // DERIVE waits for the external applet's answer, so it runs in its own thread.
    Thread derive = inThread(new Runnable() { public void run() { rt.API_DoCmd("DERIVE [NAME]"); } });
    KBTestSupport.waitFor("the question in the external applet", new KBTestSupport.Cond() {
      public boolean ok() { return ext.lblInput.getText().equals("What is your name?"); }
    });
    ext.txtRetData.setText("Ann");
    // The Return button sends the typed text back, and NAME becomes "Your name: Ann".
    KBTestSupport.press(ext.btnReturn);
    derive.join(10000);
    assertFalse(derive.isAlive());
    assertEquals("Your name: Ann", rt.API_GetValue("NAME"));
    assertEquals(name, rt.getName());
  }

  @Test
  public void linkLabelsAndLinkedImagesShowTheirPages() throws Exception {
    final Runtime rt = behindLicence();
    // Both the pictures and the link targets are resolved against baseURL, so switching it to the
    // picture folder shows up in every expected URL below.
    rt.baseURL = pictureFolder().toURI().toURL();
    Variable color = rt.KB.FindVar("COLOR", true, true);
    KBTestSupport.set(color, "useLink", 1);
    KBTestSupport.set(color, "hrefLink", "color.html");
    rt.API_AssignValue("COLOR", "Red");
    // A text with a link, a picture with a link, and COLOR's value shown as its picture with LINK:
    // DEFAULT, which takes COLOR's own hrefLink.
    KBTestSupport.set(rt.KB, "resultCmds", new String[] {"TEXT \"the help\" LINK: \"help.html\"",
        "IMAGE \"COLOR\" LINK: \"pic.html\"", "[COLOR] INSTEAD: PIC FORMAT: USEJPG LINK: DEFAULT"});
    KBTestSupport.set(rt.KB, "numResultCmds", 3);
    // RESULTS holds its screen until displayMode is reset at the end, so the thread is never
    // joined.
    inThread(new Runnable() { public void run() { rt.API_DoCmd("RESULTS"); } });
    KBTestSupport.waitForScreen(rt, "the help");
    for (Label l : KBTestSupport.find(rt.pnlAskAll, Label.class))
      if (l.getText().equals("the help")) click(l, 1, 1);
    waitForShown(1);
    // The two pictures are found in command order: first IMAGE "COLOR", then COLOR's value
    // picture.
    click(KBTestSupport.find(rt.pnlAskAll, JPGimage.class).get(0), 1, 1);
    waitForShown(2);
    click(KBTestSupport.find(rt.pnlAskAll, JPGimage.class).get(1), 1, 1);
    waitForShown(3);
    // Each link is opened as the resolved URL followed by the target _blank.
    assertEquals(rt.baseURL + "help.html _blank", host.shown.get(0));
    assertEquals(rt.baseURL + "pic.html _blank", host.shown.get(1));
    assertEquals(rt.baseURL + "color.html _blank", host.shown.get(2));
    rt.displayMode = 0;
  }

  @Test
  public void imageMapHotSpotsShowALinkOrAssignAValue() throws Exception {
    final Runtime rt = behindLicence();
    Variable color = rt.KB.FindVar("COLOR", true, true);
    // The value spot is left at its default origin and ends at (19, 29). Its link text assigns a
    // value rather than naming a page.
    HotSpot value = new HotSpot();
    value.setX2(19);
    value.setY2(29);
    value.setLink("COLOR: Green");
    HotSpot link = new HotSpot();
    link.setX1(20);
    link.setX2(39);
    link.setY2(29);
    // valueOrLink 1 marks this spot, covering x 20 to 39, as one that opens its link.
    link.setValueOrLink(1);
    link.setLink("map.html");
    KBTestSupport.set(color, "appAskWith", 7);
    KBTestSupport.set(color, "imageMap", new File(pictureFolder(), "COLOR").getPath());
    KBTestSupport.set(color, "hsCount", 2);
    // The two real spots sit after a blank one at index 0, and hsCount counts only those two.
    KBTestSupport.set(color, "hs", new HotSpot[] {new HotSpot(), value, link});
    Thread ask = inThread(new Runnable() { public void run() { rt.API_AskVar("COLOR"); } });
    KBTestSupport.waitFor("the image map", new KBTestSupport.Cond() {
      public boolean ok() { return !KBTestSupport.find(rt.pnlAskAll, JPGimage.class).isEmpty(); }
    });
    JPGimage map = KBTestSupport.find(rt.pnlAskAll, JPGimage.class).get(0);
    // x = 30 falls in the link spot, so map.html opens against the unchanged examples base URL and
    // the question stays open.
    click(map, 30, 10);
    waitForShown(1);
    assertEquals(KBTestSupport.EXAMPLES.toURI().toURL() + "map.html _blank", host.shown.get(0));
    // x = 5 falls in the value spot, which assigns Green and ends the question.
    click(map, 5, 10);
    ask.join(10000);
    assertFalse(ask.isAlive());
    assertEquals("The colour is Green", rt.API_GetValue("COLOR"));
  }
}
