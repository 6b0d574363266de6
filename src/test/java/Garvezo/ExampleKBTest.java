/*
 * Runs demo.cvr the way the program does, loaded past its licence check and answered screen by
 * screen. It also checks main's command-line parsing and what standalone init leaves undone. The
 * last tests cover readKB refusing the demo header and a run that throws.
 */
package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.TextField;
import org.junit.Test;

/** The example KB, run behind the licence check as the program runs it, the check itself, and a run that fails. */
public class ExampleKBTest {

  @Test
  public void startingBlockAsksDerivesAndShowsResults() throws Exception {
    Runtime rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    // Loads the KB directly, since reading it through init stops at the licence check.
    KBTestSupport.load(rt, "demo.cvr");
    // The run waits on each screen, so it runs in its own thread while the test answers.
    Thread run = KBTestSupport.runStart(rt);

    KBTestSupport.waitForScreen(rt, "Demo system"); // TITLE
    KBTestSupport.press(rt.btnAskDataIn);

    KBTestSupport.waitForScreen(rt, "Your name:");
    KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0).setText("Ann");
    KBTestSupport.press(rt.btnAskDataIn);

    // FORWARD ALL tests COLOR = Red and asks it; checkbox names are "var:value".
    KBTestSupport.waitForScreen(rt, "The colour is");
    for (Checkbox cb : KBTestSupport.find(rt.pnlAskAll, Checkbox.class))
      if (cb.getName().equals("1:1")) cb.setState(true);
    KBTestSupport.press(rt.btnAskDataIn);

    KBTestSupport.waitForScreen(rt, "Age in years:");
    KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0).setText("65");
    KBTestSupport.press(rt.btnAskDataIn);

    KBTestSupport.waitForScreen(rt, "Results");
    String results = KBTestSupport.screenText(rt.pnlAskAll);
    assertTrue(results, results.contains("Red means stop"));
    assertTrue(results, results.contains("Consider a check-up"));
    assertTrue(results, results.contains("High risk for Ann"));
    assertEquals("Your name: Ann", rt.API_GetValue("NAME"));
    // RISK's value comes back as a plain number, 20.
    assertEquals(20.0, Double.parseDouble(rt.API_GetValue("RISK.VALUE")), 0.001);

    // Dismisses the results screen so the run can end.
    KBTestSupport.press(rt.btnAskDataIn);
    run.join(10000);
    assertFalse(run.isAlive());
  }

  @Test
  public void mainTakesTheServletFileAndTheBrowserProgramFromTheCommandLine() throws Exception {
    String dir = KBTestSupport.EXAMPLES + "/";
    // The folder, the KB name, then two switches whose text after the dash is taken as the servlet
    // file and the browser program.
    Runtime.main(new String[] {dir, "none.cvr", "EmulateServlet-screen", "GARVEZOBrowser-mybrowser"});
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals("Applet Frame") && f.isVisible()) {
        // The program's frame holds the runtime as its first component; StopExec halts it before
        // the frame is disposed.
        Runtime rt = (Runtime) f.getComponent(0);
        rt.StopExec = true;
        f.dispose();
        assertTrue(rt.EmulateServlet);
        // The servlet file name is taken relative to the KB folder.
        assertEquals(dir + "screen", rt.EmulateServletFile);
        assertEquals("mybrowser", rt.GarvezoBrowserProgram);
        return;
      }
    // Reached only when no visible frame with that title exists.
    throw new AssertionError("no program frame");
  }

  @Test
  public void standaloneInitLeavesTheKBToMain() throws Exception {
    Runtime rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    assertNull(rt.KB); // main's myStart makes and runs the one KB, named on the command line
    assertNull(rt.runningKBThread);
  }

  @Test
  public void readKBRefusesAHeaderThatDoesNotCheck() throws Exception {
    final Runtime rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    final KBFile kb = new KBFile(rt);
    rt.KB = kb;
    // readKB waits on its error screen, so it runs in its own thread until displayMode is reset.
    Thread read = KBTestSupport.inThread(new Runnable() {
      public void run() {
        try { kb.readKB("demo.cvr"); } catch (Exception e) { throw new RuntimeException(e); }
      }
    });
    KBTestSupport.waitFor("the licence error", new KBTestSupport.Cond() {
      public boolean ok() {
        return KBTestSupport.screenText(rt.pnlAskAll).contains("ERROR: Data mismatch error reading KB file");
      }
    });
    rt.displayMode = 0; // dismiss the error screen
    read.join(10000);
    // The refused header leaves the KB with no variables and no blocks.
    assertNull(kb.getVars());
    assertNull(kb.getBlk());
  }

  @Test
  public void aRunThatThrowsLeavesTheExceptionInTheTrace() throws Exception {
    Runtime rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    rt.DoTrace = true;
    ScreenKB.start(rt, KBText.kb(new String[] {"showTrace", "noConsole"}, new String[0], KBText.block("Main", 1)));
    KBTestSupport.waitForEnd(rt); // a starting block with no commands throws
    assertTrue(rt.txtTrace.getText(), rt.txtTrace.getText().contains("Run stopped by java.lang.ArrayIndexOutOfBounds"));
    // This class has no @After, so the run is stopped here.
    ScreenKB.stop(rt);
  }
}
