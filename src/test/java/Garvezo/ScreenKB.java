package Garvezo;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Test helper for the screen tests: the text of a small KB in the format readKB reads after the
 * header (loaded with KBTestSupport.loadText), and real mouse clicks and keys on the Xvfb display.
 */
class ScreenKB {
  /** One variable, written line by line in Variable.ReadVar's order; unset slots stay empty. */
  static class Var {
    String name, prompt;
    int type, askWith, cnType, numberOfValues, clearsOthers, useJPG;
    String[] values, alsoAsk = {};

    Var(String name, int type, String prompt, int askWith, String... values) {
      this.name = name;
      this.type = type;
      this.prompt = prompt;
      this.askWith = askWith;
      this.values = values;
    }

    public String toString() {
      StringBuilder b = new StringBuilder(name + "\n" + type + "\n" + prompt + "\n");
      lines(b, "", 6); // prompts 2-5, alternate prompt key, prompt SQL
      b.append("0\n");
      lines(b, "false", 7);
      b.append("\nfalse\n\nfalse\n0\n");
      lines(b, "", 53); // outside source, after-ask call, template, 50 replacements
      b.append(numberOfValues + "\n0\n0\n" + values.length + "\n");
      for (String v : values) b.append(v + "\n" + v + "\n\n\n\n\n\n\nfalse\n");
      lines(b, "false", 4);
      lines(b, "", 5);
      b.append(cnType + "\nfalse\n0\nfalse\n0\nfalse\n\nfalse\n0\nfalse\n0\n");
      b.append("false\n\nfalse\n0\n0\nfalse\n0\n");
      b.append("false\n0\nfalse\n0\nfalse\nfalse\n0\nfalse\n0\nfalse\n0\n0\n");
      b.append("false\n0\n\n1\n" + askWith + "\n" + clearsOthers + "\n1\n1\n");
      b.append("\n\n0\n0\n" + useJPG + "\n" + alsoAsk.length + "\n");
      for (String a : alsoAsk) b.append(a + "\n");
      return b.append("0\n").toString();
    }
  }

  private static void lines(StringBuilder b, String line, int n) {
    for (int i = 0; i < n; i++) b.append(line).append('\n');
  }

  /** A KB whose only block, Main, runs the commands one after another. */
  static String kb(String[] title, String[] results, Var[] vars, String... commands) {
    StringBuilder b = new StringBuilder("Garvezo Ver. 3.0.0\n(no header)\nScreen KB\nTest author\n\n\ntrue\n");
    b.append("\n\n\n\n\n\nfalse\n\nfalse\n255,255,255\n\n\nOK\nBack\nRestart\nfalse\ntrue\n");
    b.append(vars.length + "\n");
    for (Var v : vars) b.append(v);
    b.append("1\nMain\n1\n" + commands.length + "\n");
    for (int i = 0; i < commands.length; i++)
      b.append("C\n0\n" + (i + 2 <= commands.length ? i + 2 : -1) + "\n-1\n-1\n\n" + commands[i] + "\n");
    b.append("\n0\n" + title.length + "\n");
    for (String t : title) b.append(t + "\n");
    b.append(results.length + "\n");
    for (String r : results) b.append(r + "\n");
    return b.append("Main\n0\n0\n\n\n").toString();
  }

  /**
   * The KB as ExecKBThread reads and runs it, begun behind the licence check the way the tests
   * must: readKB takes the variables and blocks that KBTestSupport read past the header, and
   * RunCmdBlock runs the starting block with Block.ExecBlock.
   */
  static class BehindHeader extends KBFile {
    final Runtime rt;
    final String text;

    BehindHeader(Runtime rt, String text) {
      super(rt);
      this.rt = rt;
      this.text = text;
    }

    public void readKB(String name) {
      try {
        KBFile read = KBTestSupport.loadText(rt, text);
        for (java.lang.reflect.Field f : KBFile.class.getDeclaredFields())
          if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
            f.setAccessible(true);
            f.set(this, f.get(read));
          }
        rt.KB = this;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void RunCmdBlock(String name) {
      FindBlock(name).ExecBlock(false);
    }
  }

