package Garvezo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: writes small KBs in the layout readKB reads (../shared/KB-FORMAT.md) and runs a
 * command block behind the licence header, as the program does after it. The header leaves
 * showTrace off and traceToJavaConsole on, so the trace goes to System.out, where run() gathers
 * it, and an error shows no screen.
 */
class KBText {

  /**
   * One variable's 133 slots. Options: prompt=, values=a,b (list values), any (any number of
   * values), cn= (continuous type), dlcol=COLL (dynamic list from a collection), dlmb=file,column
   * (dynamic list from a table), max=limit,onMax,
   * inMax=, mode= (confidence mode), calcMax=, reqInt, lock=expr : value|..., uses=block*10000+node,...
   */
  static String var(String name, int type, String... opts) {
    Map<String, String> o = new HashMap<String, String>();
    for (String s : opts) {
      int e = s.indexOf('=');
      o.put(e < 0 ? s : s.substring(0, e), e < 0 ? "true" : s.substring(e + 1));
    }
    StringBuilder b = new StringBuilder();
    add(b, name, type, get(o, "prompt", name), "", "", "", "", "", "", 0);
    add(b, false, false, false, false, false, false, false, "", false, "", false, 0, "", "", "");
    for (int i = 0; i < 50; i++) add(b, "");
    add(b, o.containsKey("any") ? 2 : 0, 0, 0);
    String[] values = list(b, o.get("values"), ",", false);
    for (String v : values) add(b, v, v, "", "", "", "", "", "", false);
    String[] mb = get(o, "dlmb", ",").split(",", 2);
    add(b, false, o.containsKey("dlcol"), false, o.containsKey("dlmb"), mb[0], mb[1], "",
        get(o, "dlcol", ""), "");
    add(b, get(o, "cn", "0"), false, 0, false, 0, false, "", false, 0, false, 0);
    String[] max = get(o, "max", "0,0").split(",");
    add(b, false, "", o.containsKey("max"), max[0], max[1], false, 0);
    add(b, false, 0, o.containsKey("inMax"), get(o, "inMax", "0"), false, o.containsKey("reqInt"),
        get(o, "mode", "0"), false, 0, o.containsKey("calcMax"), get(o, "calcMax", "0"));
    list(b, o.get("lock"), "\\|", true);
    add(b, false, 0, "", 0, 0, 0, 0, 1, "", "", 0, 0, 0, 0);
    list(b, o.get("uses"), ",", true);
    return b.toString();
  }

  /** A block of nodes written "key|next|parent|child|text"; type 0 logic, 1 command. */
  static String block(String name, int type, String metaFile, String clear, String... nodes) {
    StringBuilder b = new StringBuilder();
    add(b, name, type, nodes.length);
    for (String n : nodes) {
      String[] f = n.split("\\|", 5);
      add(b, f[0], 0, f[1], f[2], f[3], "", f[4]);
    }
    add(b, metaFile);
    list(b, clear, ",", true);
    return b.toString();
  }

  /** Node lines for an IF (key IE) on cond whose THEN chain assigns each of thens in turn. */
  static String[] rule(String cond, String... thens) {
    String[] n = new String[thens.length + 1];
    n[0] = "IE|-1|-1|2|" + cond;
    for (int i = 1; i <= thens.length; i++)
      n[i] = "T|" + (i < thens.length ? i + 2 : -1) + "|1|-1|" + thens[i - 1];
    return n;
  }

  /** The command block Main, running the commands given one after another. */
  static String main(String... cmds) {
    String[] n = new String[cmds.length];
    for (int i = 0; i < cmds.length; i++)
      n[i] = "C|" + (i + 1 < cmds.length ? i + 2 : -1) + "|-1|-1|" + cmds[i];
    return block("Main", 1, "", "", n);
  }

  static String kb(String[] vars, String... blocks) {
    StringBuilder b = new StringBuilder();
    add(b, "Garvezo Ver. 3.0.0", "(header: not checked behind the licence check)", "T", "", "", "",
        false, "", "", "", "", "", "", false, "", false, "255,255,255", "", "", "OK", "Back",
        "Restart", false, true, vars.length);
    for (String v : vars) b.append(v);
    add(b, blocks.length);
    for (String k : blocks) b.append(k);
    add(b, 0, 0, "Main", 0, 0, "", "");
    return b.toString();
  }

  /** Loads the KB from the folder given and runs its command block Main on this thread. */
  static Runtime start(File dir, String kbText) throws Exception {
    Runtime rt = KBTestSupport.startRuntime(dir);
    KBTestSupport.loadText(rt, kbText);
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
