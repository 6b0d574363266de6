package Garvezo;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper. Starts a Runtime as main does, and loads a KB behind the licence header: the
 * header line is skipped, never checked or made, and everything after it is read the way
 * KBFile.readKB reads it (Variable.ReadVar, Block.ReadBlock), then set on the KBFile's private
 * fields. Blocks are then run with Block.ExecBlock, never through RunCmdBlock's expiry check.
 */
class KBTestSupport {
  static final File EXAMPLES = new File("examples").getAbsoluteFile();

  /** A standalone Runtime in a visible Frame, as Runtime.main sets it up. */
  static Runtime startRuntime(File kbDir) throws Exception {
    Runtime rt = new Runtime();
    rt.SATempDir = System.getProperty("java.io.tmpdir");
    rt.isStandalone = true;
    rt.DoTrace = true;
    Frame frame = new Frame("test");
    frame.add(rt, BorderLayout.CENTER);
    rt.init();
    rt.KBBase = kbDir.toURI().toString();
    rt.baseURL = new URL(rt.KBBase);
    frame.setSize(700, 520);
    frame.setVisible(true);
    rt.MouseEars = rt;
    rt.cus = new Custom(rt);
    return rt;
  }

  static KBFile load(Runtime rt, String kbName) throws Exception {
    return load(rt, new BufferedReader(new FileReader(new File(EXAMPLES, kbName))));
  }

  static KBFile loadText(Runtime rt, String text) throws Exception {
    return load(rt, new BufferedReader(new StringReader(text)));
  }

  /** Reads a whole KB after its version and header lines, as readKB does. */
  static KBFile load(Runtime rt, BufferedReader in) throws Exception {
    KBFile kb = new KBFile(rt);
    rt.KB = kb;
    in.readLine(); // version
    in.readLine(); // header: skipped, not checked (the licence check stays in readKB)
    set(kb, "kbTitle", in.readLine().trim());
    set(kb, "kbAuthor", in.readLine().trim());
    set(kb, "kbOther", in.readLine().trim());
    set(kb, "browserToUse", in.readLine().trim());
    set(kb, "showTrace", Boolean.valueOf(in.readLine().trim()));
    rt.DefaultServletTemplate = in.readLine();
    rt.SrvDefEndScreen = in.readLine();
    rt.garvezo_server_value = in.readLine();
    rt.garvezo_link_base_value = in.readLine();
    rt.appletDBcall = in.readLine().trim();
    if (!rt.appletDBcall.endsWith("?")) rt.appletDBcall += "?";
    rt.servletDBcall = in.readLine().trim();
    rt.useCookies = Boolean.valueOf(in.readLine().trim());
    set(kb, "kbTitleJPG", in.readLine().trim());
    set(kb, "displayTitle", Boolean.valueOf(in.readLine().trim()));
    kb.setSysDefaultBackground(rt.MakeJavaColor(in.readLine().trim()));
    kb.setOrigSysDefBackground(kb.getSysDefaultBackground());
    kb.setSysDefaultFormat(in.readLine().trim());
    kb.setKBDefaultFormat(in.readLine().trim());
    rt.OKbtnLabel = in.readLine();
    rt.BACKbtnLabel = in.readLine();
    rt.RESTARTbtnLabel = in.readLine();
    rt.DispCurrentValue = Boolean.valueOf(in.readLine().trim());
    rt.traceToJavaConsole = Boolean.valueOf(in.readLine().trim());

    int n = Integer.parseInt(in.readLine().trim());
    Variable[] vars = new Variable[n + 1];
    for (int i = 1; i <= n; i++) {
      vars[i] = new Variable(rt);
      vars[i].ReadVar(in);
      vars[i].setIndex(i);
    }
    set(kb, "vars", vars);
    n = Integer.parseInt(in.readLine().trim());
    Block[] blocks = new Block[n + 1];
    for (int i = 1; i <= n; i++) {
      blocks[i] = new Block(rt);
      blocks[i].ReadBlock(in, i);
      blocks[i].setAllowed(true);
    }
    set(kb, "blocks", blocks);
    String[] title = lines(in);
    set(kb, "titleCmds", title);
    set(kb, "numTitleCmds", title.length);
    String[] results = lines(in);
    set(kb, "resultCmds", results);
    set(kb, "numResultCmds", results.length);
    set(kb, "startingCmdBlock", in.readLine().trim());
    set(kb, "varHeaderCmds", lines(in));
    set(kb, "varFooterCmds", lines(in));
    set(kb, "varDefaultPromptFormat", in.readLine().trim());
    set(kb, "varDefaultValueFormat", in.readLine().trim());
    in.close();

    // What readKB does once the KB is in: the undo states and the asked-data slots.
    rt.UndoMaxAlloc = Math.max(1, Math.min(2000 / vars.length, vars.length + 10));
    rt.UndoSet = new KBFile[rt.UndoMaxAlloc + 2];
    for (int i = 0; i < rt.UndoMaxAlloc + 2; i++) {
      rt.UndoSet[i] = new KBFile(rt);
      kb.copyState(rt.UndoSet[i], true, false);
    }
    rt.UndoAtPt = 0;
    kb.initAskedData();
    kb.InitKb();
    rt.firstScr = true;
    return kb;
  }

