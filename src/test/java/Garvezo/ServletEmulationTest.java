/*
 * Tests servlet emulation by loading a KB from the examples folder, setting the runtime's
 * emulation fields, and issuing commands mostly one at a time through API_DoCmd. Each screen is
 * written to screen.html under the test's temporary folder, and the browser program runs as a
 * separate java process. Each test then checks the written page text and the variables assigned
 * from the answers. start must be called first in every test, since it creates rt and sets the
 * path that page reads.
 */
package Garvezo;

import static Garvezo.KBText.kb;
import static Garvezo.KBText.load;
import static Garvezo.KBText.main;
import static Garvezo.KBText.num;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Servlet emulation (EmulateServlet-F GARVEZOBrowser-P): each screen is written as F.html from a
 * template, the stand-in browser program stubs/GARVEZOBrowser runs on it and writes the answers
 * its form sets to F.dat, and the runtime reads them back. The KB folder is examples/, where the
 * default templates ship; the KB is loaded behind the licence header.
 */
public class ServletEmulationTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Runtime rt;
  /**
   * The default locale's long date format is used for both BORN's default and the expected field,
   * so the page check matches whatever locale runs the tests.
   */
  static final String BORN = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(0L));

  /** A runtime set up as main sets it from EmulateServlet-F and GARVEZOBrowser-P, running the KB below. */
  private void start(String... cmds) throws Exception {
    rt = load(KBTestSupport.EXAMPLES, kb(new String[] {"showTrace", "noConsole"}, new String[] {
        var("COLOR", 0, "prompt=The colour is", "default=Green", "values=Red,Green,Blue"),
        var("FRUITS", 3, "prompt=Fruits:", "init=Apple,Pear"),
        var("FRUIT", 1, "prompt=The fruit is", "default=Value 2", "dlcol=FRUITS"),
        var("AGE", 2, "prompt=Age in years:", "default=65"),
        var("NAME", 2, "cn=1", "prompt=Your name:", "default=Ann"),
        var("BORN", 2, "cn=2", "prompt=Born on", "default=" + BORN),
        var("N", 2, "prompt=N is")}, main(cmds)));
    // These fields are set after load but before any command, so every screen goes through
    // emulation. The path has no extension; .html and .dat are added to it.
    rt.EmulateServlet = true;
    rt.EmulateServletFile = new File(tmp.getRoot(), "screen").getPath();
    // The browser program runs in a new JVM from java.home with target/classes on its class path,
    // so those classes must be compiled before this test runs.
    rt.GarvezoBrowserProgram = System.getProperty("java.home") + "/bin/java -cp "
        + new File("target/classes").getAbsolutePath() + " GARVEZOBrowser";
  }

  private String page() throws Exception {
    return KBTestSupport.read(new File(rt.EmulateServletFile + ".html"));
  }

  /** A template of the test's own, named by its file URL as a SERVLET= value. */
  private String template(String html) throws Exception {
    // Each call makes a fresh file, and its file: URI is the template address that SERVLET= takes.
    return KBTestSupport.write(tmp.newFile(), html).toURI().toString();
  }

  @Test(timeout = 60000)
  public void titleScreenIsWrittenFromItsTemplateAndItsFieldsAreReadBack() throws Exception {
    start();
    // The written page must keep the template's heading and carry METHOD="get". NAME and AGE must
    // come back as the values the form's hidden and text fields hold.
    rt.API_DoCmd("TITLE SERVLET=" + template("<html><body>\n<h1>Test system</h1>\n"
        + "<form action=\"GARVEZO_SERVLET\" method=\"post\">\n<input type=\"hidden\" name=\"NAME\" value=\"Bob\">\n"
        + "<input type=\"text\" name=\"AGE\" value=\"30\">\n<input type=\"submit\" name=\"~OK\" value=\"OK\">\n</form>\n</body></html>"));
    String page = page();
    assertTrue(page, page.contains("<h1>Test system</h1>") && page.contains("METHOD=\"get\""));
    assertEquals("Bob", rt.API_GetValue("NAME.VALUE"));
    assertEquals(30.0, num(rt, "AGE"), 0);
  }

  @Test(timeout = 60000)
  public void questionScreenForEachKindOfVariableIsAnsweredAsThePageSetsIt() throws Exception {
    start();
    // The radio field and the list field must be marked checked selected at their default. For
    // COLOR that is value 2, Green; for FRUIT, "Value 2" picks Pear from FRUITS. The text fields
    // carry their defaults in VALUE.
    ask("COLOR", "<p>The colour is</p>", "type=\"radio\" name=\"COLOR\" checked selected VALUE=\"2\">Green");
    ask("FRUIT", "<p>The fruit is</p>", "name=\"FRUIT\" checked selected VALUE=\"2\">Pear");
    ask("AGE", "<p>Age in years:</p>", "VALUE=\"65\" NAME=\"AGE\"");
    ask("NAME", "<p>Your name:</p>", "VALUE=\"Ann\" NAME=\"NAME\"");
    ask("BORN", "<p>Born on</p>", "VALUE=\"" + BORN + "\" NAME=\"BORN\"");
    // The values read back equal the defaults the page was written with.
    assertEquals("Green", rt.API_GetValue("COLOR.VALUE"));
    assertEquals("Pear", rt.API_GetValue("FRUIT.VALUE"));
    assertEquals(65.0, num(rt, "AGE"), 0);
    assertEquals("Ann", rt.API_GetValue("NAME.VALUE"));
    assertEquals(new Date(0L), rt.KB.FindVar("BORN", false, false).getRunCONTDateValue());
    String value = "<input type=\"radio\" name=\"COLOR\" VALUE=\"2\">Green"; // a value template that begins with its tag
    // For value number 2, ReplaceVarParams must still put checked selected before VALUE.
    assertTrue(rt.ReplaceVarParams(value, rt.KB.FindVar("COLOR", false, false), 2, true).contains("checked selected VALUE"));
  }

  private void ask(String var, String prompt, String field) throws Exception {
    rt.API_DoCmd("ASK [" + var + "]");
    String page = page();
    assertTrue(page, page.contains(prompt) && page.contains(field));
    // isRunValAsked shows that the ASK marked the variable as asked, not only that it wrote the
    // page.
    assertTrue(rt.KB.FindVar(var, false, false).isRunValAsked());
  }

  @Test(timeout = 60000)
  public void resultsScreenShowsTheValuesFromTheDefaultTemplate() throws Exception {
    start();
    rt.API_DoCmd("SET [AGE] 70");
    rt.API_DoCmd("SET [COLOR] Blue");
    // RESULTS uses the default template shipped in examples. The expected lines show AGE as 70.0
    // and FRUITS' init values joined by a space; NAME, never set, must be absent.
    rt.API_DoCmd("RESULTS");
    String page = page();
    assertTrue(page, page.contains("<h2>Results</h2>") && page.contains("<p>The colour is Blue</p>")
        && page.contains("<p>Age in years: 70.0</p>") && page.contains("<p>Fruits: Apple Pear</p>"));
    assertFalse(page, page.contains("Your name"));
  }

  @Test(timeout = 60000)
  public void garvezoIfShowsOrHidesItsPartByTheValue() throws Exception {
    start();
    rt.API_DoCmd("SET [AGE] 65");
    // With AGE 65, the first GARVEZO_IF holds, so "older" and its NAME field stay. The second
    // fails and drops everything up to its own END_IF, including a nested block whose test would
    // hold, so NAME is assigned only "Old".
    rt.API_DoCmd("TITLE SERVLET=" + template("<html><body><form>\n"
        + "<!-- GARVEZO_IF [AGE] > 60 -->\n<p>older</p><input type=\"hidden\" name=\"NAME\" value=\"Old\">\n<!-- END_IF -->\n"
        + "<!-- GARVEZO_IF [AGE] < 60 -->\n<p>younger</p><input type=\"hidden\" name=\"NAME\" value=\"Young\">\n"
        + "<!-- GARVEZO_IF [AGE] > 0 -->\n<p>inner</p>\n<!-- END_IF -->\n<p>still younger</p>\n<!-- END_IF -->\n<p>after</p>\n"
        + "</form></body></html>"));
    String page = page();
    assertTrue(page, page.contains("<p>older</p>") && page.contains("<p>after</p>"));
    assertFalse(page, page.contains("younger") || page.contains("inner"));
    assertEquals("Old", rt.API_GetValue("NAME.VALUE"));
  }

  @Test(timeout = 60000)
  public void garvezoCmdRunsItsCommand() throws Exception {
    start();
    // GARVEZO_CMD runs SET [N] 7 while the page is built, before the later [[N.VALUE]] is
    // replaced, so both the text and the hidden AGE field get 7.0.
    rt.API_DoCmd("TITLE SERVLET=" + template("<html><body><form>\n<!-- GARVEZO_CMD SET [N] 7 -->\n"
        + "<p>N=[[N.VALUE]]</p><input type=\"hidden\" name=\"AGE\" value=\"[[N.VALUE]]\">\n</form></body></html>"));
    String page = page();
    assertTrue(page, page.contains("<p>N=7.0</p>"));
    assertEquals(7.0, num(rt, "AGE"), 0);
  }

  @Test(timeout = 60000)
  public void answersAreAssignedAndTheRunGoesOnToTheResultsAndTheFinalScreen() throws Exception {
    // Here Main runs on its own thread. ASK [AGE] takes the default 65 through the browser
    // program, RESULTS follows, and the run ends on the final screen; join waits for that end.
    start("ASK [AGE]", "RESULTS");
    KBTestSupport.runStart(rt).join();
    String page = page();
    assertTrue(page, page.contains("<h2>System done</h2>") && page.contains("Restart</button>"));
    assertEquals(65.0, num(rt, "AGE"), 0);
    String trace = rt.txtTrace.getText();
    // The trace must log the answer read from screen.dat before the RESULTS command, showing that
    // answers are read back before the run goes on.
    int read = trace.indexOf("screen.dat : [AGE] 65");
    assertTrue(trace, read > 0 && trace.indexOf("RESULTS command", read) > 0);
  }
}
