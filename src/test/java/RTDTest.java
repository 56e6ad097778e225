/*
 * End-to-end tests that start RTD's window once for the class, find it among the open frames by
 * its title, and work it only through its Swing components on the event thread. Each test writes a
 * roster file and, where needed, a workbook of stat sheets into a temporary folder. It selects
 * that folder through the real file chooser, fills the two round fields and presses buttons. After
 * every press it blocks on RTD's static worker field, so assertions read labels and panes only
 * after the run or reset has finished. Reset runs before each test to clear the state left in the
 * one shared window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that RTD.main opens (it needs a display, such as Xvfb) as a user would: Select,
 * the two round fields, Create and Reset, then reads the labels and panes that RTD fills.
 */
public class RTDTest
{
    /**
     * Set once in open and shared by every test, so each test works on the same window, which
     * reset clears first.
     */
    private static JFrame frame;

    /**
     * JUnit gives each test a new empty folder, so rosters and workbooks from one test never reach
     * another test's folder selection.
     */
    @TempDir
    File tmp;

    @BeforeAll
    static void open() throws Exception
    {
        // The loop keeps the last JFrame titled RTD; if none is open, frame stays null and every
        // helper fails with a NullPointerException.
        RTD.main(new String[0]);
        for(Frame f : Frame.getFrames()) if(f instanceof JFrame && f.getTitle().equals("RTD")) frame = (JFrame)f;
    }

    @BeforeEach
    void reset() throws Exception
    {
        // Going through click means this also waits for the worker that Reset starts before the
        // test body runs.
        click("Reset");
    }

    @Test
    void inputChecksShowTheirMessages() throws Exception
    {
        // Each step fixes only the input that the previous message named, so the checks are hit in
        // order: folder, start round, end round, round order, then the folder's blank file.
        click("Create SBQS File");
        assertTrue(leftText().contains("Please select a tournament folder."));
        select(tmp);
        rounds("", "");
        click("Create SBQS File");
        assertTrue(leftText().contains("Please enter a positive starting round."));
        rounds("0", "");
        // Enter in the starting field must report the same message as the button, so both paths
        // are expected to run the same checks.
        enter(0);
        assertTrue(leftText().contains("Please enter a positive starting round."));
        rounds("1", "x");
        enter(1);
        assertTrue(leftText().contains("Please enter a positive ending round number."));
        rounds("1", "0");
        click("Create SBQS File");
        assertTrue(leftText().contains("Please enter a positive ending round number."));
        rounds("3", "2");
        click("Create SBQS File");
        assertTrue(leftText().contains("Ending round must be after starting round."));
        rounds("1", "2");
        click("Create SBQS File");
        assertTrue(leftText().contains("Blank SQBS file could not be detected in tournament folder."));
        // A .qzx file with a single non-numeric line passes the detection check but is expected to
        // fail the format check.
        Files.writeString(new File(tmp, "Broken.qzx").toPath(), "three\n");
        click("Create SBQS File");
        assertTrue(leftText().contains("Blank SQBS file has incompatible formatting"));
    }