  /** Starts the KB on an ExecKBThread, as myStart does, once init's own KB thread has ended. */
  static void start(final Runtime rt, String text) throws Exception {
    KBTestSupport.waitFor("init's KB thread to end", new KBTestSupport.Cond() {
      public boolean ok() { return rt.runningKBThread == null; }
    });
    rt.KB = new BehindHeader(rt, text);
    rt.runningKBThread = new ExecKBThread("test KB", rt.KB, rt);
    rt.runningKBThread.setDaemon(true);
    rt.runningKBThread.start();
  }

  static Robot robot;

  /** Clicks the middle of a component with the mouse, as a user does. */
  static void click(Component c) throws Exception {
    clickAt(c, c.getWidth() / 2, c.getHeight() / 2);
  }

  /** Clicks a component at a point inside it. */
  static void clickAt(Component c, int x, int y) throws Exception {
    if (robot == null) robot = new Robot();
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + x, p.y + y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
  }

  /** Gives a component the focus and types on the keyboard into it ('\n' is the Enter key). */
  static void type(Component c, String text) throws Exception {
    int[] codes = new int[text.length()];
    for (int i = 0; i < codes.length; i++)
      codes[i] = text.charAt(i) == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(text.charAt(i));
    keys(c, codes);
  }

  /** Gives a component the focus and presses and releases the keys on it. */
  static void keys(final Component c, int... codes) throws Exception {
    if (robot == null) robot = new Robot();
    c.requestFocus();
    KBTestSupport.waitFor("the focus on " + c, new KBTestSupport.Cond() {
      public boolean ok() { return c.isFocusOwner(); }
    });
    for (int code : codes) {
      robot.keyPress(code);
      robot.keyRelease(code);
    }
    robot.waitForIdle();
  }

  /** Waits until the KB thread has built the screen with the OK button and waits on it. */
  static void waitForScreen(Runtime rt, String text) throws Exception {
    KBTestSupport.waitForScreen(rt, text);
    waitForText(rt, text);
  }

  /** Waits until the KB thread has built a screen that shows the text and sleeps in its wait loop. */
  static void waitForText(final Runtime rt, final String text) throws Exception {
    KBTestSupport.waitFor("a screen showing " + text, new KBTestSupport.Cond() {
      public boolean ok() {
        return KBTestSupport.screenText(rt.pnlAskAll).contains(text)
            && rt.runningKBThread.getState() == Thread.State.TIMED_WAITING;
      }
    });
  }

  /** Waits until the KB thread has run the KB to its end. */
  static void waitForEnd(final Runtime rt) throws Exception {
    KBTestSupport.waitFor("the end of the run", new KBTestSupport.Cond() {
      public boolean ok() { return rt.runningKBThread == null; }
    });
  }

  /** The short texts of a list variable's chosen values, or its text value. */
  static String value(Runtime rt, String name) {
    Variable v = rt.KB.FindVar(name, false, false);
    if (!v.HasAValue(false)) return null;
    if (v.getVType() == Variable.CONTINUOUS)
      return v.getCNType() == Variable.STRINGVAL ? v.getRunCONTStringValue()
          : v.getCNType() == Variable.DATEVAL ? "" + v.getRunCONTDateValue() : "" + v.getRunCONTNumValue();
    String out = "";
    for (int i = 1; i <= v.getSLDLNumValues(); i++)
      if (v.getSLValues()[i].isSelected()) out += (out.length() > 0 ? "," : "") + v.getSLValues()[i].getShortText();
    return out;
  }

  /** Ends the run and closes its window, so the next test's window is alone on the display. */
  static void stop(Runtime rt) {
    rt.StopExec = true;
    ((java.awt.Window) rt.getParent()).dispose();
  }
}
