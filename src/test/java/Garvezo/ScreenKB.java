package Garvezo;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Test helper for the screen tests: runs a KB written with KBText on the real ExecKBThread, and
 * makes real mouse clicks and keys on the Xvfb display.
 */
class ScreenKB {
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

  /** Starts the KB on an ExecKBThread, as myStart does. */
  static void start(Runtime rt, String text) throws Exception {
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