    @Test
    void sheetMistakesAreReportedAndNothingIsWritten() throws Exception
    {
        // Cat is listed with a suffix in the roster but named plain Cat on the sheets, and no
        // unknown-player error is expected for Cat.
        roster("Open.qzx", "Alpha,Ann,Bob,Cat (C),Dee,Eli", "Beta,Eve,Fay,Gus");
        // Template comes first and is not counted as a round, so the first sheet after it is
        // reported as round 1.
        Workbook wb = new XSSFWorkbook();
        wb.createSheet("Template");
        // Each sheet below carries one mistake, so its position gives the round in the expected
        // header. The lowercase alpha sheet is expected to report a repeat of Alpha.
        sheet(wb, "Omega", "Beta", "Ann", "Eve");
        sheet(wb, "Alpha", "alpha", "Ann", "Eve");
        sheet(wb, "Alpha", "", "Ann", "Eve");
        sheet(wb, "Alpha", "Beta", "Ann,Zed", "Eve");
        sheet(wb, "Alpha", "Beta", "Ann,Ann", "Eve");
        set(sheet(wb, "Alpha", "Beta", "Ann", "Eve"), 5, 9, "x");
        set(sheet(wb, "Alpha", "Beta", "Ann,Cat", "Eve"), 36, 2, "5: Cat/-\n8: Cat/-");
        set(sheet(wb, "Alpha", "Beta", "Ann,Cat", "Eve"), 36, 2, "5: -/Ann\n8: -/Ann");
        set(sheet(wb, "Alpha", "Beta", "Ann", "Eve"), 36, 2, "Ann in for Cat");
        // Five players for Alpha; the expected message is the games-played limit rather than a
        // player error.
        sheet(wb, "Alpha", "Beta", "Ann,Bob,Cat,Dee,Eli", "Eve");
        Sheet missing = sheet(wb, "Alpha", "Beta", "Ann", "Eve");
        // Removing one numeric cell is expected to give an empty value before the tossup number.
        // Row 6 maps to tossup 4.
        missing.getRow(6).removeCell(missing.getRow(6).getCell(9));
        set(set(sheet(wb, "Alpha", "Beta", "Ann", "Eve"), 7, 9, 10), 7, 8, "x");
        File stats = save(wb, "Errors.xlsx");
        rounds("1", "12");
        click("Create SBQS File");
        // One entry per sheet, in sheet order. The tossup number is the row minus 2, so row 5
        // gives tossup 3 and row 7 gives tossup 5.
        String[] expected = {"Team [Omega] is not found", "Repeated Team [Alpha]", "Empty team name",
                "Player [ZED] on Team [ALPHA] is not found", "Repeated Player [ANN] on Team [ALPHA]", "x on tossup 3",
                "Player [CAT] on Team [ALPHA] substituted in twice in a row",
                "Player [ANN] on Team [ALPHA] substituted out twice in a row", "Substitution error for Team [ALPHA]",
                "Games played exceeds 4 for Team [ALPHA]", " on tossup 4", "10 on tossup 5"};
        for(int i = 0; i < expected.length; i++)
        {
            // Each block is header, tab-indented message and a blank line, so matching the whole
            // block ties every message to its own round.
            String header = "Round: " + (i + 1) + " / Stat File: " + stats + " / Errors:\n";
            assertTrue(pane(0).contains(header + "\t" + expected[i] + "\n\n"), expected[i]);
        }
        assertTrue(leftText().contains("12 Errors."));
        // When errors are found, no Stats folder is created and nothing is written.
        assertFalse(new File(tmp, "Stats").exists());
        // Rounds past the last sheet hold no games, and the expected result is a zero count, not
        // an error.
        rounds("14", "15");
        click("Create SBQS File");
        assertTrue(leftText().contains("0 total games played."));
    }

    @Test
    void createWritesStatsAndNotes() throws Exception
    {
        // The notes line is expected to show round 1, with the note split at the semicolon and
        // upper-cased.
        File stats = tournament(new XSSFWorkbook(), "Stats R1-3.xlsx");
        assertTrue(pane(0).startsWith("No Errors!"));
        assertTrue(pane(1).contains(" / Round: 1 / Stat File: " + stats + " / Notes:\n\tPROTEST ON TU 7\n\tMODERATOR ERROR\n"));
        assertStats();
    }

    @Test
    void createReadsXlsWorkbooks() throws Exception
    {
        // The same tournament saved in the older .xls format must give the same output.
        tournament(new HSSFWorkbook(), "Stats R1-3.xls");
        assertStats();
    }

    @Test
    void resetClearsFolderRoundsAndPanes() throws Exception
    {
        tournament(new XSSFWorkbook(), "Stats R1-3.xlsx");
        click("Reset");
        // After Reset, the folder path no longer appears in any label.
        assertFalse(leftText().contains(tmp.getPath()));
        assertEquals("", field(0).getText() + field(1).getText());
        assertEquals("", pane(0) + pane(1));
    }

