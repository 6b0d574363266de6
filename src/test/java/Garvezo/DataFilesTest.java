/*
 * Checks data files against a KB written into the test's temporary folder, so a bare file name is
 * found beside the KB. build writes and loads a KB whose Main block holds the given commands, and
 * run also executes Main. The tests cover READ and CLOSE, ~UNDO and ~RESTART lines in read data,
 * WRITE and WRITE_NEW, a collection's ADDFILE and the errors each can report.
 */
package Garvezo;

import static Garvezo.KBTestSupport.write;
import static Garvezo.KBText.assigned;
import static Garvezo.KBText.exec;
import static Garvezo.KBText.items;
import static Garvezo.KBText.kb;
import static Garvezo.KBText.load;
import static Garvezo.KBText.main;
import static Garvezo.KBText.num;
import static Garvezo.KBText.text;
import static Garvezo.KBText.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data files: READ / CLOSE through findDataSource, the read-data format, WRITE, and a collection's ADDFILE. */
public class DataFilesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * LOG is the variable read back with items as a list; S has the prompt "S:", which WRITE prints
   * with its value.
   */
  static final String[] VARS = {var("N", 2), var("S", 2, "cn=1", "prompt=S:"), var("LOG", 3)};

  /** A KB beside the data files whose block Main holds the commands. */
  Runtime build(String... commands) throws Exception {
    return load(tmp.getRoot(), kb(CommandsTest.TRACED, VARS, main(commands)));
  }

  Runtime run(String... commands) throws Exception {
    Runtime rt = build(commands);
    exec(rt, "Main");
    return rt;
  }

  @Test
  public void readBesideTheKBAndByAFileURL() throws Exception {
    // Records are separated by END, and a READ stops at the next END.
    write(tmp.newFile("data.txt"), "[LOG] a\nEND\n[LOG] b\nEND\n");
    File other = new File(tmp.newFolder(), "more.txt");
    write(other, "[N]=5\n[S] hello there\n[LOG.ADD] c\n");
    write(tmp.newFile("d.in"), "[LOG] d\n"); // a name under five characters
    Runtime rt = run("READ data.txt", "READ \"data.txt\"", "CLOSE data.txt", "READ data.txt", "READ " + other.toURI(), "READ d.in");
    // Both [LOG] and [LOG.ADD] lines append to LOG, so the values pile up in reading order.
    assertEquals(Arrays.asList("a", "b", "a", "c", "d"), items(rt, "LOG")); // a second READ goes on after END; CLOSE starts over
    assertEquals(5.0, num(rt, "N"), 0);
    assertEquals("hello there", text(rt, "S"));
  }

  @Test
  public void undoAndRestartEndTheReading() throws Exception {
    write(tmp.newFile("undo.txt"), "[N] 1\n~UNDO\n[N] 2\n");
    // ~UNDO stops reading after N = 1, sets doUndo and ends Main before SET [S].
    Runtime rt = run("READ undo.txt", "SET [S] after");
    assertEquals(1.0, num(rt, "N"), 0);
    assertTrue(rt.doUndo);
    assertFalse(assigned(rt, "S")); // the block stops for the undo

    write(tmp.newFile("restart.txt"), "~RESTART\n[N] 3\n");
    rt = build("SET [N] 1", "READ restart.txt");
    // Set to other values first, so the test sees ~RESTART put UndoAtPt back to 0 and firstScr
    // back to true.
    rt.UndoAtPt = 4;
    rt.firstScr = false;
    exec(rt, "Main");
    // ~RESTART comes first, so [N] 3 is never read.
    assertEquals(1.0, num(rt, "N"), 0);
    assertTrue(rt.doUndo);
    assertEquals(0, rt.UndoAtPt);
    assertTrue(rt.firstScr);
  }

  @Test
  public void writeAppendsAndWriteNewStartsTheFile() throws Exception {
    File out = new File(tmp.getRoot(), "out.txt");
    // WRITE_NEW starts the file and WRITE appends. The quotes around first are not written, [S]
    // writes S's prompt and value, and [[S]] puts S's value into the line.
    run("SET [S] \"from S\"", "WRITE_NEW " + out + ", \"first\"", "WRITE " + out + ", [S]", "WRITE " + out + ", last [[S]]");
    assertEquals("[first, S: from S, last from S]", Files.readAllLines(out.toPath()).toString());
    run("WRITE_NEW " + out + ", again");
    assertEquals("[again]", Files.readAllLines(out.toPath()).toString());
    // [[~DATA]] writes each variable as "[name] value" separated by tabs, and [[~USER_INPUT]]
    // writes the entered values as in the expected line.
    run("SET [N] 5", "SET [S] \"ab\"", "WRITE_NEW " + out + ", data [[~DATA]] user [[~USER_INPUT]]");
    assertEquals("[data [N] 5.0\t[S] ab user N 5.0S: ab]", Files.readAllLines(out.toPath()).toString());
  }

  @Test
  public void addFileTakesTheKeyedSectionAndItsIfLines() throws Exception {
    write(tmp.newFile("sections.txt"), "before\n<!--GARVEZO_KEY=part-->\nin part\n#GARVEZO_IF [N] > 1\nbig\n#GARVEZO_ENDIF\n"
        + "#GARVEZO_IF [N] > 100\nhuge\n#GARVEZO_ENDIF\nvalue [[S]]\n<!--GARVEZO_KEY_END=part-->\nafter\n");
    // Only the lines between part's key markers are taken. The #GARVEZO_IF lines keep "big"
    // because 5 > 1 and drop "huge", [[S]] becomes x, and the markers themselves are not added.
    Runtime rt = build("SET [N] 5", "SET [S] x", "SET [LOG.ADDFILE] sections.txt, part SKIP_BLANK");
    String trace = exec(rt, "Main");
    assertFalse(trace, trace.contains("ERROR"));
    assertEquals(Arrays.asList("in part", "big", "value x"), items(rt, "LOG"));
  }

  @Test
  public void dataFileErrors() throws Exception {
    write(tmp.newFile("bad.txt"), "no brackets here\n[NOPE] 1\n   \n[N] 4\n");
    // Each command fails in its own way, and the run goes on after each error.
    Runtime rt = build("READ missing.txt", "READ bad.txt", "WRITE out.txt", "SET [LOG.ADDFILE] missing.txt");
    String trace = exec(rt, "Main");
    for (String error : new String[] {"ERROR:  Could not open file to READ from: missing.txt", "Syntax error in input data to READ: no brackets here",
        "ERROR: Variable [NOPE] NOT found", "ERROR: Invalid WRITE format", "ERROR: Could not read file missing.txt"})
      assertTrue(error, trace.contains(error));
    // Bad, unknown and blank lines are reported or skipped, and the last line is still read.
    assertEquals(4.0, num(rt, "N"), 0); // the good line after the bad and blank ones
  }
}
