/*
 * Checks command-block commands one group at a time. Each test builds a small KB with KBText (kb,
 * var, block) and loads it with load. It runs one block with exec, which returns the trace
 * gathered from txtTrace. The result is then read back with num, text, items and assigned. In the
 * block lines, an indented line belongs to the line above it. Tests whose commands wait on a
 * screen run the KB in its own thread with runStart and answer or dismiss the screen.
 */
package Garvezo;

import static Garvezo.KBTestSupport.EXAMPLES;
import static Garvezo.KBText.assigned;
import static Garvezo.KBText.block;
import static Garvezo.KBText.exec;
import static Garvezo.KBText.items;
import static Garvezo.KBText.kb;
import static Garvezo.KBText.load;
import static Garvezo.KBText.num;
import static Garvezo.KBText.text;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;
import java.io.File;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands of command blocks (RunNode.DoCmdNode), each group run through a small KB read
 * behind the licence header (KBTestSupport.loadText) with Block.ExecBlock.
 */
public class CommandsTest {
  /**
   * Gives each test a new folder, removed after the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The settings of its KBs: the trace goes to txtTrace, where exec gathers it. */
  static final String[] TRACED = {"title=Test KB", "showTrace", "noConsole"};

  @Test
  public void setIfWhileForAndReturn() throws Exception {
    // N gets 1 + 3 + 5 = 9 and the loop doubles it while under 20, to 18 and then 36. 36 > 100
    // fails, so N keeps 36. C gets a and then b, each pass through C adds "x " plus S's value to
    // D, and RETURN ends the block before SET [N] 999.
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("N", 2), var("I", 2), var("S", 2, "cn=1"), var("C", 3), var("D", 3)},
        block("Main", 1,
            "C SET [N] 0",
            "F [I] = 1 TO 5 STEP 2",
            "  C SET [N] = [N] + [I]",
            "W [N] < 20",
            "  C SET [N] [N] * 2",
            "I [N] > 100",
            "  C SET [N] 0",
            "C SET [C] a",
            "C SET [C.ADD] b",
            "F [S] EACH_FROM [C]",
            "  C SET [D.ADD] x [[S]]",
            "C RETURN",
            "C SET [N] 999")));
    exec(rt, "Main");
    assertEquals(36.0, num(rt, "N"), 0); // (1 + 3 + 5) doubled twice
    assertEquals(Arrays.asList("x a", "x b"), items(rt, "D"));
  }

  /** N, R (derived by Rules node 2), B, M (a confidence variable derived by Conf node 2). */
  static final String RULES_KB = kb(TRACED, new String[] {var("N", 2), var("R", 2, "uses=20002"), var("B", 3), var("M", 4, "uses=50002")},
      block("Main", 1,
          "C SET [N] 10",
          "C DERIVE [R]",
          "C FORWARD BLOCKMASK=\"Rule*\"",
          "C EXEC BLOCK=Sub",
          "C EXEC BLOCK=Sub"),
      block("Rules", 0, "IE [N] > 0", "  T [R] = 1", "IE [N] > 5", "  T [B.ADD] big"),
      block("Rules2", 0, "IE [N] > 0", "  T [B.ADD] two"),
      block("Sub", 1, "C SET [N] [N] + 1", "C RETURN", "C SET [N] 0"),
      block("Conf", 0, "IE 1 = 1", "  T [M] = 3"),
      block("Uses", 0, "IE [M] > 0", "  T [B.ADD] m"),
      block("Main2", 1,
          "C SET [N] 1",
          "C EXCLUDE ALL",
          "C ALLOW Uses",
          "C FORWARD ALL",
          "C ALLOW BLOCK=Conf",
          "C RESET BLOCKMASK=\"Use*\"",
          "C RESET [M]",
          "C FORWARD BLOCK=Uses ALLOW_DERIVE",
          "C RESET VARMASK=\"[M*]\""));

  @Test
  public void deriveForwardAndExec() throws Exception {
    // Main: R is derived as 1 because N = 10. The Rule* mask runs Rules, which adds big since 10 >
    // 5, and Rules2, which adds two. Sub runs twice, taking N from 10 to 12.
    Runtime rt = load(EXAMPLES, RULES_KB);
    exec(rt, "Main");
    assertEquals(1.0, num(rt, "R"), 0); // backward chaining through R's use block
    assertEquals(Arrays.asList("big", "two"), items(rt, "B")); // Rules' other rule and Rules2
    assertEquals(12.0, num(rt, "N"), 0); // Sub ran twice, each time up to its RETURN
  }

  @Test
  public void allowExcludeResetAndAllowDerive() throws Exception {
    Runtime rt = load(EXAMPLES, RULES_KB);
    // Main2: only Uses may run at first, so FORWARD ALL fires nothing, because M's Conf block is
    // excluded. After Conf is allowed, and Uses and M are reset, ALLOW_DERIVE lets Uses derive M =
    // 3 and add m. The VARMASK reset then clears M.
    exec(rt, "Main2");
    assertFalse(assigned(rt, "R")); // Rules excluded
    assertEquals(Arrays.asList("m"), items(rt, "B")); // Uses fired only once M could be derived
    assertFalse(assigned(rt, "M")); // cleared by the VARMASK reset
  }

  @Test
  public void askOneVariableAndAVarmask() throws Exception {
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("Q1", 2, "prompt=Q1:", "ask=5"), var("Q2", 2, "prompt=Q2:", "ask=5"), var("X", 2)},
        block("Main", 1, "C ASK [Q1]", "C ASK VARMASK=\"[Q*]\"")));
    // The asks block until answered, so the whole KB runs in its own thread while the loop answers
    // each screen.
    Thread run = KBTestSupport.runStart(rt);
    // Q1 is asked twice: once by ASK [Q1] and once more by the mask, which covers Q1 and Q2.
    for (String[] answer : new String[][] {{"Q1:", "4"}, {"Q1:", "5"}, {"Q2:", "6"}}) {
      KBTestSupport.waitForScreen(rt, answer[0]);
      KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0).setText(answer[1]);
      KBTestSupport.press(rt.btnAskDataIn);
    }
    run.join(10000);
    assertFalse(run.isAlive());
    assertEquals(5.0, num(rt, "Q1"), 0); // asked again by the mask
    assertEquals(6.0, num(rt, "Q2"), 0);
    // X does not match the [Q*] mask, so it is never asked.
    assertFalse(assigned(rt, "X"));
  }

  @Test
  public void settingCommandsAndTheCommandLine() throws Exception {
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("N", 2), var("S", 2, "cn=1")},
        block("Main", 1, "C BACK=OFF", "C BUTTONS=OneLine", "C EMPTY_CELL= n/a",
            "C TEMP_DIR= /tmp/a", "C NO_GARVEZO_LINK", "C DO_CMD_LINE", "C SLEEP 300")));
    rt.cmdLineArgs = new String[] {null, "SET [N] 7", "SET [S] 'from the command line'", null}; // as main fills it
    long start = System.currentTimeMillis();
    exec(rt, "Main");
    // SLEEP counts milliseconds, so the run lasts at least 300.
    assertTrue(System.currentTimeMillis() - start >= 300);
    assertFalse(rt.defaultAddBack);
    assertTrue(rt.btnInOneLine);
    // The leading space after = is not part of the value; the same holds for TEMP_DIR.
    assertEquals("n/a", rt.EmptyCellValue);
    assertFalse(rt.addGarvezoLink);
    assertEquals(7.0, num(rt, "N"), 0);
    assertEquals("from the command line", text(rt, "S"));
    assertEquals("/tmp/a", rt.SATempDir);
  }

  @Test
  public void doLookAheadSkipsARuleAListTestHasFailed() throws Exception {
    // COLOR is set to Green, so the inner COLOR = Red test cannot pass. The look-ahead therefore
    // drops the rule without testing [Q] > 0, which would ask Q.
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("Q", 2), var("COLOR", 0, "values=Red,Green"), var("R", 2)},
        block("Main", 1, "C DO_LOOK_AHEAD", "C SET [COLOR] Green", "C DERIVE [COLOR]", "C FORWARD ALL"),
        block("Rules", 0, "IE [Q] > 0", "  IS COLOR = Red", "    T [R] = 1")));
    exec(rt, "Main"); // without the look-ahead the outer test would ask Q
    assertFalse(assigned(rt, "Q"));
    assertFalse(assigned(rt, "R"));
  }

  @Test
  public void stopEndsTheForwardChainingOnly() throws Exception {
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("A", 2), var("B", 2), var("C", 2)},
        block("Main", 1, "C FORWARD ALL", "C SET [C] 1"),
        block("Rules", 0, "IE 1 = 1", "  T [A] = 1", "  A STOP", "IE 1 = 1", "  T [B] = 1")));
    exec(rt, "Main");
    assertTrue(assigned(rt, "A"));
    assertFalse(assigned(rt, "B"));
    assertTrue(assigned(rt, "C"));
  }

  @Test
  public void exitEndsTheRunAndTheDoneScreenShows() throws Exception {
    File dir = tmp.newFolder();
    // DONE_SCR names a file of screen commands shown when the run ends.
    KBTestSupport.write(new File(dir, "done.txt"), "TEXT \"All done\"");
    final Runtime rt = load(dir, kb(TRACED, new String[] {var("N", 2)},
        block("Main", 1, "C DONE_SCR= done.txt", "C EXEC BLOCK=Sub", "C SET [N] 2"),
        block("Sub", 1, "C SET [N] 1", "C EXIT", "C SET [N] 3")));
    rt.isStandalone = false; // standalone, EXIT ends the program itself
    Thread run = KBTestSupport.runStart(rt);
    KBTestSupport.waitFor("the done screen", new KBTestSupport.Cond() {
      public boolean ok() { return KBTestSupport.screenText(rt.pnlAskAll).contains("All done"); }
    });
    // Dismisses the done screen so the run thread can end.
    rt.displayMode = 0;
    run.join(10000);
    assertFalse(run.isAlive());
    // EXIT inside Sub ends the whole run: N is neither set to 3 in Sub nor to 2 back in Main.
    assertEquals(1.0, num(rt, "N"), 0);
  }

  @Test
  public void externRunsTheProgramAndWaitsOnlyWhenAsked() throws Exception {
    File made = new File(tmp.getRoot(), "made");
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("N", 2)},
        block("Main", 1, "C EXTERN touch " + made + " !WAIT", "C EXTERN sleep 3")));
    long start = System.currentTimeMillis();
    exec(rt, "Main");
    assertTrue(System.currentTimeMillis() - start < 2500);
    assertTrue(made.exists());
  }

  @Test
  public void readKBStopsAtAHeaderThatDoesNotCheck() throws Exception {
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("N", 2)}, block("Main", 1, "C READ_KB demo.cvr", "C SET [N] 5")));
    Variable[] vars = rt.KB.getVars();
    String trace = exec(rt, "Main");
    assertTrue(trace, trace.contains("ERROR: Data mismatch error reading KB file"));
    assertSame(vars, rt.KB.getVars()); // the running KB stays
    assertEquals("Test KB", rt.KB.getKBTitle());
    assertTrue(rt.doUndo); // the restart that follows READ_KB
    assertFalse(assigned(rt, "N"));
  }

  @Test
  public void commandErrorsAreReportedAndTheRunGoesOn() throws Exception {
    Runtime rt = load(EXAMPLES, kb(TRACED, new String[] {var("N", 2)},
        block("Main", 1, "C SET [NOPE] 1", "C SET NOPE 1", "C ASK [NOPE]", "C DERIVE SOMETHING", "C FORWARD BLOCK=Nope", "C EXEC BLOCK=Nope",
            "C RESET [NOPE]", "C ALLOW Nope", "C SET [N] 2 [[NOPE]]", "F [N] = 1 5", "F [N] EACH_FROM [N]", "C EMAIL_SEND x", "C SET [N] 1")));
    String trace = exec(rt, "Main");
    for (String error : new String[] {"ERROR: [NOPE] not found", "Illegal Syntax: SET NOPE 1", "ERROR:  Unknown variable: [NOPE]",
        "Illegal Syntax: DERIVE SOMETHING", "ERROR:  Unknown variable:  [NOPE]",
        "ERROR:  Cound not find Block ALLOW Nope", "ERROR: Unknown variable: NOPE\n", "FOR command - 'TO' not found", "not a Collection Variable",
        "ERROR:  EMAIL Commands are not supported"})
      assertTrue(error, trace.contains(error));
    // The message appears twice, so splitting on it gives three parts.
    assertEquals(3, trace.split("ERROR:  Unknown Block: Nope").length); // FORWARD and EXEC
    assertEquals(1.0, num(rt, "N"), 0);
  }
}
