/*
 * Drives the title and results screens in the real window. Each test starts a runtime on a folder
 * and starts a KB on its thread through ScreenKB. It then alternates waiting for a screen with
 * clicking OK or typing, checking labels' text, fonts, colours, layout and buttons along the way.
 * The @After method ends the run and disposes of its window, so every test must assign rt.
 */
package Garvezo;

import static Garvezo.KBText.kb;
import static Garvezo.KBText.main;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** The title screen and the results screens in the real window. */
public class TitleResultsTest {
  /**
   * Each test sets this, and stop and label read it.
   */
  Runtime rt;

  @After
  public void stop() {
    ScreenKB.stop(rt);
  }

  /**
   * Only an exact text match counts; if there is none, the failure lists the screen's text.
   */
  Label label(String text) {
    for (Label l : KBTestSupport.find(rt.pnlAskAll, Label.class))
      if (l.getText().equals(text)) return l;
    throw new AssertionError("no label " + text + " in " + KBTestSupport.screenText(rt.pnlAskAll));
  }

  @Test
  public void titleWithoutTitleCommandsShowsTheKBTitleAndAuthor() throws Exception {
    // With only title= and author= settings and no titles= lines, TITLE shows the KB's title and
    // author, and neither Undo nor Restart.
    rt = KBTestSupport.startRuntime(KBTestSupport.EXAMPLES);
    ScreenKB.start(rt, kb(new String[] {"title=Screen KB", "author=Test author", "showTrace"}, new String[0],
        main("TITLE")));
    ScreenKB.waitForScreen(rt, "Screen KB");
    assertTrue(KBTestSupport.screenText(rt.pnlAskAll).contains("Test author"));
    assertFalse(rt.btnUndo.isShowing() || rt.btnRestart.isShowing());
    ScreenKB.click(rt.btnAskDataIn);
    KBTestSupport.waitForEnd(rt);
  }

