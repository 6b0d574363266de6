/*
 * Drives a three-question knowledge base through its screens with clicks and typed keys, then
 * reads back the answers the runtime holds. Each test gets a fresh runtime from start and ends it
 * in stop, and answerUpToThird brings it to the third question with A answered 1 and B answered 2.
 * The tests check that Back steps back one screen and clears only that answer, that Restart
 * returns to the title with no answers, and that Enter on a focused control acts like a click.
 */
package Garvezo;

import static Garvezo.KBText.kb;
import static Garvezo.KBText.main;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.TextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Back, Restart and the Enter key, on the real ExecKBThread and its undo loop. */
public class UndoRestartTest {
  Runtime rt;

  @Before
  public void start() throws Exception {
    rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    // The results screen lists A, B and C, so a re-entered answer shows there; C offers x and y,
    // so its checkbox at index 1 is y.
    ScreenKB.start(rt, kb(new String[] {"showTrace", "titles=TEXT \"Welcome\"",
            "results=TEXT \"Results\"|[A]|[B]|[C]"},
        new String[] {var("A", 2, "prompt=First", "ask=5"), var("B", 2, "prompt=Second", "ask=5"),
            var("C", 0, "prompt=Third", "ask=1", "values=x,y")},
        main("TITLE", "ASK [A]", "ASK [B]", "ASK [C]", "RESULTS")));
    // Tests begin only once the title screen is up, so their first click lands on it.
    ScreenKB.waitForScreen(rt, "Welcome");
  }

  @After
  public void stop() {
    ScreenKB.stop(rt);
  }

  /** Answers the title, First and Second with OK, up to the third question. */
  void answerUpToThird() throws Exception {
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "First");
    assertFalse(rt.btnUndo.isShowing()); // nothing to go back to yet
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "1");
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Second");
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "2");
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Third");
  }

  @Test
  public void backGoesBackExactlyOneQuestionWithTheStateBeforeIt() throws Exception {
    answerUpToThird();
    // setupButtonPanel runs on every screen: one press must reach its handler once.
    assertEquals(1, rt.btnUndo.getActionListeners().length);
    assertEquals(1, rt.btnRestart.getActionListeners().length);
    // A button may have no key listener, but two would make one Enter act twice.
    assertTrue(rt.btnUndo.getKeyListeners().length <= 1 && rt.btnRestart.getKeyListeners().length <= 1);
    ScreenKB.click(rt.btnUndo);
    ScreenKB.waitForScreen(rt, "Second");
    // Going back from Third clears B and keeps A; the typed "1" reads back as "1.0".
    assertNull(ScreenKB.value(rt, "B"));
    assertEquals("1.0", ScreenKB.value(rt, "A"));
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "3");
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Third");
    ScreenKB.click(KBTestSupport.find(rt.pnlAskAll, Checkbox.class).get(1));
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Results");
    // The results show the re-entered 3, not the first answer 2.
    assertTrue(KBTestSupport.screenText(rt.pnlAskAll).contains("Second 3.0"));
    ScreenKB.click(rt.btnUndo); // from the results, back to the last question
    ScreenKB.waitForScreen(rt, "Third");
    // Back from the results clears C, the last answer, while B keeps 3.
    assertNull(ScreenKB.value(rt, "C"));
    assertEquals("3.0", ScreenKB.value(rt, "B"));
  }

  @Test
  public void restartStartsOverWithNoAnswers() throws Exception {
    answerUpToThird();
    ScreenKB.click(rt.btnRestart);
    ScreenKB.waitForScreen(rt, "Welcome");
    assertNull(ScreenKB.value(rt, "A"));
    assertNull(ScreenKB.value(rt, "B"));
    // The undo position drops to 0, so the first question again has no Back button.
    assertEquals(0, rt.UndoAtPt);
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "First");
    assertFalse(rt.btnUndo.isShowing());
  }

  @Test
  public void enterActsAsTheFocusedButton() throws Exception {
    ScreenKB.type(rt.btnAskDataIn, "\n");
    ScreenKB.waitForScreen(rt, "First");
    // A line break typed into the field submits the answer just as the OK button would.
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "1\n");
    ScreenKB.waitForScreen(rt, "Second");
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "2\n");
    ScreenKB.waitForScreen(rt, "Third");
    ScreenKB.type(rt.btnUndo, "\n");
    ScreenKB.waitForScreen(rt, "Second");
    assertNull(ScreenKB.value(rt, "B"));
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, TextField.class).get(0), "2\n");
    ScreenKB.waitForScreen(rt, "Third");
    // Enter on a checkbox both picks it and submits the question.
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, Checkbox.class).get(1), "\n"); // answers y
    ScreenKB.waitForScreen(rt, "Results");
    assertEquals("y", ScreenKB.value(rt, "C"));
    ScreenKB.type(rt.btnRestart, "\n");
    ScreenKB.waitForScreen(rt, "Welcome");
    assertNull(ScreenKB.value(rt, "A"));
  }
}
