/*
 * Checks the expression evaluator by wrapping each formula in a SET on a result variable of its
 * own, running one command block and reading the variables back. eval builds the KB text through
 * KBText and starts a Runtime rooted in the temporary folder. It then runs Main while capturing
 * the printed trace and returns each E variable's VALUE in formula order. rt and trace stay set,
 * so a test can check other variables and the trace afterwards. The tests cover operators, string,
 * numeric and date functions, variable properties, file reads, like-masks and error reporting.
 */
package Garvezo;

import static Garvezo.KBText.kb;
import static Garvezo.KBText.main;
import static Garvezo.KBText.run;
import static Garvezo.KBText.start;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Expressions (Expr) evaluated by SET commands in small KBs run behind the licence check. */
public class ExprTest {
  /**
   * Serves as the KB base directory, so a relative file name such as vals.txt given to read()
   * resolves inside it.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  /**
   * Set by each eval call; tests use it afterwards to read variables other than the E ones.
   */
  private Runtime rt;
  /**
   * Everything Main printed to System.out during the last eval, where error messages appear.
   */
  private String trace;

  /**
   * Runs the commands given in Main; a command "=formula" is SET [E<n>] formula, E<n> being a
   * string variable. Returns the values of the E<n> in turn.
   */
  private String[] eval(String[] vars, String... cmds) throws Exception {
    List<String> all = new ArrayList<String>(Arrays.asList(vars));
    String[] run = new String[cmds.length];
    int n = 0;
    for (int i = 0; i < cmds.length; i++) {
      // Plain commands pass through unchanged and take no E variable, so n counts only formulas:
      // for ("SET [D] 1", "=[D]") the formula becomes SET [E0] [D].
      if (!cmds[i].startsWith("=")) { run[i] = cmds[i]; continue; }
      // Each formula gets its own result variable, appended after the caller's variables so those
      // keep their places.
      all.add(var("E" + n, 2, "cn=1"));
      run[i] = "SET [E" + n++ + "] " + cmds[i].substring(1);
    }
    rt = start(dir.getRoot(), kb(all.toArray(new String[0]), main(run)));
    trace = run(rt, "Main");
    String[] out = new String[n];
    // Values come back as text: numbers carry a decimal part (5.0), while comparisons give 1 or 0.
    for (int i = 0; i < n; i++) out[i] = rt.API_GetValue("E" + i + ".VALUE");
    return out;
  }

  @Test
  public void operatorsAndComparisons() throws Exception {
    // 2^3^2 giving 512 shows that ^ groups from the right (2^9, not 8^2 = 64); -7 % 3 giving -1
    // keeps the dividend's sign; ~= ignores case on text and allows a small gap on numbers.
    assertArrayEquals(new String[] {"5.0", "512.0", "-1.0", "9.0", "0.6", "abcd", "bana",
        "1", "0", "1", "0", "1", "0", "1", "0", "1"},
      eval(new String[0], "=1 + 2 * 3 - 4 / 2", "=2^3^2", "=-7 % 3", "=(1 + 2) * 3", "=.5 + 1e-1",
        "=\"ab\" + 'cd'", "=`banana` - \"an\"", "=3 <= 3", "=3 != 3", "=\"a\" ~= \"A\"",
        "=\"a\" = \"A\"", "=100 ~= 100.004", "=1 < 2 & 2 < 1", "=1 < 2 | 2 < 1", "=!(1 < 2)",
        "=\"b\" <INSTR> \"abc\""));
  }

  @Test
  public void stringFunctions() throws Exception {
    // mid counts from 1; replace with false also changes the capital X; findchr gives 3, the first
    // l, where the substring lo would start at 4; parse and tokenize join their pieces with tabs.
    assertArrayEquals(new String[] {"ell", "he", "llo", "5.0", "AB", "ab", "ab", "a-b", "12\t30",
        "0", "0", "1", "0", "a-b-", "cba", "3.0", "a\tb\tc", "4.5"},
      eval(new String[0], "=mid(\"hello\", 2, 3)", "=left(\"hello\", 2)", "=right(\"hello\", 3)",
        "=len(\"hello\")", "=ucase \"ab\"", "=lcase \"AB\"", "=trim(\"--ab-\", \"-\")",
        "=fill(\"{0}-{1}\", \"a\" + tab + \"b\")", "=parse(\"12:30\", \"{0}:{1}\")",
        "=parsetest(\"12:30\", \"{0}-{1}\")", "=parsetest(\"\", \"{0}:\")", "=parsetest(\"ab\", \"a{0}b\")",
        "=parsetest(\"x\", \"xy{0}\")", "=replace(\"aXbx\", \"x\", \"-\", false)",
        "=reverse(\"abc\")", "=findchr(\"hello\", \"lo\")", "=tokenize(\"a,b,c\", \",\", \",\")",
        "=num(\"3.5\") + 1"));
  }

