/*
 * Checks logic blocks by building small KBs through KBText, running Main and reading the results
 * with API_GetValue. Each test declares variables with options such as uses (block*10000+node of
 * the rules that set them), tobe rules, confidence modes, limits and locks. It then runs DERIVE or
 * FORWARD commands and checks values, HOW text, collection contents and trace messages. Blocks are
 * numbered in the order they are passed to kb, starting at 1, and the uses numbers refer to this
 * order.
 */
package Garvezo;

import static Garvezo.KBText.block;
import static Garvezo.KBText.kb;
import static Garvezo.KBText.main;
import static Garvezo.KBText.metaBlock;
import static Garvezo.KBText.rule;
import static Garvezo.KBText.run;
import static Garvezo.KBText.start;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logic blocks run behind the licence check: backward and forward chaining, confidence, collections, meta blocks. */
public class LogicBlocksTest {
  /**
   * KB base folder; the meta-block tests write their tables into it.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Parses VALUE as a double, for confidence and numeric variables alike; a VALUE that is not
   * numeric makes it throw NumberFormatException.
   */
  private static double conf(Runtime rt, String name) {
    return Double.parseDouble(rt.API_GetValue(name + ".VALUE"));
  }

  @Test
  public void deriveFindsTheRulesThatSetAVariableThroughItsUseBlocks() throws Exception {
    // LABEL needs SIZE (Rules:5), which needs WEIGHT (More:2); the rule under COLOR = Green is false.
    Runtime rt = start(dir.getRoot(), kb(new String[] {
        var("COLOR", 0, "values=Red,Green,Blue"),
        var("SIZE", 2, "uses=10002,10005"),
        var("WEIGHT", 2, "uses=20002"),
        var("LABEL", 2, "cn=1", "uses=10007")},
      block("Rules", 0,
        "IS COLOR = Green",
        "  T [SIZE] = 1",
        "IS COLOR = Red, Blue",
        "  IE [WEIGHT] > 2",
        "    T [SIZE] = [WEIGHT] * 10",
        "IE [SIZE] >= 30",
        "  T [LABEL] = \"big\""),
      block("More", 0, "IS COLOR = Red", "  T [WEIGHT] = 3"),
      main("SET [COLOR] Red", "DERIVE [LABEL]")));
    // DERIVE [LABEL] reaches node 7's test SIZE >= 30 and derives SIZE from node 2 (false, since
    // COLOR is Red) and node 5. Node 5 needs WEIGHT, which More's node 2 sets to 3, so SIZE is 3 *
    // 10 = 30, and 30 >= 30 sets LABEL to big.
    run(rt, "Main");

    assertEquals("big", rt.API_GetValue("LABEL.VALUE"));
    assertEquals(30.0, conf(rt, "SIZE"), 0);
    assertEquals(3.0, conf(rt, "WEIGHT"), 0);
    String how = rt.API_GetValue("SIZE.HOW");
    assertTrue(how, how.contains("SINCE:\nCOLOR = Red, Blue\nAND [WEIGHT] > 2\nTHEN"));
    // HOW names the block and node of the rule that fired.
    assertTrue(how, how.contains("(Rules:5)"));
  }

  @Test
  public void derivationGoesOnAfterTheVariablesAreResetForANewSession() throws Exception {
    Runtime rt = start(dir.getRoot(), kb(new String[] {var("COLOR", 0, "values=Red,Green"), var("SIZE", 2, "uses=10002")},
      block("Rules", 0, "IS COLOR = Red", "  T [SIZE] = 3"), main("SET [COLOR] Red", "DERIVE [SIZE]")));
    rt.doUndo = false; // as on the KB thread
    // Called again after load's own call, as at the start of a new session; Main is then run
    // directly, so its trace is not captured.
    rt.KB.InitKb();
    rt.KB.FindBlock("Main").ExecBlock(false);
    assertEquals(3.0, conf(rt, "SIZE"), 0);
  }

  @Test
  public void toBeCommandsTestListValuesNamedInAnyOrder() throws Exception {
    // The second tobe rule lists Blue before Red, unlike the variable's own order, and still holds
    // for Red, giving 5 once the Pink rule has failed.
    Runtime rt = start(dir.getRoot(), kb(new String[] {var("COLOR", 0, "values=Red,Green,Blue"),
        var("SIZE", 2, "tobe=IF: COLOR=Pink THEN: 1|IF: COLOR=Blue,Red THEN: 5")},
      main("SET [COLOR] Red", "DERIVE [SIZE]")));
    run(rt, "Main");
    assertEquals(5.0, conf(rt, "SIZE"), 0);
  }