    /** The tournament from the Stats-path issue, run from round 1 to 3; returns its workbook. */
    private File tournament(Workbook wb, String name) throws Exception
    {
        // Round 1 is Alpha against Beta with scores and a substitution, round 2 is a bye sheet for
        // Gamma, and round 3 is Beta against Gamma. Only two games are expected to be counted.
        roster("Spring Open.qzx", "Alpha,Ann,Bob,Cat (C),Dee", "Beta,Eve,Fay,Gus", "Gamma,Hal,Ivy");
        wb.createSheet("Template");
        Sheet one = sheet(wb, "Alpha", "Beta", "Ann,Bob,Cat,Dee", "Eve,Fay,Gus");
        set(one, 31, 1, 275);
        set(one, 31, 13, 110);
        set(one, 36, 2, "10: Dee/Cat");
        set(one, 42, 2, "Protest on TU 7; moderator error");
        set(sheet(wb, "Gamma", "", "", ""), 42, 2, "BYE");
        set(sheet(wb, "Beta", "Gamma", "Eve,Fay,Gus", "Hal,Ivy"), 23, 9, 10);
        File stats = save(wb, name);
        rounds("1", "3");
        click("Create SBQS File");
        return stats;
    }

    private void assertStats() throws Exception
    {
        assertTrue(leftText().contains("2 total games played.<br/>Done."));
        // The indexes are fixed positions in the written .qzx; only a few values are checked, not
        // every line.
        List<String> lines = Files.readAllLines(new File(tmp, "Stats/Spring Open_Stats.qzx").toPath());
        assertEquals("Alpha", lines.get(2));
        assertEquals("2", lines.get(16));
        assertEquals(List.of("0", "0", "1", "275", "110", "20", "1"), lines.subList(17, 24));
        // The player block is searched as one string because the test needs only two records with
        // these values, wherever they fall.
        String players = String.join("\n", lines.subList(34, 146));
        assertTrue(players.contains("\n2\n0.5\n") && players.contains("\n3\n0.5\n"));
        assertEquals(List.of("1", "1", "2", "0", "0", "21", "3"), lines.subList(146, 153));
        assertEquals("1", lines.get(157));
        assertEquals(List.of("1", "0"), lines.subList(275, 277));
    }

    /** Writes a blank roster: each team as "Name,Player,...", then no games and two settings lines. */
    private void roster(String name, String... teams) throws Exception
    {
        String text = teams.length + "\n";
        for(String team : teams) text += team.split(",").length + "\n" + team.replace(",", "\n") + "\n";
        Files.writeString(new File(tmp, name).toPath(), text + "0\n1\n0\n");
    }

    /** A stat sheet in the layout that Tournament.addGame and Game read, every numeric cell 0. */
    private static Sheet sheet(Workbook wb, String team0, String team1, String names0, String names1)
    {
        Sheet s = wb.createSheet();
        // Every row from 0 to 42 is created here because set calls getRow and would throw a
        // NullPointerException on a missing row.
        for(int r = 0; r <= 42; r++) s.createRow(r);
        set(s, 1, 2, team0);
        set(s, 1, 12, team1);
        // Every tossup cell starts at 0, so only the cells a test overrides can cause errors.
        for(int r = 3; r <= 26; r++) for(int c : new int[] {8, 9, 18, 19}) set(s, r, c, 0);
        // An empty list still gives one empty name because splitting "" yields one element, so a
        // bye sheet writes a blank player cell.
        String[][] names = {names0.split(","), names1.split(",")};
        for(int i = 0; i <= 1; i++) for(int j = 0; j < names[i].length; j++)
        {
            set(s, 2, 2 + 10 * i + j, names[i][j]);
            for(int r = 27; r <= 29; r++) set(s, r, 2 + 10 * i + j, 0);
        }
        set(s, 31, 1, 0);
        set(s, 31, 13, 0);
        return s;
    }

