/*
 * Tests the KB's server commands against a local HTTP server that is started once for the class.
 * The server serves a temp folder holding a tab-separated parts table and a data file. Each test
 * builds the same KB through run, whose settings, variable sources and metaBlock table all take
 * their addresses from url. It gives Main its own commands and usually runs them to the end with
 * finish, which fails on any ERROR in the trace. The report tests also install a proxy applet stub
 * that records each page shown and fetches its text, so the report's content can be compared.
 */
package Garvezo;

import static Garvezo.KBTestSupport.write;
import static Garvezo.KBText.items;
import static Garvezo.KBText.kb;
import static Garvezo.KBText.load;
import static Garvezo.KBText.main;
import static Garvezo.KBText.metaBlock;
import static Garvezo.KBText.num;
import static Garvezo.KBText.text;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import kbserver.KBServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server calls, run behind the licence check against the stand-in server (kbserver.KBServer)
 * on a free loopback port: the KB's own lines (appletDBcall, the URLs in its commands and
 * sources) point at it.
 */
public class ServerCallsTest {
  /**
   * These are shared by every test, and run builds all its addresses from url, so startServer must
   * have run before any test.
   */
  static HttpServer server;
  static File folder;
  static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    folder = Files.createTempDirectory("kbserver").toFile();
    folder.deleteOnExit();
    // The table has a header row and one row per item; the metaBlock test expects only the rows
    // whose COUNT is above 1 (bolt 3, washer 5) to reach BIG, with nut 1 skipped.
    write(new File(folder, "parts.txt"), "ITEM\tCOUNT\nbolt\t3\nnut\t1\nwasher\t5\n");
    // The READ test expects these lines to be assigned as CITY Lyon and ZIP 69001, stopping at
    // END.
    write(new File(folder, "answers.dat"), "[CITY] Lyon\n[ZIP] 69001\nEND\n");
    // Port 0 lets the system pick a free port, which the next line reads back from the server's
    // address.
    server = KBServer.start(folder, 0);
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @AfterClass
  public static void stopServer() {
    // A delay of 0 stops the server at once.
    server.stop(0);
  }

  @Test
  public void reportsThroughTheCgiProgram() throws Exception {
    // Both report tests share saveDisplayDelete and differ only in the form clause; each checks
    // that the page's address was built from its own base, with op=DISPLAY and the report's codes.
    String page = saveDisplayDelete("CGI=\"" + url + "cgi-bin\"");
    assertTrue(page, page.startsWith(url + "cgi-bin/GarvezoReport.exe?op=DISPLAY&code1="));
  }

  @Test
  public void reportsThroughTheServlet() throws Exception {
    String page = saveDisplayDelete("SERVLET=\"" + url + "servlet/GarvezoReport\"");
    assertTrue(page, page.startsWith(url + "servlet/GarvezoReport?op=DISPLAY&code1="));
  }

