package Garvezo;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: writes the small KBs of the tests in the layout readKB reads (../shared/KB-FORMAT.md),
 * loads them behind the licence header and runs a command block as the program does after it.
 * By default the header leaves showTrace off and traceToJavaConsole on, so the trace goes to
 * System.out, where run() gathers it, and an error shows no screen; a KB with the showTrace and
 * noConsole options traces to txtTrace instead, where exec() gathers it.
 */
class KBText {

  /**
   * One variable's 133 slots (Variable.ReadVar); the slots no option sets stay empty, false or 0.
   * Options: prompt=, promptKey= (the variable choosing among prompts 1 to 5), promptSQL= (the
   * prompt's outside source), tobe=IF: cond THEN: value|..., default=, extern= (outside source),
   * values=a,b (list values), any (any number of values), cn= (continuous type), dlcol=COLL
   * (dynamic list from a collection), dlmb=file,column (dynamic list from a table), colSQL=
   * (collection loaded from an outside source), max=limit,onMax, init=a,b (a collection's starting
   * items), inMax=, mode= (confidence mode), calcMax=, reqInt, lock=expr : value|..., ask=N (asked
   * on the screens with control N, one to a line: 1 radio, 2 checkboxes, 3 list, 4 drop-down,
   * 5 text box, 6 buttons), clears (the last value clears the others), jpg (images for the values),
   * also=A,B (asked with it), uses=block*10000+node,...
   */
  static String var(String name, int type, String... opts) {
    Map<String, String> o = options(opts);
    StringBuilder b = new StringBuilder();
    add(b, name, type, get(o, "prompt", name), "", "", "", "", get(o, "promptKey", ""), get(o, "promptSQL", ""));
    list(b, o.get("tobe"), "\\|", true);
    add(b, false, false, false, false, false, false, false, get(o, "default", ""), false, "", false,
        o.containsKey("extern") ? 1 : 0, get(o, "extern", ""), "", "");
    for (int i = 0; i < 50; i++) add(b, "");
    add(b, o.containsKey("any") ? 2 : 0, 0, 0);
    String[] values = list(b, o.get("values"), ",", false);
    for (String v : values) add(b, v, v, "", "", "", "", "", "", false);
    String[] mb = get(o, "dlmb", ",").split(",", 2);
    add(b, false, o.containsKey("dlcol"), false, o.containsKey("dlmb"), mb[0], mb[1], "",
        get(o, "dlcol", ""), "");
    add(b, get(o, "cn", "0"), false, 0, false, 0, false, "", false, 0, false, 0);
    String[] max = get(o, "max", "0,0").split(",");
    add(b, o.containsKey("colSQL"), get(o, "colSQL", ""), o.containsKey("max"), max[0], max[1],
        o.containsKey("init"));
    list(b, o.get("init"), ",", true);
    add(b, false, 0, o.containsKey("inMax"), get(o, "inMax", "0"), false, o.containsKey("reqInt"),
        get(o, "mode", "0"), false, 0, o.containsKey("calcMax"), get(o, "calcMax", "0"));
    list(b, o.get("lock"), "\\|", true);
    int ask = o.containsKey("ask") ? 1 : 0;
    add(b, false, 0, "", ask, get(o, "ask", "0"), o.containsKey("clears") ? 1 : 0, ask, 1, "", "", 0,
        0, o.containsKey("jpg") ? 1 : 0);
    list(b, o.get("also"), ",", true);
    list(b, o.get("uses"), ",", true);
    return b.toString();
  }

  /**
   * A block (Block.ReadBlock), type 0 logic or 1 command. Each node is "KEY text", indented two
   * spaces a level under its IF (IE, IS), WHILE or FOR: its next, parent and child follow.
   */
  static String block(String name, int type, String... nodes) {
    return blockLines(name, type, "", "", nodes);
  }

  /** A logic block run once for each row of the table metaFile, emptying the collections in clear first. */
  static String metaBlock(String name, String metaFile, String clear, String... nodes) {
    return blockLines(name, 0, metaFile, clear, nodes);
  }

  private static String blockLines(String name, int type, String metaFile, String clear,
      String[] nodes) {
    int n = nodes.length;
    int[] depth = new int[n + 2];
    depth[n + 1] = -1; // after the last node
    for (int i = 1; i <= n; i++) while (nodes[i - 1].startsWith("  ", 2 * depth[i])) depth[i]++;
    StringBuilder b = new StringBuilder();
    add(b, name, type, n);
    for (int i = 1; i <= n; i++) {
      int parent = -1, next = -1;
      for (int j = i - 1; j > 0 && parent == -1; j--) if (depth[j] < depth[i]) parent = j;
      for (int j = i + 1; j <= n && depth[j] >= depth[i] && next == -1; j++)
        if (depth[j] == depth[i]) next = j;
      String node = nodes[i - 1].substring(2 * depth[i]);
      int sp = node.indexOf(' ');
      add(b, node.substring(0, sp), 0, next, parent, depth[i + 1] > depth[i] ? i + 1 : -1, "",
          node.substring(sp + 1));
    }
    add(b, metaFile);
    list(b, clear, ",", true);
    return b.toString();
  }