    private static Sheet set(Sheet s, int row, int col, Object value)
    {
        // Only String and Integer values are handled; any other type fails the cast, and Integers
        // become numeric cells.
        if(value instanceof String) s.getRow(row).createCell(col).setCellValue((String)value);
        else s.getRow(row).createCell(col).setCellValue((Integer)value);
        return s;
    }

    private File save(Workbook wb, String name) throws Exception
    {
        File file = new File(tmp, name);
        // The file is written and the workbook closed before select, so the chosen folder already
        // holds it.
        try(FileOutputStream out = new FileOutputStream(file)) { wb.write(out); }
        wb.close();
        select(tmp);
        return file;
    }

    /** Presses Select, picks the folder in the chooser RTD opens, and waits for the label. */
    private static void select(File dir) throws Exception
    {
        // Select is taken as the first button in depth-first component order.
        JButton select = all(frame, JButton.class).get(0);
        // invokeLater is used because a chooser shown modally from the click would keep
        // invokeAndWait from returning.
        SwingUtilities.invokeLater(select::doClick);
        JFileChooser chooser = null;
        while(chooser == null)
        {
            Thread.sleep(50);
            // Polls every 50 ms until some showing window contains a JFileChooser. There is no
            // timeout, so a chooser that never appears hangs the test.
            for(Window w : Window.getWindows()) if(w.isShowing() && !all(w, JFileChooser.class).isEmpty()) chooser = all(w, JFileChooser.class).get(0);
        }
        JFileChooser found = chooser;
        // The chooser is copied into a final local because the lambda cannot capture the
        // reassigned loop variable.
        SwingUtilities.invokeAndWait(() -> { found.setSelectedFile(dir); found.approveSelection(); });
        while(!leftText().contains(dir.getPath())) Thread.sleep(50);
    }

    private static void rounds(String start, String end) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> { field(0).setText(start); field(1).setText(end); });
    }

    /** Enter in round field i, through the field's own key listener. */
    private static void enter(int i) throws Exception
    {
        // The event goes straight to the field's key listeners, not through the event queue, so
        // key bindings are not exercised.
        KeyEvent e = new KeyEvent(field(i), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
        SwingUtilities.invokeAndWait(() -> { for(KeyListener l : field(i).getKeyListeners()) l.keyPressed(e); });
        finish();
    }

    private static void click(String text) throws Exception
    {
        // If no button has exactly this text, get throws inside invokeAndWait and the failure
        // surfaces as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> all(frame, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get().doClick());
        finish();
    }

    /** Waits for RTD's latest background worker: a run after Create, optimize after Reset. */
    private static void finish() throws Exception
    {
        // Reads RTD's private static sw by reflection. get rethrows a worker failure as an
        // ExecutionException and throws a TimeoutException after 60 seconds.
        Field sw = RTD.class.getDeclaredField("sw");
        sw.setAccessible(true);
        ((SwingWorker<?, ?>)sw.get(null)).get(60, TimeUnit.SECONDS);
    }

    private static JTextField field(int i)
    {
        // Index 0 is the starting round and 1 the ending round, by component order.
        return all(frame, JTextField.class).get(i);
    }

    /** 0 is the Errors pane, 1 the Notes pane. */
    private static String pane(int i)
    {
        // Reads the pane text as a string so the tests can search it with contains and startsWith.
        return all(frame, JTextPane.class).get(i).getText();
    }

    private static String leftText()
    {
        String text = "";
        // Joins all label texts with newlines; labels can hold HTML, so checks look for fragments
        // such as a break tag.
        for(JLabel label : all(frame, JLabel.class)) text += label.getText() + "\n";
        return text;
    }

    private static <T> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for(Component child : c.getComponents())
        {
            // The child is checked before its own children, giving the depth-first order that
            // field, pane and select rely on for their indexes.
            if(type.isInstance(child)) found.add(type.cast(child));
            if(child instanceof Container) found.addAll(all((Container)child, type));
        }
        return found;
    }
}