  @Test
  public void numericFunctions() throws Exception {
    // int(-3) and int(2.7) drop the fraction, floor(-2.5) rounds down to -3, and log is base 10
    // (log(100) = 2) while ln is the natural logarithm.
    String[] got = eval(new String[0], "=int(-3)", "=int(2.7)", "=abs(-2)",
        "=sqrt(16)", "=floor(-2.5)", "=frac(2.25)", "=min(3, 1, 2)", "=max(3, 1, 2)", "=ln(1)",
        "=log(100)", "=exp(0)", "=sin 0 + cos 0", "=rad 180 = pi", "=random() < 1");
    assertArrayEquals(new String[] {"-3.0", "2.0", "2.0", "4.0", "-3.0", "0.25", "1.0",
        "3.0", "0.0", "2.0", "1.0", "1.0", "1", "1"}, got);
  }

  @Test
  public void dateFunctions() throws Exception {
    // Taken before the run, so nowmsec can be checked to lie between this time and the time after.
    long before = System.currentTimeMillis();
    // 1609848000000 is noon UTC on Tuesday 5 January 2021: still that Tuesday from UTC-12 to UTC+11.
    String[] got = eval(new String[] {var("D", 2, "cn=2")}, "=date()", "=time()", "=now()",
        "=nowmsec()", "SET [D] 1609848000000", "=[D.DOW]", "=[D.MSEC] = 1609848000000");
    // date() is a month name, day and four-digit year, e.g. January 5, 2021; now() appends the
    // time.
    assertTrue(got[0], got[0].matches("[A-Z][a-z]+ \\d{1,2}, \\d{4}"));
    assertTrue(got[1], got[1].matches("\\d{1,2}:\\d{1,2}:\\d{1,2}"));
    assertTrue(got[2], got[2].matches("[A-Z][a-z]+ \\d{1,2}, \\d{4} \\d{1,2}:\\d{1,2}:\\d{1,2}"));
    double msec = Double.parseDouble(got[3]);
    assertTrue(got[3], msec >= before && msec <= System.currentTimeMillis());
    // got[4] is E4, the DOW formula, because the SET command took no E slot; 3 for a Tuesday
    // numbers the days from Sunday as 1.
    assertEquals("3", got[4]);
    assertEquals("1", got[5]);
  }

  @Test
  public void variablesAndTheirProperties() throws Exception {
    // DL takes its list from collection C, so the SET commands fill C before SET [DL] b; CF's lock
    // replaces 0.6 with 0.75 once its test holds.
    String[] got = eval(new String[] {var("COLOR", 0, "values=Red,Green,Blue", "any"), var("N", 2),
        var("C", 3), var("DL", 1, "dlcol=C"), var("CF", 4, "lock=[#] > 0.5 : 0.75"),
        var("K", 2), var("P", 2, "cn=1", "prompt=Pick", "promptKey=K"), var("LANG", 0, "values=en,fr"),
        var("Q", 0, "values=a,b", "promptKey=LANG")},
      "SET [COLOR] Red, Blue", "SET [N] 7", "SET [C] a", "SET [C] b", "SET [C] c", "SET [DL] b",
      "SET [CF] 0.6", "SET [K] 0", "SET [Q] b",
      "=[COLOR]", "=COLOR = Green, Blue", "=COLOR != Blue", "=[COLOR.NUM] + [COLOR.COUNT] * 10",
      "=[COLOR.CHECK Green]", "=[COLOR.CHECK Pink]", "=[COLOR.VALUE]", "=[COLOR.FULL]", "=[COLOR.LIST 2]",
      "=[COLOR.INCLUDES Blue] & [COLOR.NOTINCL Green]",
      "=[N] * 2", "=[N.FORMAT 0.00]", "=[N.PFORMAT 0.0]", "=[N.STATUS]",
      "=[DL]", "=[DL.CHECK b] & ![DL.CHECK a]",
      "=[CF.CONF]", "=[CF.LOCKED]", "=[CF.FORMAT 0.0]",
      "=[C.COUNT]", "=[C.FIRST] + [C.LAST] + [C.ITEM 2]", "=[C.TOP 2]", "=[C.GETAFTER a,2]",
      "=[C.GETAFTER c,1]", "=[C.CONCAT -]", "=[C.TABDELIM]", "=[C.INCLUDES b] & [C.NOTINCL d]",
      "=[Q.VALUE]"); // LANG has no value to choose Q's texts: the first is used
    // [COLOR] alone gives only the first set value, while VALUE gives all of them; 21.0 is NUM 1
    // plus COUNT 2 times 10; CF.FORMAT 0.0 rounds 0.75 to 0.8; GETAFTER a,2 gives c, and GETAFTER
    // c,1 gives empty text.
    assertArrayEquals(new String[] {"Red", "1", "0", "21.0", "0", "0", "Red, Blue", "COLOR Red AND Blue",
        "Green", "1", "14.0", "7.00", "N 7.0", "2.0", "b", "1", "0.75", "1", "0.8", "3.0", "acb", "a b",
        "c", "", "a - b - c", "a\tb\tc", "1", "b"}, got);
    // Running past the end of C's list is reported in the trace, and the later formulas still get
    // their values.
    assertTrue(trace.contains("ERROR: GETAFTER too large for value list"));
    assertEquals("Pick", rt.API_GetValue("P.PROMPT")); // K = 0 chooses no prompt: the first is used
  }