  @Test
  public void titleAndResultsScreensShowTheirLinesInTheirFormats() throws Exception {
    File dir = Files.createTempDirectory("results").toFile();
    // notes.txt is shown by the results' FILE part with [[NAME]] replaced. more.txt is a display
    // file whose BUTTONS line removes Back and Restart.
    KBTestSupport.write(new File(dir, "notes.txt"), "Line one\nLine two for [[NAME]]\n");
    KBTestSupport.write(new File(dir, "more.txt"),
        "TEXT \"More for [[NAME]]\" FORMAT: STYLE=Italic\nBUTTONS: NoBack NoRestart\n");
    rt = KBTestSupport.startRuntime(dir);
    // titles= and results= hold display lines separated by "|". FORMAT sets size, style, colours
    // as R,G,B, and position, INDENT shifts a row, and STRING adds a second row with NAME's prompt
    // and value.
    ScreenKB.start(rt, kb(new String[] {"showTrace", "titles=TEXT \"Welcome\" FORMAT: SIZE=18 FCOLOR=0,128,0",
            "results=TEXT \"Summary\" FORMAT: SIZE=20 STYLE=Bold FCOLOR=255,0,0 BCOLOR=200,200,255 POSITION=Center"
                + "|FILE \"notes.txt\"|[NAME] FORMAT: FCOLOR=0,0,255 INDENT=40|STRING"},
        new String[] {var("NAME", 2, "prompt=Your name", "ask=5", "cn=1")},
        main("TITLE", "ASK [NAME]", "RESULTS", "DISPLAY \"more.txt\"")));

    ScreenKB.waitForScreen(rt, "Welcome");
    assertEquals(18, label("Welcome").getFont().getSize());
    assertEquals(new Color(0, 128, 0), label("Welcome").getForeground());
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Your name");
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, java.awt.TextField.class).get(0), "ann");
    ScreenKB.click(rt.btnAskDataIn);

    ScreenKB.waitForScreen(rt, "Summary");
    Label summary = label("Summary");
    // Font equality here covers the Sanserif family, bold style and size 20 together.
    assertEquals(new Font("Sanserif", Font.BOLD, 20), summary.getFont());
    assertEquals(Color.red, summary.getForeground());
    assertEquals(new Color(200, 200, 255), summary.getBackground());
    // POSITION=Center shows up as a centred FlowLayout on the label's parent row.
    assertEquals(FlowLayout.CENTER, ((FlowLayout) summary.getParent().getLayout()).getAlignment());
    label("Line one");
    label("Line two for ann");
    java.util.List<Label> rows = new java.util.ArrayList<Label>();
    for (Label l : KBTestSupport.find(rt.pnlAskAll, Label.class))
      if (l.getText().equals("Your name ann")) rows.add(l);
    assertEquals(2, rows.size()); // [NAME], then STRING's row
    assertEquals(Color.blue, rows.get(0).getForeground());
    assertTrue(rows.get(0).getLocationOnScreen().x >= rows.get(1).getLocationOnScreen().x + 40); // INDENT=40
    // Unlike the title screen and more.txt, the results screen shows Undo.
    assertTrue(rt.btnUndo.isShowing());
    ScreenKB.click(rt.btnAskDataIn);

    ScreenKB.waitForScreen(rt, "More for ann");
    assertEquals(Font.ITALIC, label("More for ann").getFont().getStyle());
    assertFalse(rt.btnUndo.isShowing() || rt.btnRestart.isShowing());
    ScreenKB.click(rt.btnAskDataIn);
    KBTestSupport.waitForEnd(rt);
  }

  @Test
  public void resultsKeepEveryPartAndAMissingDisplayFileShowsAnEmptyScreen() throws Exception {
    File dir = Files.createTempDirectory("results").toFile();
    // notes holds the file's URI, so FILE and INSTEAD: FILE name it by address instead of by a
    // name in the folder.
    String notes = KBTestSupport.write(new File(dir, "notes.txt"), "From the file\n").toURI().toString();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "PIC"));
    KBTestSupport.write(new File(dir, "last"), "TEXT \"Last\"\nIMAGE \"PIC\" FORMAT: NoBack\n");
    // 90 W characters make one word wider than a row; label(word) later expects that word on its
    // own label, apart from " end".
    String word = new String(new char[90]).replace('\0', 'W'); // wider than the row
    rt = KBTestSupport.startRuntime(dir);
    // The results hold six parts; the checks expect the file's text twice and two JPGimage
    // components, one from the image address and one from PIC.
    ScreenKB.start(rt, kb(new String[] {"results=TEXT \"" + word + " end\"|[NAME] PROP: VALUE|FILE \"" + notes
            + "\"|[NAME] INSTEAD: FILE=\"" + notes + "\"|IMAGE \"" + new File(dir, "PIC").toURI() + "\"|VARIABLE INSTEAD: PIC FORMAT: USEJPG"},
        new String[] {var("NAME", 2, "prompt=Your name", "ask=5", "cn=1"), var("PIC", 2)},
        main("ASK [NAME]", "SET [PIC] 1", "RESULTS", "DISPLAY \"nosuch.txt\"", "DISPLAY \"last\"")));
    ScreenKB.waitForScreen(rt, "Your name");
    ScreenKB.type(KBTestSupport.find(rt.pnlAskAll, java.awt.TextField.class).get(0), "ann");
    ScreenKB.click(rt.btnAskDataIn);

    ScreenKB.waitForScreen(rt, "end");
    label(word);
    label("ann"); // [NAME] PROP: VALUE
    String text = KBTestSupport.screenText(rt.pnlAskAll);
    assertEquals(text, 2, text.split("From the file", -1).length - 1); // a file named by its address
    assertEquals(2, KBTestSupport.find(rt.pnlAskAll, JPGimage.class).size()); // by address, and PIC's own
    ScreenKB.click(rt.btnAskDataIn);

    // nosuch.txt does not exist, yet DISPLAY still shows a screen. The wait looks for the OK
    // button showing, none of the results text left, and the KB thread sleeping.
    KBTestSupport.waitFor("the empty screen of the missing file", new KBTestSupport.Cond() {
      public boolean ok() {
        return rt.btnAskDataIn.isShowing() && !KBTestSupport.screenText(rt.pnlAskAll).contains("end")
            && rt.runningKBThread.getState() == Thread.State.TIMED_WAITING;
      }
    });
    ScreenKB.click(rt.btnAskDataIn);
    ScreenKB.waitForScreen(rt, "Last");
    assertFalse(rt.btnUndo.isShowing()); // FORMAT: NoBack
    // NoBack on the IMAGE line hides only Undo, so Restart still shows.
    assertTrue(rt.btnRestart.isShowing());
    ScreenKB.click(rt.btnAskDataIn);
    KBTestSupport.waitForEnd(rt);
  }
}
