package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import applethost.AppletHost;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/** The example page started in the applet host stand-in: init, trace applet, API, external applet. */
public class AppletPageTest {
  private AppletHost host;

  @After
  public void closeHost() {
    if (host != null) host.dispose();
  }

  private Runtime openPage() throws Exception {
    host = new AppletHost(new File(KBTestSupport.EXAMPLES, "demo.html").toURI().toURL());
    host.open();
    return (Runtime) host.getApplet("GarvezoRuntime");
  }

  private TraceApp trace() {
    return (TraceApp) host.getApplet("GarvezoTrace");
  }

  private void waitForTrace(final String text) throws Exception {
    KBTestSupport.waitFor("the trace applet showing " + text, new KBTestSupport.Cond() {
      public boolean ok() { return trace().txtTrace.getText().contains(text); }
    });
  }

  /** Opens the page, lets init stop at the licence check, then loads the KB behind it. */
  private Runtime behindLicence() throws Exception {
    final Runtime rt = openPage();
    waitForTrace("ERROR: Data mismatch error reading KB file");
    rt.displayMode = 0; // dismiss the error screen
    KBTestSupport.waitFor("the KB thread to end", new KBTestSupport.Cond() {
      public boolean ok() { return rt.runningKBThread == null; }
    });
    KBTestSupport.load(rt, "demo.cvr");
    rt.doUndo = false; // as the KB thread sets it before it runs a block
    return rt;
  }

  private static Thread inThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Test
  public void initReadsTheKBNamedByItsParametersAndStopsAtTheLicenceCheck() throws Exception {
    Runtime rt = openPage();
    waitForTrace("ERROR: Data mismatch error reading KB file");
    assertTrue(trace().txtTrace.getText().contains("Garvezo Ver. 3.0.0")); // the KB's first line
    assertEquals(KBTestSupport.EXAMPLES.toURI().toURL().toString(), rt.baseURL.toString());
    assertEquals("demo.cvr", rt.KBName);
    assertEquals(700, rt.appletWidth);
    assertTrue(rt.DoTrace);
    assertNull(rt.KB.getVars());
    rt.displayMode = 0;
  }

  @Test
  public void traceAppletFindsAgainAndFilters() throws Exception {
    final Runtime rt = behindLicence();
    TraceApp tr = trace();
    rt.ShowTrace("alpha one");
    rt.ShowTrace("alpha two");
    String text = tr.txtTrace.getText();
    tr.txtSearch.setText("ALPHA");
    KBTestSupport.press(tr.btnFind);
    assertEquals(text.indexOf("alpha one"), tr.txtTrace.getSelectionStart());
    KBTestSupport.press(tr.btnAgain);
    assertEquals(text.indexOf("alpha two"), tr.txtTrace.getSelectionStart());

    final Checkbox active = tr.cbxActive;
    active.setState(false);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        active.dispatchEvent(new ItemEvent(active, ItemEvent.ITEM_STATE_CHANGED, active, ItemEvent.DESELECTED));
      }
    });
    rt.ShowTrace("filtered out");
    Thread error = inThread(new Runnable() { public void run() { rt.ShowTrace("ERROR: kept"); } });
    waitForTrace("ERROR: kept");
    rt.displayMode = 0;
    error.join(10000);
    assertFalse(tr.txtTrace.getText().contains("filtered out"));
  }

  @Test
  public void anotherAppletUsesTheAPI() throws Exception {
    behindLicence();
    final Runtime api = (Runtime) host.getApplet("GarvezoRuntime"); // as another applet finds it
    api.API_ShowTrace("from another applet");
    waitForTrace("from another applet");
    api.API_AssignValue("AGE", "65");
    assertEquals("Age in years: 65.0", api.API_GetValue("AGE"));
    api.API_DoCmd("SET [NAME] Bob");
    assertEquals("Your name: Bob", api.API_GetValue("NAME"));

    Thread ask = inThread(new Runnable() { public void run() { api.API_AskVar("COLOR"); } });
    KBTestSupport.waitForScreen(api, "The colour is");
    for (Checkbox cb : KBTestSupport.find(api.pnlAskAll, Checkbox.class))
      if (cb.getName().equals("1:2")) cb.setState(true);
    KBTestSupport.press(api.btnAskDataIn);
    ask.join(10000);
    assertFalse(ask.isAlive());
    assertEquals("The colour is Green", api.API_GetValue("COLOR"));

    api.waitingForExtData = true;
    api.GarvezoAcceptReturnData("[AGE] 70");
    assertEquals("[AGE] 70", api.extReturnedData);
    assertFalse(api.waitingForExtData);
  }

  @Test
  public void externalAppletShowsDataAndReturnsTheAnswer() throws Exception {
    final Runtime rt = behindLicence();
    final ExternApplet ext = (ExternApplet) host.getApplet("ExternApplet");
    rt.API_DoCmd("EXTERN ExternApplet Say hello");
    assertEquals("Say hello", ext.lblInput.getText());

    String name = rt.getName();
    Variable v = rt.KB.FindVar("NAME", true, true);
    v.setUseExternDataSource(1);
    v.setExternalDataSource("APPLET ExternApplet What is your name?");
    Thread derive = inThread(new Runnable() { public void run() { rt.API_DoCmd("DERIVE [NAME]"); } });
    KBTestSupport.waitFor("the question in the external applet", new KBTestSupport.Cond() {
      public boolean ok() { return ext.lblInput.getText().equals("What is your name?"); }
    });
    ext.txtRetData.setText("Ann");
    KBTestSupport.press(ext.btnReturn);
    derive.join(10000);
    assertFalse(derive.isAlive());
    assertEquals("Your name: Ann", rt.API_GetValue("NAME"));
    assertEquals(name, rt.getName());
  }
}