  @Test
  public void aRuleNamingAValueTheListLacksIsFalseAndTheNextRuleFires() throws Exception {
    // Pink is not among COLOR's values, so the rule at node 2 is simply false, and node 4 gives 3.
    Runtime rt = start(dir.getRoot(), kb(new String[] {var("COLOR", 0, "values=Red,Green"), var("SIZE", 2, "uses=10002,10004")},
      block("Rules", 0, "IS COLOR = Pink", "  T [SIZE] = 1", "IS COLOR = Red", "  T [SIZE] = 3"),
      main("SET [COLOR] Red", "DERIVE [SIZE]")));
    run(rt, "Main");
    assertEquals(3.0, conf(rt, "SIZE"), 0);
  }

  @Test
  public void forwardFiresTheBlocksRulesInOrder() throws Exception {
    // COLOR takes several values (any), so the first rule's T can assign Red and Blue together.
    Runtime rt = start(dir.getRoot(), kb(new String[] {
        var("COLOR", 0, "values=Red,Green,Blue", "any"),
        var("TEMP", 2), var("NOTE", 2, "cn=1"), var("LOG", 3)},
      block("Rules", 0,
        "IE [TEMP] > 30",
        "  T COLOR = Red, Blue",
        "IS COLOR = Blue",
        "  A SET [NOTE] \"blue seen\"",
        "IS COLOR = Green",
        "  T [LOG.ADD] green"),
      main("SET [TEMP] 35", "FORWARD BLOCK=Rules")));
    // Rules fire top to bottom in one pass: TEMP 35 sets COLOR, which lets the Blue rule's action
    // run, while the Green rule stays false and LOG gets nothing.
    run(rt, "Main");

    assertEquals("Red, Blue", rt.API_GetValue("COLOR.VALUE"));
    assertEquals("blue seen", rt.API_GetValue("NOTE.VALUE"));
    assertEquals("0", rt.API_GetValue("LOG.COUNT"));
  }

  @Test
  public void confidenceValuesCombineByModeWithinLimitsAndLocks() throws Exception {
    // Each name's position in this array is the mode number it is given as mode=i.
    String[] modes = {"SUM", "AVG", "IND", "DEP", "MUL", "MAX", "MIN", "MIC"};
    String[] vars = new String[modes.length + 3];
    String[] thens = new String[modes.length * 2 + 7];
    for (int i = 0; i < modes.length; i++) {
      vars[i] = var(modes[i], 4, "mode=" + i);
      // The single always-true rule gives every variable two values; MIC gets 0.6 and -0.4, so it
      // combines values of opposite sign.
      thens[2 * i] = "[" + modes[i] + "] = " + (i == 7 ? "0.6" : "0.5");
      thens[2 * i + 1] = "[" + modes[i] + "] = " + (i == 7 ? "-0.4" : "0.4");
    }
    vars[8] = var("LIM", 4, "inMax=0.45", "calcMax=0.8");
    // LCK and LCK2 share the same lock and differ only in their inputs: it holds only after LCK2's
    // 0.6, and then 3 replaces the sum.
    vars[9] = var("LCK", 4, "lock=1 < 0.5+[#] : 3");
    vars[10] = var("LCK2", 4, "lock=1 < 0.5+[#] : 3");
    String[] more = {"[LIM] = 0.5", "[LIM] = 0.4", "[LCK] = 0.3", "[LCK] = 0.3",
                     "[LCK2] = 0.3", "[LCK2] = 0.6", "[LCK2] = 0.1"};
    // The seven extra assignments fill thens from index 16, right after the 2 * 8 mode
    // assignments.
    System.arraycopy(more, 0, thens, 16, 7);
    Runtime rt = start(dir.getRoot(), kb(vars,
        block("Rules", 0, rule("1 = 1", thens)), main("FORWARD BLOCK=Rules")));
    String trace = run(rt, "Main");

    // Worked values: SUM is 0.5 + 0.4, AVG their mean, IND 1 - 0.5 * 0.6 = 0.7, DEP and MUL 0.5 *
    // 0.4, MAX and MIN the larger and smaller, and MIC (0.6 - 0.4) / (1 - 0.4).
    double[] want = {0.9, 0.45, 0.7, 0.2, 0.2, 0.5, 0.4, 0.2 / 0.6};
    for (int i = 0; i < modes.length; i++) assertEquals(modes[i], want[i], conf(rt, modes[i]), 1e-9);
    // LIM has no mode, so it sums: 0.5 enters cut to inMax 0.45, and the total 0.85 is cut to
    // calcMax 0.8.
    assertEquals(0.8, conf(rt, "LIM"), 1e-9); // 0.45 + 0.4, capped
    assertEquals(0.6, conf(rt, "LCK"), 1e-9); // 1 < 0.8 never held
    assertEquals("0", rt.API_GetValue("LCK.LOCKED"));
    assertEquals(3.0, conf(rt, "LCK2"), 0); // locked by 0.6, so 0.1 is refused
    assertEquals("1", rt.API_GetValue("LCK2.LOCKED"));
    assertTrue(trace.contains("Value for Variable [LCK2] was NOT added due to value being locked"));
  }