  private static String[] lines(BufferedReader in) throws Exception {
    String[] out = new String[Integer.parseInt(in.readLine().trim())];
    for (int i = 0; i < out.length; i++) out[i] = in.readLine().trim();
    return out;
  }

  static void set(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  static Object get(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The thread of the last runStart, and its Runtime: screens are answered once it waits in its polling loop. */
  static volatile Thread kbThread;
  static volatile Runtime kbRuntime;

  /** Runs the KB's starting command block on its own thread, as ExecKBThread does past RunCmdBlock's checks. */
  static Thread runStart(final Runtime rt) {
    rt.doUndo = false;
    kbRuntime = rt;
    return kbThread = inThread(new Runnable() {
      public void run() { rt.KB.FindBlock(rt.KB.getStartingCmdBlock()).ExecBlock(false); }
    });
  }

  /** Runs r on a daemon thread of its own. */
  static Thread inThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  interface Cond { boolean ok() throws Exception; }

  static void waitFor(String what, Cond c) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
    EventQueue.invokeAndWait(new Runnable() { public void run() {} });
  }

  /** Waits until the KB thread shows a screen with the OK button up and sleeps in its polling loop on it. */
  static void waitForScreen(final Runtime rt, final String text) throws Exception {
    waitFor("a screen showing " + text, new Cond() {
      public boolean ok() {
        Thread t = kbRuntime == rt ? kbThread : null; // not the thread of an earlier test's Runtime
        return rt.btnAskDataIn.isShowing() && screenText(rt.pnlAskAll).contains(text)
            && (t == null || t.getState() == Thread.State.TIMED_WAITING);
      }
    });
  }

  /** Presses a button as AWT does: an ActionEvent on the event queue. */
  static void press(final Button b) throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
      }
    });
  }

  static String screenText(Container c) {
    StringBuilder sb = new StringBuilder();
    for (Component k : all(c)) {
      if (k instanceof java.awt.Label) sb.append(((java.awt.Label) k).getText()).append('\n');
      if (k instanceof java.awt.Checkbox) sb.append(((java.awt.Checkbox) k).getLabel()).append('\n');
      if (k instanceof java.awt.TextArea) sb.append(((java.awt.TextArea) k).getText()).append('\n');
    }
    return sb.toString();
  }

  static List<Component> all(Container c) {
    List<Component> out = new ArrayList<Component>();
    for (Component k : c.getComponents()) {
      out.add(k);
      if (k instanceof Container) out.addAll(all((Container) k));
    }
    return out;
  }

  static <T extends Component> List<T> find(Container c, Class<T> type) {
    List<T> out = new ArrayList<T>();
    for (Component k : all(c)) if (type.isInstance(k)) out.add(type.cast(k));
    return out;
  }

  /** Waits until the Runtime's own KB thread (init's, or the ExecKBThread of a run) has ended. */
  static void waitForEnd(final Runtime rt) throws Exception {
    waitFor("the KB thread to end", new Cond() {
      public boolean ok() { return rt.runningKBThread == null; }
    });
  }

  /** Writes a file for a test to read; it is deleted when the tests end. */
  static File write(File f, String text) throws Exception {
    f.deleteOnExit();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }
}