  @Test
  public void readAndCustomCallOutOfTheFormula() throws Exception {
    // Written into the KB base folder, so read finds it by its bare name.
    KBTestSupport.write(new File(dir.getRoot(), "vals.txt"), "[N] 42\n");
    String[] got = eval(new String[] {var("N", 2)},
        "=read(\"vals.txt\")", "=[N] + 1", "=read(\"nofile.txt\")", "=custom(ucase \"abc\")");
    // read gives 1 after loading [N] 42 and 0 for a missing file; custom returns its argument,
    // already upper-cased.
    assertArrayEquals(new String[] {"1", "43.0", "0", "ABC"}, got);
    // The call reaches the Custom object set as rt.cus, and its message shows in the trace.
    assertTrue(trace.contains("Custom was called and passed ABC"));
  }

  @Test
  public void likeMasks() throws Exception {
    // Masks ignore case and must cover the whole text: ? is one character, # one digit, {a-cj-m} a
    // set of ranges, and * any run including none, so "a" matches a* but "ab" fails ab?.
    assertArrayEquals(new String[] {"1", "1", "0", "1", "0", "1", "1", "0", "0", "1", "0"},
      eval(new String[0], "=matches(\"ABC\", \"a?c\")", "=matches(\"a1\", \"?#\")",
        "=matches(\"ax\", \"?#\")", "=matches(\"k9\", \"{a-cj-m}#\")", "=matches(\"n9\", \"{a-cj-m}#\")",
        "=matches(\"abc\", \"a*\")", "=matches(\"a\", \"a*\")", "=matches(\"ab\", \"ab?\")",
        "=matches(\"abc\", \"ab\")", "=matches(\"\", \"*\")", "=matches(\"z\", \"{a-}\")"));
  }

  @Test
  public void badFormulasAreReportedAndLeaveTheValue() throws Exception {
    // Each failing SET leaves N as it was, so N keeps the 1 from the first command; the last
    // command puts text into a numeric variable rather than failing to parse.
    eval(new String[] {var("N", 2)}, "SET [N] 1", "SET [N] [NOPE] + 1", "SET [N] 1 +* 2",
        "SET [N] (1 + 2", "SET [N] \"a\" + 1", "SET [N] 1 / 0", "SET [N] sqrt(-1)", "SET [N] 1 < 2 < 3",
        "SET [N] \"text\"");
    assertEquals("1.0", rt.API_GetValue("N.VALUE"));
    // Each of the seven formulas that fail to evaluate is echoed after this prefix; the text
    // assignment gets its own message.
    for (String f : new String[] {"[NOPE] + 1", "1 +* 2", "(1 + 2", "\"a\" + 1", "1 / 0", "sqrt(-1)", "1 < 2 < 3"})
      assertTrue(f, trace.contains("Error in formula: " + f));
    assertTrue(trace.contains("ERROR: Variable [NOPE] NOT found"));
    assertTrue(trace.contains("(java.lang.Exception: Type clash.)"));
    assertTrue(trace.contains("(java.lang.Exception: Division by zero.)"));
    assertTrue(trace.contains("Mathamatical calculation yielded illegal result"));
    assertTrue(trace.contains("Illegal Assignment: SET N \"text\""));
  }
}
