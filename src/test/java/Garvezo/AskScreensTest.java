/*
 * Answers ask screens through the real window, typing, clicking and pressing keys with ScreenKB.
 * Each test starts a runtime on a folder and starts a KB text built with KBText. It waits for the
 * question's prompt, works the controls found in pnlAskAll and presses OK (btnAskDataIn). It then
 * reads the assigned values back with ScreenKB.value. The runtime is kept in a field so @After can
 * stop the run even when an assertion fails.
 */
package Garvezo;

import static Garvezo.KBText.kb;
import static Garvezo.KBText.main;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Ask screens in the real window, answered with the mouse and keyboard. */
public class AskScreensTest {
  /**
   * Set by each test, and stopped in stop() after every test.
   */
  Runtime rt;

  @After
  public void stop() {
    if (rt != null) ScreenKB.stop(rt);
  }

  static <T extends java.awt.Component> T control(Runtime rt, Class<T> type, int i) {
    // The index counts only controls of the given type, in the order find returns them from the
    // ask panel; the tests rely on that being screen order.
    return KBTestSupport.find(rt.pnlAskAll, type).get(i);
  }

  @Test
  public void oneScreenAsksWithEveryKindOfControlAndOKAssignsTheAnswers() throws Exception {
    // Two solid images, HUE_Red.jpg and HUE_Blue.jpg, are written to the folder the runtime starts
    // on, so HUE's jpg flag finds a picture for each value.
    File dir = Files.createTempDirectory("ask").toFile();
    for (String hue : new String[] {"Red", "Blue"}) {
      BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      g.setColor(hue.equals("Red") ? Color.red : Color.blue);
      g.fillRect(0, 0, 40, 20);
      ImageIO.write(img, "jpg", new File(dir, "HUE_" + hue + ".jpg"));
    }
    rt = KBTestSupport.startRuntime(dir);
    // NAME's "also" puts the other six questions on NAME's screen, while GO is asked on its own
    // screen afterwards.
    ScreenKB.start(rt, kb(new String[] {"showTrace"}, new String[] {
        var("NAME", 2, "prompt=Your name", "ask=5", "cn=1", "also=AGE,WHEN,FRUIT,SIZE,PET,HUE"),
        var("AGE", 2, "prompt=Your age", "ask=5"), var("WHEN", 2, "prompt=When", "ask=5", "cn=2"),
        var("FRUIT", 0, "prompt=Fruit", "ask=2", "any", "values=Apple,Pear,Plum"),
        var("SIZE", 0, "prompt=Size", "ask=3", "values=Small,Large"),
        var("PET", 0, "prompt=Pet", "ask=4", "values=Cat,Dog"),
        var("HUE", 0, "prompt=Hue", "ask=1", "jpg", "values=Red,Blue"),
        var("GO", 0, "prompt=Go on?", "ask=6", "values=Yes,No")}, main("ASK [NAME]", "ASK [GO]")));

    ScreenKB.waitForScreen(rt, "Your name");
    assertEquals(3, KBTestSupport.find(rt.pnlAskAll, TextField.class).size());
    // FRUIT's three boxes plus one radio button beside each of HUE's two pictures.
    assertEquals(5, KBTestSupport.find(rt.pnlAskAll, Checkbox.class).size());
    assertEquals(2, KBTestSupport.find(rt.pnlAskAll, JPGimage.class).size()); // images stand for HUE's values
    // The epoch date in the local short format is typed here and parsed for the check, so the test
    // holds in any locale.
    String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(0L));
    ScreenKB.type(control(rt, TextField.class, 0), "ann");
    ScreenKB.type(control(rt, TextField.class, 1), "42");
    ScreenKB.type(control(rt, TextField.class, 2), date);
    ScreenKB.click(control(rt, Checkbox.class, 0)); // Apple
    ScreenKB.click(control(rt, Checkbox.class, 2)); // Plum
    List size = control(rt, List.class, 0);
    // Three quarters of the way down a two-row list lands on its second row.
    ScreenKB.clickAt(size, 20, size.getHeight() * 3 / 4); // Large, the second row
    // Index 4 comes after FRUIT's three boxes (0 to 2) and Red's radio button (3).
    ScreenKB.click(control(rt, Checkbox.class, 4)); // the Blue image's radio button
    // Down arrow moves the drop-down from Cat to Dog.
    ScreenKB.keys(control(rt, Choice.class, 0), KeyEvent.VK_DOWN);
    ScreenKB.click(rt.btnAskDataIn);

    ScreenKB.waitForText(rt, "Go on?");
    assertEquals("ann", ScreenKB.value(rt, "NAME"));
    assertEquals("42.0", ScreenKB.value(rt, "AGE"));
    // WHEN holds a Date, compared through its string form.
    assertEquals("" + DateFormat.getDateInstance(DateFormat.SHORT).parse(date), ScreenKB.value(rt, "WHEN"));
    // Several ticked values come back joined by commas in value order.
    assertEquals("Apple,Plum", ScreenKB.value(rt, "FRUIT"));
    assertEquals("Large", ScreenKB.value(rt, "SIZE"));
    assertEquals("Dog", ScreenKB.value(rt, "PET"));
    assertEquals("Blue", ScreenKB.value(rt, "HUE"));