  /** SAVEREPORT, DISPLAYREPORT and DELETEREPORT in a browser; answers the page shown. */
  private String saveDisplayDelete(String form) throws Exception {
    // Each showDocument call adds one entry: the address, a newline, then the page text fetched
    // from that address.
    final List<String> shown = new ArrayList<String>();
    Runtime rt = run(false, "", "SET [NAME] \"Ann Lee\"", "SET [LINES] Report for [[NAME]]",
        "SET [LINES] Town: Paris", "SAVEREPORT [RID] [LINES] " + form, "DISPLAYREPORT [RID] " + form);
    // The proxy implements both AppletStub and AppletContext, so getAppletContext returns the
    // proxy itself and showDocument reaches the same handler; every other method returns null.
    rt.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, new InvocationHandler() {
          public Object invoke(Object stub, Method m, Object[] args) throws Exception {
            if (m.getName().equals("getAppletContext")) return stub;
            if (m.getName().equals("showDocument")) shown.add(args[0] + "\n" + fetch(args[0].toString()));
            return null;
          }
        }));
    // The stub is set before finish starts Main, because DISPLAYREPORT calls showDocument during
    // the run.
    finish(rt);
    KBTestSupport.waitFor("the report page", () -> shown.size() == 1);
    String rid = text(rt, "RID");
    // RID holds the report's key as two numeric codes, and the displayed address must end with
    // exactly that query.
    assertTrue(rid, rid.matches("code1=\\d+&code2=\\d+"));
    // The split is at the first newline only, so page[1] keeps the report's own line breaks; the
    // expected text shows [[NAME]] replaced and each SET [LINES] as its own line.
    String[] page = shown.get(0).split("\n", 2);
    assertTrue(page[0], page[0].endsWith("?op=DISPLAY&" + rid));
    assertEquals("Report for Ann Lee\nTown: Paris\n", page[1]);

    // DELETEREPORT runs through API_DoCmd after Main has ended. Fetching the same address must
    // then throw FileNotFoundException, the server's not-found reply, or the test fails.
    rt.API_DoCmd("DELETEREPORT [RID] " + form);
    assertNoError(rt);
    try {
      fetch(page[0]);
      throw new AssertionError("the report is still held");
    } catch (FileNotFoundException gone) {
    }
    return page[0];
  }

  @Test
  public void saveReportWithoutItsLinesOrToAnInvalidAddressIsReportedAndTheRunGoesOn() throws Exception {
    // The first SAVEREPORT lacks its lines variable and the second names an address that is not a
    // URL. Each must log an ERROR, and the final SET shows that the run carried on past both.
    final Runtime rt = run(false, "", "SET [LINES] x", "SAVEREPORT [RID]", "SAVEREPORT [RID] [LINES] SERVLET=\"nowhere\"",
        "SET [NAME] \"after\"");
    // This test calls runStart directly instead of finish, because finish would fail on the
    // expected ERROR lines.
    final Thread t = KBTestSupport.runStart(rt);
    KBTestSupport.waitFor("the end of Main", () -> !t.isAlive() || KBTestSupport.screenText(rt.pnlAskAll).contains("System Done"));
    rt.StopExec = true;
    String trace = rt.txtTrace.getText();
    assertTrue(trace, trace.contains("ERROR: Syntax error in SaveReport command") && trace.contains("ERROR:  Invalid URL for SaveReport: nowhere"));
    assertEquals("after", text(rt, "NAME"));
  }

  @Test
  public void reportsStandaloneGoToTheTempFolderAndTheBrowserSetting() throws Exception {
    File shownDir = Files.createTempDirectory("shown").toFile();
    shownDir.deleteOnExit();
    // Here the browser setting is "cp -t shownDir", so the test expects DISPLAYREPORT to copy the
    // report file into shownDir. Its text can therefore still be read after DELETEREPORT has
    // removed the original.
    Runtime rt = finish(run(true, "cp -t " + shownDir, "SET [NAME] \"Ann Lee\"", "SET [LINES] Report for [[NAME]]",
        "SAVEREPORT [RID] [LINES]", "DISPLAYREPORT [RID]", "DELETEREPORT [RID]"));
    File report = new File(text(rt, "RID"));
    new File(shownDir, report.getName()).deleteOnExit();
    // In a standalone run, RID holds the report file's path instead of a code pair.
    assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), report.getParentFile());
    assertTrue(report.getName().startsWith("GarvezoRpt"));
    assertEquals("Report for Ann Lee\n", KBTestSupport.read(new File(shownDir, report.getName())));
    assertFalse(report.exists());
  }

  @Test
  public void cgiGetAndPostAssignTheReply() throws Exception {
    // The order matters. GET assigns CITY from NAME's value substituted into the URL, and POST
    // then substitutes that CITY, so LABEL's "+" signs become spaces in "Post from Ann Lee" and
    // ZIP is read as the number 75001.
    Runtime rt = finish(run(true, "", "SET [NAME] \"Ann Lee\"", "CGI " + url + "cgi-bin/echo?CITY=[NAME]",
        "CGI POST " + url + "cgi-bin/echo?ZIP=75001&LABEL=Post+from+[CITY]"));
    assertEquals("Ann Lee", text(rt, "CITY"));
    assertEquals(75001, num(rt, "ZIP"), 0);
    assertEquals("Post from Ann Lee", text(rt, "LABEL"));
  }

  @Test
  public void garvezoDbPostsToTheKBsDatabaseCall() throws Exception {
    // GARVEZO_DB posts to the db= address from the settings; the expected ZIP of 4 and LABEL show
    // [QTY] and [NAME] substituted and the reply assigned.
    Runtime rt = finish(run(true, "", "SET [QTY] 4", "SET [NAME] \"Ann Lee\"",
        "GARVEZO_DB ZIP=[QTY]&LABEL=Order+for+[NAME]"));
    assertEquals(4, num(rt, "ZIP"), 0);
    assertEquals("Order for Ann Lee", text(rt, "LABEL"));
  }

  @Test
  public void outsideSourcesTakeTheFirstLineAllLinesOrAssignments() throws Exception {
    // TOWN's prompt, PARTS' items, HOME's extern assignments (which also set ZIP) and COLOR's
    // values all come from their CGI sources. NAME must be set first, because those addresses
    // contain [NAME].
    Runtime rt = finish(run(true, "", "SET [NAME] \"Ann Lee\"", "DERIVE [HOME]", "DERIVE [COLOR]"));
    assertEquals("Town of Ann Lee", rt.API_GetValue("TOWN.PROMPT"));
    assertEquals(Arrays.asList("bolt", "nut"), items(rt, "PARTS"));
    assertEquals("Home of Ann Lee", text(rt, "HOME"));
    assertEquals(75001, num(rt, "ZIP"), 0);
    assertEquals("Green", rt.API_GetValue("COLOR.VALUE")); // value number 0 selects nothing
  }

  @Test
  public void metaBlockRunsOncePerRowOfTheTableServed() throws Exception {
    // FORWARD BLOCK=Parts runs the metaBlock over parts.txt, and for each row IE {COUNT} > 1 adds
    // {ITEM} to BIG.
    Runtime rt = finish(run(true, "", "FORWARD BLOCK=Parts"));
    assertEquals(Arrays.asList("bolt", "washer"), items(rt, "BIG"));
  }

  @Test
  public void readTakesADataFileByHttp() throws Exception {
    Runtime rt = finish(run(true, "", "READ " + url + "answers.dat"));
    assertEquals("Lyon", text(rt, "CITY"));
    assertEquals(69001, num(rt, "ZIP"), 0);
  }

  // ---- the KB: its settings lines, variables, the logic block Parts and the command block Main

  /** Loads the KB with Main running cmds and starts it, as the program or a page (standalone false) does. */
  private static Runtime run(boolean standalone, String browser, String... cmds) throws Exception {
    // TOWN, PARTS and COLOR build their sources from this base of the values reply.
    String values = url + "cgi-bin/values?";
    Runtime rt = load(folder, kb(new String[] {"browser=" + browser, "db=" + url + "db", "showTrace", "noConsole"}, new String[] {
        var("NAME", 2, "cn=1"), var("CITY", 2, "cn=1"), var("LABEL", 2, "cn=1"), var("RID", 2, "cn=1"), var("ZIP", 2),
        var("QTY", 2), var("TOWN", 2, "cn=1", "promptSQL=CGI " + values + "q=Town+of+[NAME]"),
        var("PARTS", 3, "colSQL=CGI " + values + "a=bolt&b=nut"),
        var("HOME", 2, "cn=1", "extern=CGI " + url + "cgi-bin/assign?HOME=Home+of+[NAME]&ZIP=75001"),
        var("BIG", 3), var("LINES", 3), var("COLOR", 0, "values=Red,Green", "extern=CGI " + url + "cgi-bin/values?a=0&b=Green")},
      metaBlock("Parts", url + "parts.txt", "", "IE {COUNT} > 1", "  T [BIG.ADD] {ITEM}"), main(cmds)));
    // isStandalone is set after load and before any run starts, so Main sees it from its first
    // command.
    rt.isStandalone = standalone;
    return rt;
  }

  /** Runs Main to its end (a page's run ends on the System Done screen) and checks the trace. */
  private static Runtime finish(final Runtime rt) throws Exception {
    // Main has ended when its thread exits or, on a page run, when the System Done screen shows.
    // StopExec is then set, and join waits at most 10 seconds for the thread.
    final Thread t = KBTestSupport.runStart(rt);
    KBTestSupport.waitFor("the end of Main",
        () -> !t.isAlive() || KBTestSupport.screenText(rt.pnlAskAll).contains("System Done"));
    rt.StopExec = true;
    t.join(10000);
    assertNoError(rt);
    return rt;
  }

  private static void assertNoError(Runtime rt) {
    // The whole trace is the failure message, so the ERROR line shows in the report.
    assertFalse(rt.txtTrace.getText(), rt.txtTrace.getText().contains("ERROR"));
  }

  private static String fetch(String address) throws Exception {
    // The delimiter \A matches only at the start of input, so next() returns the whole stream as
    // one token; an empty stream has no token, which is why hasNext guards it and "" is returned.
    Scanner in = new Scanner(new URL(address).openStream(), "UTF-8").useDelimiter("\\A");
    String text = in.hasNext() ? in.next() : "";
    in.close();
    return text;
  }
}