  /** Nodes for an IF (IE) on cond whose THEN nodes assign each of thens in turn. */
  static String[] rule(String cond, String... thens) {
    String[] n = new String[thens.length + 1];
    n[0] = "IE " + cond;
    for (int i = 1; i <= thens.length; i++) n[i] = "  T " + thens[i - 1];
    return n;
  }

  /** The command block Main, running the commands given one after another. */
  static String main(String... cmds) {
    String[] n = new String[cmds.length];
    for (int i = 0; i < cmds.length; i++) n[i] = "C " + cmds[i];
    return block("Main", 1, n);
  }

  static String kb(String[] vars, String... blocks) {
    return kb(new String[0], vars, blocks);
  }

  /**
   * A whole KB that starts at Main: the settings lines, the variables, the blocks, the title and
   * result commands. Options: title=, author=, browser=, db= (appletDBcall), showTrace (on),
   * noConsole (traceToJavaConsole off), titles=a|b and results=a|b (screen commands).
   */
  static String kb(String[] opts, String[] vars, String... blocks) {
    Map<String, String> o = options(opts);
    StringBuilder b = new StringBuilder();
    add(b, "Garvezo Ver. 3.0.0", "(header: not checked behind the licence check)",
        get(o, "title", "T"), get(o, "author", ""), "", get(o, "browser", ""),
        o.containsKey("showTrace"), "", "", "", "", get(o, "db", ""), "", false, "", false, "255,255,255",
        "", "", "OK", "Back", "Restart", false, !o.containsKey("noConsole"), vars.length);
    for (String v : vars) b.append(v);
    add(b, blocks.length);
    for (String k : blocks) b.append(k);
    list(b, o.get("titles"), "\\|", true);
    list(b, o.get("results"), "\\|", true);
    add(b, "Main", 0, 0, "", "");
    return b.toString();
  }

  /** Loads the KB from the folder given, for run(). */
  static Runtime start(File dir, String kbText) throws Exception {
    Runtime rt = KBTestSupport.startRuntime(dir);
    KBTestSupport.loadText(rt, kbText);
    return rt;
  }

  /** Loads the KB from the folder given with the trace (DoTrace) on, for exec() and runStart. */
  static Runtime load(File dir, String kbText) throws Exception {
    Runtime rt = KBTestSupport.startRuntime(dir);
    rt.DoTrace = true;
    KBTestSupport.loadText(rt, kbText);
    rt.doUndo = false;
    return rt;
  }

  /** Runs a command block with Block.ExecBlock and returns the trace it printed. */
  static String run(Runtime rt, String blockName) {
    PrintStream old = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setOut(new PrintStream(trace, true));
    try {
      rt.doUndo = false;
      rt.KB.FindBlock(blockName).ExecBlock(false);
    } finally {
      System.setOut(old);
    }
    return trace.toString();
  }

  /**
   * Runs a block as a command runs it (ExecBlock on a KB thread), dismissing error screens, and
   * returns the trace it added to txtTrace.
   */
  static String exec(final Runtime rt, final String blockName) throws Exception {
    rt.doUndo = false;
    final int from = rt.txtTrace.getText().length();
    Thread t = KBTestSupport.inThread(new Runnable() {
      public void run() { rt.KB.FindBlock(blockName).ExecBlock(false); }
    });
    long end = System.currentTimeMillis() + 30000;
    while (t.isAlive() && System.currentTimeMillis() < end) {
      if (rt.displayMode == 2 && KBTestSupport.screenText(rt.pnlAskAll).contains("ERROR")) {
        rt.displayMode = 0;
        t.interrupt(); // ends ShowTrace's one-second sleep
      }
      Thread.sleep(20);
    }
    String trace = rt.txtTrace.getText().substring(from);
    System.out.print(trace);
    assertFalse("block " + blockName + " still running", t.isAlive());
    return trace;
  }

  static double num(Runtime rt, String name) {
    return rt.KB.FindVar(name, true, false).getRunCONTNumValue();
  }

  static String text(Runtime rt, String name) {
    return rt.KB.FindVar(name, true, false).getRunCONTStringValue();
  }

  static boolean assigned(Runtime rt, String name) {
    return rt.KB.FindVar(name, true, false).isRunValueAssigned();
  }

  static List<String> items(Runtime rt, String name) {
    Variable v = rt.KB.FindVar(name, true, false);
    return Arrays.asList(v.getRunCOLValueCol()).subList(0, v.getRunCOLnumInList());
  }

  /** Options "key=value", or "key" alone for true. */
  private static Map<String, String> options(String[] opts) {
    Map<String, String> o = new HashMap<String, String>();
    for (String s : opts) {
      int e = s.indexOf('=');
      o.put(e < 0 ? s : s.substring(0, e), e < 0 ? "true" : s.substring(e + 1));
    }
    return o;
  }

  private static String get(Map<String, String> o, String k, String d) {
    return o.containsKey(k) ? o.get(k) : d;
  }

  /** Writes the count of items, then the items themselves when asked. */
  private static String[] list(StringBuilder b, String items, String sep, boolean lines) {
    String[] out = items == null || items.isEmpty() ? new String[0] : items.split(sep);
    add(b, out.length);
    if (lines) for (String s : out) add(b, s.trim());
    return out;
  }

  private static void add(StringBuilder b, Object... lines) {
    for (Object l : lines) b.append(l).append('\n');
  }
}