  @Test
  public void collectionMethodsAndMaximumCounts() throws Exception {
    // ERR, TOP and BOTTOM all allow 3 items and differ only in the onMax part of max=3,n.
    Runtime rt = start(dir.getRoot(), kb(new String[] {
        var("C", 3), var("D", 3), var("N", 2), var("X", 2, "cn=1"), var("Y", 2, "cn=1"),
        var("ERR", 3, "max=3,2"), var("TOP", 3, "max=3,1"), var("BOTTOM", 3, "max=3,0"),
        var("NONE", 3), var("CLEARED", 3), var("E", 3)},
      block("Rules", 0, rule("1 = 1",
        "[C.ADD] b", "[C.ADDFIRST] a", "[C.ADD_UNIQUE] B", "[C.ADD] c", "[N] = 5", "[C.ADDVAR] [N]",
        "[C.ADDVARFIRST] [X]", "[C.REPLACEAFTER] \"a\", 1, \"B\"", "[C.ASSIGNAFTER] \"a\", X, Y",
        "[C.REMOVE] c", "[C.DROPFIRST]", "[C.DROPLAST]",
        "[D.ADD] ab", "[D.ADDSORTED] low, 1", "[D.ADDSORTED] high, 9", "[D.ADDSORTED] mid, 5",
        "[CLEARED.ADD] x", "[CLEARED.DROPLAST]", "[E.ADD] a", "[E.ADD] b", "[E.ADD] a", "[E.DROPLAST]",
        "[ERR.ADD] 1\t2\t3\t4\t5", "[TOP.ADD] 1\t2\t3\t4\t5", "[BOTTOM.ADD] 1\t2\t3\t4\t5")),
      main("SET [X] xx", "FORWARD BLOCK=Rules")));
    String trace = run(rt, "Main");

    // b; a b; a b c; a b c "N 5.0"; "X xx" a b c "N 5.0"; b -> B; X=B Y=c; then c, "X xx" and "N 5.0" go.
    assertEquals("a,B", rt.API_GetValue("C.CONCAT \",\""));
    // Without a property, API_GetValue returns the name, a space and the value.
    assertEquals("X B", rt.API_GetValue("X"));
    assertEquals("Y c", rt.API_GetValue("Y"));
    assertEquals("high,mid,low,ab", rt.API_GetValue("D.CONCAT \",\"")); // sorted entries go ahead of plain ones
    for (String p : new String[] {"FULL", "TABDELIM", "VALUE", "CONCAT"}) { // empty, and emptied
      assertEquals(p.equals("FULL") ? "NONE" : "", rt.API_GetValue("NONE." + p));
      assertEquals(p.equals("FULL") ? "CLEARED" : "", rt.API_GetValue("CLEARED." + p));
    }
    // ADD keeps duplicates, and DROPLAST removes the later a.
    assertEquals("a,b", rt.API_GetValue("E.CONCAT \",\""));
    // A tab-separated ADD adds one item per field; with onMax 2 the count stops at 3 and the
    // overflow is reported.
    assertEquals("1,2,3", rt.API_GetValue("ERR.CONCAT \",\""));
    assertTrue(trace.contains("ERROR: Attempt to assign [ERR] more than 3 values"));
    // onMax 1 drops the oldest items to keep the newest three; onMax 0 keeps overwriting the last
    // slot, so 4 and then 5 replace 3.
    assertEquals("3,4,5", rt.API_GetValue("TOP.CONCAT \",\""));
    assertEquals("1,2,5", rt.API_GetValue("BOTTOM.CONCAT \",\""));
  }