    // Value buttons answer by themselves: no OK button.
    assertFalse(rt.btnAskDataIn.isShowing());
    // The second value button is No, which answers GO on its own.
    ScreenKB.click(control(rt, Button.class, 1));
    KBTestSupport.waitForEnd(rt);
    assertEquals("No", ScreenKB.value(rt, "GO"));
  }

  @Test
  public void theLastValueClearsTheOthersAndAnotherValueClearsIt() throws Exception {
    rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    ScreenKB.start(rt, kb(new String[] {"showTrace"}, new String[] {
        var("ILL", 0, "prompt=Illness", "ask=2", "any", "clears", "values=Cold,Flu,None")}, main("ASK [ILL]")));
    ScreenKB.waitForScreen(rt, "Illness");
    final Checkbox cold = control(rt, Checkbox.class, 0), flu = control(rt, Checkbox.class, 1),
        none = control(rt, Checkbox.class, 2);
    ScreenKB.click(cold);
    ScreenKB.click(flu);
    ScreenKB.click(none);
    // Polled because the boxes change only after the click has been handled on the event thread.
    KBTestSupport.waitFor("None to clear Cold and Flu", new KBTestSupport.Cond() {
      public boolean ok() { return !cold.getState() && !flu.getState() && none.getState(); }
    });
    ScreenKB.click(flu);
    KBTestSupport.waitFor("Flu to clear None", new KBTestSupport.Cond() {
      public boolean ok() { return !none.getState() && flu.getState(); }
    });
    ScreenKB.click(rt.btnAskDataIn);
    KBTestSupport.waitForEnd(rt);
    assertEquals("Flu", ScreenKB.value(rt, "ILL"));
  }

  @Test
  public void okRefusesANonNumberAndTooManyValuesAndAsksAgain() throws Exception {
    rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    // FRUIT has no "any" flag, so it takes at most one value.
    ScreenKB.start(rt, kb(new String[] {"showTrace"}, new String[] {var("AGE", 2, "prompt=Your age", "ask=5"),
        var("FRUIT", 0, "prompt=One fruit", "ask=2", "values=Apple,Pear")}, main("ASK [AGE]", "ASK [FRUIT]")));
    ScreenKB.waitForScreen(rt, "Your age");
    final TextField first = control(rt, TextField.class, 0);
    ScreenKB.type(first, "abc");
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Your age");
    // A different text field shows that the screen was built again rather than left as it was.
    assertNotSame(first, control(rt, TextField.class, 0)); // the question is shown again
    // The refused answer leaves AGE unassigned.
    assertNull(ScreenKB.value(rt, "AGE"));
    ScreenKB.type(control(rt, TextField.class, 0), "7");
    ScreenKB.click(rt.btnAskDataIn);

    ScreenKB.waitForScreen(rt, "One fruit");
    assertEquals("7.0", ScreenKB.value(rt, "AGE"));
    final Checkbox apple = control(rt, Checkbox.class, 0);
    ScreenKB.click(apple);
    ScreenKB.click(control(rt, Checkbox.class, 1));
    ScreenKB.click(rt.btnAskDataIn); // two values where only one is allowed
    ScreenKB.waitForScreen(rt, "One fruit");
    assertNotSame(apple, control(rt, Checkbox.class, 0));
    assertNull(ScreenKB.value(rt, "FRUIT"));
    // For this single click to give Pear, the rebuilt screen must have only Pear ticked.
    ScreenKB.click(control(rt, Checkbox.class, 1));
    ScreenKB.click(rt.btnAskDataIn);
    KBTestSupport.waitForEnd(rt);
    assertEquals("Pear", ScreenKB.value(rt, "FRUIT"));
  }

  @Test
  public void aDropDownShownAgainShowsItsAnswerNotItsDefault() throws Exception {
    rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    ScreenKB.start(rt, kb(new String[0], new String[] {var("PET", 0, "prompt=Pet", "ask=4", "default=Cat",
        "values=Cat,Dog"), var("AGE", 2, "prompt=Your age", "ask=5")}, main("ASK [PET]", "ASK [AGE]")));
    ScreenKB.waitForScreen(rt, "Pet");
    // Set after the first showing, so it affects only the screen shown again by Undo.
    rt.DispCurrentValue = true; // the header's setting to show the current values
    assertEquals("Cat", control(rt, Choice.class, 0).getSelectedItem());
    ScreenKB.keys(control(rt, Choice.class, 0), KeyEvent.VK_DOWN);
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Your age");
    // Undo goes back to the PET question, where the drop-down shows the earlier answer, Dog.
    ScreenKB.click(rt.btnUndo);
    ScreenKB.waitForScreen(rt, "Pet");
    assertEquals("Dog", control(rt, Choice.class, 0).getSelectedItem());
  }
}