  @Test
  public void metaBlockRunsItsRulesOnceForEachRowOfItsTable() throws Exception {
    KBTestSupport.write(new File(dir.getRoot(), "rows"), "Name\tScore\nAnn\t5\nBob\t9\nCy\t2\n"); // a name under five characters
    // WHO's values come from the Name column of rows: Ann, Bob and Cy.
    Runtime rt = start(dir.getRoot(), kb(new String[] {var("HI", 3), var("ROW", 3),
        var("WHO", 1, "dlmb=rows,Name")},
      metaBlock("Meta", "rows", "ROW",
        "IE {Score} > 6",
        "  T [HI.ADD] {Name}",
        "IE {score} >= 0",
        "  T [ROW.ADD] {Name}:{Score}"),
      block("Pick", 0, "IS WHO = Value 2", "  T [HI.ADD] picked [[WHO.VALUE]]"),
      main("FORWARD BLOCK=Meta", "SET [WHO] Bob", "FORWARD BLOCK=Pick")));
    // Meta runs its two rules once per row: only Bob's 9 passes Score > 6, and ROW is emptied
    // before each row, so only the last row's entry remains; the lower-case {score} still finds
    // the Score column.
    run(rt, "Main");

    // Bob is WHO's second value, so Pick's rule fires, and [[WHO.VALUE]] puts that value inside
    // the added text.
    assertEquals("Bob,picked Bob", rt.API_GetValue("HI.CONCAT \",\""));
    assertEquals("Cy:2", rt.API_GetValue("ROW.CONCAT \",\"")); // cleared before each row
  }

  @Test
  public void errorsInRulesAreReported() throws Exception {
    // rows.txt has a Name column but no Age column.
    KBTestSupport.write(new File(dir.getRoot(), "rows.txt"), "Name\nAnn\n");
    // CF's lock names no value after its test, so the 0.9 that passes the test is reported instead
    // of locking CF.
    Runtime rt = start(dir.getRoot(), kb(new String[] {
        var("C", 3), var("N", 2), var("CF", 4, "lock=[#] > 0.5")},
      block("Rules", 0, rule("1 = 1", "[NOPE] = 1", "[C.SHUFFLE] x", "[CF] = 0.9", "[N] = 1")),
      block("Bad", 0, rule("[N] +* 2", "[C.ADD] bad")),
      block("NoMeta", 0, rule("{Name} = 1", "[C.ADD] nometa")),
      metaBlock("Meta", "rows.txt", "", rule("1 = 1", "[C.ADD] {Age}")),
      metaBlock("Missing", "none.txt", "", rule("1 = 1", "[C.ADD] missing")),
      main("FORWARD BLOCK=Rules", "FORWARD BLOCK=Bad", "FORWARD BLOCK=NoMeta", "FORWARD BLOCK=Meta",
           "FORWARD BLOCK=Missing")));
    // Each FORWARD runs even when the one before it failed, so every block's message lands in one
    // trace.
    String trace = run(rt, "Main");

    assertTrue(trace.contains("ERROR: Variable [NOPE] NOT found"));
    assertTrue(trace.contains("ERROR: Illegal Collection Variable property or method: SHUFFLE"));
    assertTrue(trace.contains("ERROR: Lock test for [CF] has no value to assign."));
    assertEquals("0", rt.API_GetValue("CF.LOCKED"));
    assertEquals(1.0, conf(rt, "N"), 0); // the rule ran on past its errors
    assertTrue(trace.contains("Error in formula: [N] +* 2"));
    assertTrue(trace.contains("ERROR: Improper use of MetaBlock parameter. MetaBlocks can only be run in Forward Chaining. : {Name} = 1"));
    assertTrue(trace.contains("ERROR: Unknown MetaBlock parameter in expression: {Age}"));
    assertTrue(trace.contains("ERROR: Can not read file none.txt"));
    // SHUFFLE's x and the items of Bad, NoMeta and Missing are all absent; Meta's rule still adds
    // the unresolved {Age} as literal text.
    assertEquals("{Age}", rt.API_GetValue("C.CONCAT \",\"")); // no rule under a failed IF fired
  }
}
