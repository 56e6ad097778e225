/*
 * A Swing window turns a folder of per-round stat workbooks into one output file. The user picks a
 * folder, enters a starting and an ending round, and presses the create button. checkValidAction
 * checks the input and finds a blank file in the folder. startThread then builds a Tournament from
 * that file and, on a SwingWorker, passes each selected sheet of every .xlsx or .xls workbook to
 * Tournament.addGame. If no errors are counted, it writes the tournament's text to
 * Stats/<name>_Stats.qzx. All state is static and shared between the event handlers, the worker
 * and a 30-second timer; addComponents must run before any other method, because it assigns the
 * components they use.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The instance is the ActionListener for all three buttons and the parent passed to the folder
 * chooser dialog; the window the user sees is a separate JFrame.
 */
public class RTD extends Frame implements ActionListener
{
    private static Container panel;
    private static JButton selectButton,createButton,resetButton;
    private static JFileChooser fc;
    private static JLabel label,folderName,oneLineLabel,twoLineLabel;
    private static JPanel oneLinePanel,twoLinePanel,innerLeftPanel,rightPanel,startingTextField,endingTextField,loadingPanel,errorsText,notesText;
    private static Color background = new Color(240,240,240);
    /**
     * containsOneLine, containsTwoLine and isLoading record which status row is currently inside
     * innerLeftPanel, so remove() takes out only rows that are present. enabled mirrors the select
     * and create buttons for the pressed-look check in createButton. inProcess stops the warm-up
     * loop in optimize.
     */
    private static boolean containsOneLine=false,containsTwoLine=false,isLoading,enabled=true,inProcess=false;
    /**
     * state is 0 while a run proceeds, 1 after reset or when an in-use workbook is found, and 2
     * after the timeout; the worker's file loop stops once it is non-zero. gameID is both the next
     * game number and the count of games accepted.
     */
    private static int gameID,startRound,endRound,currentRound,numErrors,state;
    private static String infileName;
    private static Workbook workbook=null;
    private static SwingWorker sw;
    private static final int SELECT_WIDTH=40,CHANGE_WIDTH=60;
    private static Timer timer;
    private static ActionListener taskPerformer = new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            // Swing Timers repeat by default, so the timer stops itself after the first tick; the
            // worker sees state 2 before its next file and reports a timeout.
            state = 2;	// state 2 means there's a timeout issue
            timer.stop();
        }
    };

    // Thread Timer
    static {timer = new Timer(30000, taskPerformer);}

    public static void main(String[] args) throws IOException
    {
        new RTD().createAndShowGUI();
    }

    private void createAndShowGUI()
    {
        // Creates all of the containers, text, buttons, and panels
        JFrame frame = new JFrame("RTD");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        panel = frame.getContentPane();
        addComponents(panel);
        // Starts a background loop that parses a local workbook until a run begins, right after
        // the components exist.
        optimize();
        frame.getRootPane().setBorder(BorderFactory.createEmptyBorder(10,0,0,10));
        frame.pack();
        frame.setMinimumSize(new Dimension(400,200));
        // The frame is sized to the whole screen before the maximized state is requested, so it
        // already fills the screen if that request has no effect.
        int Width = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth(), Height = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        frame.setSize(Width, Height);
        frame.setVisible(true);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    /**
     * Builds a two-column grid. The left column holds the folder row, the two round fields, the
     * create button and, at the bottom, the reset button; the right column holds the Errors and
     * Notes panes. Status rows are built here but added later by showError, loading and the
     * worker.
     */
    public void addComponents(Container panel)
    {
        /* Initializing vital components of layout */
        fc = new JFileChooser();
        // Only directories can be chosen, so getSelectedFile later returns the tournament folder,
        // whose files are listed.
        fc.setCurrentDirectory(new File("."));
        fc.setPreferredSize(new Dimension(800, 600));
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        /* Basic structure for layout */
        panel.setLayout(new GridLayout(1,2));
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());
        innerLeftPanel = new JPanel();
        innerLeftPanel.setLayout(new BoxLayout(innerLeftPanel, BoxLayout.PAGE_AXIS));
        /*Top Portion of GUI*/
        JPanel folderPanel = new JPanel(); folderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        label = new JLabel(" Tournament Folder:"); folderName = new JLabel("");
        label.setFont(createBoldFont(18)); folderName.setFont(createPlainFont(18));
        selectButton = createButton("Select",1.5); selectButton.addActionListener(this);
        folderPanel.add(label);
        folderPanel.add(folderName);
        folderPanel.add(Box.createRigidArea(new Dimension(0,48))); // to make button a bit taller than label
        folderPanel.add(selectButton);
        folderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at the preferred height keeps the vertical BoxLayout from stretching
        // this row to fill spare space.
        folderPanel.setMaximumSize(new Dimension(1000,(int)folderPanel.getPreferredSize().getHeight()));

        /*Middle Portion of GUI*/

        startingTextField = createTextField(" Starting Round: ");
        endingTextField = createTextField(" Ending Round: ");
        JPanel createSQBS = new JPanel();
        createSQBS.setLayout(new FlowLayout(FlowLayout.CENTER));
        createButton = createButton("Create SBQS File",1.5); createButton.addActionListener(this);
        createSQBS.add(createButton);
        createSQBS.setAlignmentX(Component.LEFT_ALIGNMENT);
        createSQBS.setMaximumSize(new Dimension(1000,(int)createSQBS.getPreferredSize().getHeight()));
        // oneLinePanel and twoLinePanel are fixed-height status rows (40 and 63 pixels of rigid
        // space). They are not added now; they appear and disappear through showError, the worker
        // and remove.
        oneLinePanel = new JPanel();
        oneLinePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        oneLinePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        oneLineLabel = new JLabel("");
        oneLineLabel.setFont(createPlainFont(18));
        oneLineLabel.setPreferredSize(new Dimension(1000,30));
        oneLinePanel.add(Box.createRigidArea(new Dimension(0, 40)));
        oneLinePanel.add(oneLineLabel);
        oneLinePanel.setMaximumSize(oneLinePanel.getPreferredSize());
        twoLinePanel = new JPanel(); twoLinePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        twoLinePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        twoLineLabel = new JLabel("<html><br/></html>");
        twoLineLabel.setFont(createPlainFont(18));
        twoLineLabel.setPreferredSize(new Dimension(1000,60));
        twoLinePanel.add(Box.createRigidArea(new Dimension(0,63)));
        twoLinePanel.add(twoLineLabel);
        twoLinePanel.setMaximumSize(twoLinePanel.getPreferredSize());
        // The spinner image is loaded from the classpath beside this class and scaled to 70 by 50
        // pixels.
        Icon loadingIcon = new ImageIcon(new ImageIcon(getClass().getResource("giphy.gif")).getImage().getScaledInstance(70,50,java.awt.Image.SCALE_DEFAULT));
        loadingPanel = new JPanel(); loadingPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        loadingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel loading = new JLabel(loadingIcon);
        loadingPanel.add(loading);
        loadingPanel.setMaximumSize(new Dimension(1000,(int)loadingPanel.getPreferredSize().getHeight()));
        JPanel resetPanel = new JPanel(); resetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        resetButton = createButton("Reset",1.6); resetButton.addActionListener(this);
        resetPanel.add(resetButton);
        resetPanel.add(Box.createRigidArea(new Dimension(0,80)));
        resetPanel.setMaximumSize(resetPanel.getPreferredSize());

        /* Right Side of panel */

        rightPanel = new JPanel();
        rightPanel.setLayout(new GridLayout(2,1));
        // errorsText becomes component 0 of rightPanel and notesText component 1; code that
        // recolors the Errors title reaches it by index 0.
        errorsText = createTextPanePanel("Errors", BorderFactory.createEmptyBorder(0, 0, 10, 0));
        notesText = createTextPanePanel("Notes", BorderFactory.createEmptyBorder(10, 0, 0, 0));
        loadingPanel.setMaximumSize(new Dimension(1000,(int)loadingPanel.getPreferredSize().getHeight()));
        innerLeftPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));
        leftPanel.setBorder(BorderFactory.createEmptyBorder(120,40,60,40));
        innerLeftPanel.add(folderPanel);
        innerLeftPanel.add(Box.createRigidArea(new Dimension(0,35)));
        innerLeftPanel.add(startingTextField);
        innerLeftPanel.add(Box.createRigidArea(new Dimension(0,45)));
        innerLeftPanel.add(endingTextField);
        innerLeftPanel.add(Box.createRigidArea(new Dimension(0,55)));
        innerLeftPanel.add(createSQBS);
        leftPanel.add(innerLeftPanel, BorderLayout.CENTER);
        leftPanel.add(resetPanel,BorderLayout.SOUTH);
        rightPanel.add(errorsText);
        rightPanel.add(notesText);
        panel.add(leftPanel); panel.add(rightPanel);
    }

    // Button with a custom bevel border
    public static JButton createButton(String text, double scale)
    {
        JButton button = new JButton(text);
        button.setBackground(background);
        button.setBorder(raisedBevel());
        // The width is the button's natural width times scale, e.g. 1.5 for Select; the height is
        // fixed at 30.
        button.setPreferredSize(new Dimension((int)(button.getPreferredSize().getWidth()*scale),30));
        button.setFont(createBoldFont(14));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // createButton here is the static field, not this method. The pressed look is
                // skipped only for the create and select buttons while enabled is false, that is,
                // during a run; reset always shows it.
                if(!((button != createButton && button != selectButton) || enabled)) return;
                button.setBorder(loweredBevel());
                button.setBackground(background);
            }
            public void mouseReleased(MouseEvent e)
            {
                button.setBorder(raisedBevel());
            }
        });
        return button;
    }

    /**
     * The returned panel holds the label as component 0 and the JTextField as component 1;
     * checkValidAction and the reset handler read both by index.
     */
    public static JPanel createTextField(String labelName)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel label = new JLabel(labelName);
        label.setFont(createBoldFont(18));
        panel.add(label);
        JTextField text = new JTextField(3); text.setHorizontalAlignment(JTextField.TRAILING);
        text.setBorder(loweredBevel());
        text.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Enter in either round field acts like pressing create, so it runs the same
                    // validation in actionPerformed.
                    createButton.doClick();
                }
            }
        });
        panel.add(text);
        panel.setMaximumSize(panel.getPreferredSize());
        return panel;
    }

    public static JPanel createTextPanePanel(String title,Border margins)
    {
        JPanel panel = new JPanel();
        // The pane sits in a BorderLayout panel rather than directly in the viewport, so it does
        // not track the viewport width; long lines then scroll horizontally instead of wrapping.
        // getScrollPane depends on this nesting.
        JPanel noWrap = new JPanel(new BorderLayout());
        panel.setLayout(new BorderLayout());
        JTextPane panelText = new JTextPane();
        panelText.setBackground(background); panelText.setFont(createPlainFont(16));
        panelText.setEditable(false);
        panelText.setMargin(new Insets(10,10,10,10));
        noWrap.add(panelText);
        JScrollPane scrollPane = new JScrollPane(noWrap);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setViewportBorder(null); scrollPane.setBorder(null);
        panel.add(scrollPane,BorderLayout.CENTER);
        // The margins are the outer border and the titled border the inner one; addError and the
        // button handlers rely on this order through getInsideBorder.
        panel.setBorder(BorderFactory.createCompoundBorder(margins,BorderFactory.createTitledBorder(loweredBevel(), title,TitledBorder.CENTER,TitledBorder.ABOVE_TOP,createBoldFont(24),Color.BLACK)));
        return panel;
    }

    /**
     * Two nested compound borders, each one pixel per side, give a two-pixel edge. Light colors
     * sit on top and left and dark colors on bottom and right, so the button looks raised.
     */
    public static Border raisedBevel()
    {
        return BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(105, 105, 105)),
                BorderFactory.createMatteBorder(1, 1, 0, 0, new Color(255, 255, 255))),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(160, 160, 160)),
                        BorderFactory.createMatteBorder(1, 1, 0, 0, new Color(225, 225, 225))));
    }

    /**
     * The same two-pixel layout with the light and dark sides swapped, so the control looks
     * sunken; it is used for pressed buttons, text fields and the pane titles.
     */
    public static Border loweredBevel()
    {
        return BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 0, 0, new Color(160, 160, 160)),
                BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(255, 255, 255))),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 1, 0, 0, new Color(105, 105, 105)),
                        BorderFactory.createMatteBorder(0, 0, 1, 1, new Color(225, 225, 225))));
    }

    public static Font createBoldFont(int size)
    {
        return new Font("Georgia", Font.BOLD, size);
    }

    public static Font createPlainFont(int size)
    {
        return new Font("Georgia", Font.PLAIN, size);
    }

    /**
     * The three source checks are independent ifs; whichever branch runs, the content pane is
     * revalidated and repainted at the end.
     */
    public void actionPerformed(ActionEvent e)
    {
        if ( e.getSource() == selectButton )
        {
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath();
                selectButton.setText("Change");
                // Select is set to 60 pixels wide on reset and Change to 69 here, so the button
                // keeps a fixed width when its label changes.
                selectButton.setPreferredSize(new Dimension(69,30));
                folderName.setPreferredSize(new Dimension(250,25));
                // Only the part after the last backslash is shown, e.g. C:\Games\Spring gives "
                // Spring"; with no backslash the whole path is shown. checkValidAction treats a
                // non-empty folderName as a chosen folder.
                folderName.setText("  " + path.substring(path.lastIndexOf("\\")+1));
                folderName.setForeground(Color.BLACK);
                selectButton.setForeground(Color.BLACK);
            }
        }
        // Because of &&, validation runs only for the create button; a failed check leaves
        // counters and panes untouched.
        if ( e.getSource() == createButton && checkValidAction() )
        {
            // Counters and state are reset before the worker starts, because the worker reads them
            // from its first file. inProcess also ends the warm-up loop.
            inProcess = true;
            gameID=0;
            numErrors=0;
            state = 0;
            getScrollPane(errorsText).setText("");
            getScrollPane(notesText).setText("");
            ((TitledBorder)((CompoundBorder)((JPanel)rightPanel.getComponents()[0]).getBorder()).getInsideBorder()).setTitleColor(Color.BLACK);
            remove(true,true,true);
            startThread();
        }
        if ( e.getSource() == resetButton )
        {
            // Setting state 1 makes a running worker leave its file loop at the next file; it then
            // removes the status rows without writing output.
            state = 1;
            timer.stop();
            label.setForeground(Color.BLACK);
            selectButton.setForeground(Color.BLACK);
            folderName.setForeground(Color.BLACK);
            startingTextField.getComponents()[0].setForeground(Color.BLACK);
            endingTextField.getComponents()[0].setForeground(Color.BLACK);
            ((TitledBorder)((CompoundBorder)((JPanel)rightPanel.getComponents()[0]).getBorder()).getInsideBorder()).setTitleColor(Color.BLACK);
            // Clearing folderName is what makes checkValidAction ask for a folder again.
            folderName.setText("");
            folderName.setPreferredSize(null);
            selectButton.setText("Select");
            selectButton.setPreferredSize(new Dimension(60,30));
            fc.setSelectedFile(null);
            ((JTextField)startingTextField.getComponents()[1]).setText("");
            ((JTextField)endingTextField.getComponents()[1]).setText("");
            remove(true, true, true);
            getScrollPane(errorsText).setText("");
            getScrollPane(notesText).setText("");
            enableButton();
            // A new warm-up worker is started; it runs only while no run is in progress.
            optimize();
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Rows for two lines and for loading are removed, but an existing one-line row is kept and its
     * text replaced. Adding a component already in innerLeftPanel moves it to the end, so it is
     * never added twice.
     */
    public static void showError(String error)
    {
        remove(false,true,true);
        oneLineLabel.setText(error);
        innerLeftPanel.add(oneLinePanel);
        containsOneLine = true;
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Compares the text after the last dot in the whole path, e.g. round1.xlsx and old.xls pass,
     * while notes.txt and round1.xlsm fail; a path with no dot fails.
     */
    public static boolean isCompatible(File f)
    {
        String s = f.toString();
        if(!s.contains(".")) return false;
        return (s.substring(s.lastIndexOf(".")).equals(".xlsx") || s.substring(s.lastIndexOf(".")).equals(".xls"));
    }
    // Checks for valid action before proceeding
    public static boolean checkValidAction()
    {
        Component[] startingComp = startingTextField.getComponents();
        Component[] endingComp = endingTextField.getComponents();
        String directory = folderName.getText();
        if(directory.length() == 0) //checks that a tournament folder was selected
        {
            showError("Please select a tournament folder.");
            selectButton.setForeground(Color.RED);
            startingComp[0].setForeground(Color.BLACK);
            endingComp[0].setForeground(Color.BLACK);
            return false;
        }
        try {startRound = Integer.parseInt(((JTextField)startingComp[1]).getText());} catch(NumberFormatException e) {
            showError("Please enter a positive starting round.");
            startingComp[0].setForeground(Color.RED);
            endingComp[0].setForeground(Color.BLACK);
            return false;
        }
        if(startRound < 1) {
            showError("Please enter a positive starting round.");
            startingComp[0].setForeground(Color.RED);
            return false;
        }
        startingComp[0].setForeground(Color.BLACK);
        try {endRound = Integer.parseInt(((JTextField)endingComp[1]).getText());} catch(NumberFormatException e) {
            showError("Please enter a positive ending round number.");
            endingComp[0].setForeground(Color.RED);
            return false;
        }
        if(endRound < 1) {
            showError("Please enter a positive ending round number.");
            endingComp[0].setForeground(Color.RED);
            return false;
        }
        if(endRound < startRound) {
            showError("Ending round must be after starting round.");
            endingComp[0].setForeground(Color.RED);
            return false;
        }
        endingComp[0].setForeground(Color.BLACK);
        // A file counts as the blank file if its path has no dot at all or ends in .qzx; if
        // several match, the last one listed wins.
        File[] allFiles = fc.getSelectedFile().listFiles();
        infileName = "";
        for(File file : allFiles)
        {
            if(file.isFile())
            {
                String s = file.toString();
                if((s.lastIndexOf(".")==-1) || s.substring(s.lastIndexOf(".")).equals(".qzx")) infileName = file.toString();
            }
        }
        if(infileName.length() == 0) {
            showError("Blank SQBS file could not be detected in tournament folder.");
            label.setForeground(Color.RED);
            return false;
        }
        label.setForeground(Color.BLACK);
        return true;
    }

    /**
     * Splits on the system separator (escaped when it is a backslash, since split takes a regex)
     * and appends two backslash characters after every part, the last included. For example, with
     * a backslash separator, C:\a\b gives C:\\a\\b\\.
     */
    public static String modifyAsPath(String s)
    {
        String splitter = File.separator.replace("\\","\\\\");
        String[] inbetweenEscape = s.split(splitter);
        String result = "";
        for(String part : inbetweenEscape)
        {
            result += part + "\\\\";
        }
        return result;
    }

    /**
     * Any message other than "No Errors!" turns the Errors title red. The repaint is needed
     * because changing a border's title color does not repaint by itself.
     */
    public static void addError(String error)
    {
        JTextPane cur = getScrollPane(errorsText);
        cur.setText(cur.getText() + error + "\n");
        if(!error.equals("No Errors!")){
            ((TitledBorder)((CompoundBorder)((JPanel)rightPanel.getComponents()[0]).getBorder()).getInsideBorder()).setTitleColor(Color.RED);
            panel.repaint();
        }
    }

    public static void addNote(String note)
    {
        JTextPane cur = getScrollPane(notesText);
        cur.setText(cur.getText() + note + "\n");
    }

    /**
     * Walks the nesting built by createTextPanePanel: scroll pane at index 0, its view panel, then
     * the text pane at index 0.
     */
    public static JTextPane getScrollPane(JPanel panel)
    {
        return (JTextPane)((JPanel)((JScrollPane)panel.getComponents()[0]).getViewport().getView()).getComponents()[0];
    }

    /**
     * Adds num to the count that, at the end of a run, decides between writing the output file and
     * reporting an error count.
     */
    public static void updateNumError(int num)
    {
        numErrors += num;
    }

    /**
     * Select and create are disabled and the 30-second timer is started before the worker runs;
     * every exit path of the worker stops the timer and re-enables them.
     */
    public static void startThread()
    {
        disableButton();
        timer.start();
        sw = new SwingWorker()
        {
            protected String doInBackground() throws Exception
            {
                Tournament t=null;
                try
                {
                    // If the blank file cannot be turned into a Tournament, the run ends at once,
                    // before any workbook is read, with the folder name shown in red.
                    t = new Tournament(infileName);
                }
                catch(Exception e)
                {
                    showError("Blank SQBS file has incompatible formatting");
                    folderName.setForeground(Color.RED);
                    enableButton();
                    timer.stop();
                    inProcess = false;
                    return "";
                }
                // The spinner replaces the one-line and two-line status rows for the rest of the
                // run.
                loading();
                String openFile = "";
                for(File file : fc.getSelectedFile().listFiles())
                {
                    if(state!=0) break;
                    // If renaming a compatible file onto itself fails, the run records that file's
                    // name and sets state 1. This ends the loop, and afterwards the user is asked
                    // to close the file.
                    if(!file.renameTo(file) && isCompatible(file))
                    {
                        openFile = file.toString().substring(file.toString().lastIndexOf("\\")+1);
                        state = 1;
                    }
                    else if(file.isFile() && isCompatible(file)) // reads each compatible stat workbook
                    {
                        workbook = WorkbookFactory.create(new FileInputStream(file));
                        currentRound = 0;
                        Iterator<Sheet> sheetIterator = workbook.sheetIterator();

                        // next() is called startRound times, skipping sheets 0 to startRound-1, so
                        // zero-based sheet startRound is read as round startRound; e.g. startRound
                        // 2 skips two sheets and reads the third as round 2. A workbook with fewer
                        // sheets than that gives no rounds.
                        for(int i=1; i<=startRound && sheetIterator.hasNext(); i++) // goes to the starting round
                        {
                            sheetIterator.next();
                            currentRound++;
                        }

                        // Reads sheets while currentRound is at most endRound. Example: startRound
                        // 2, endRound 3, five sheets; sheets 2 and 3 are read as rounds 2 and 3,
                        // and the loop stops at currentRound 4.
                        while(sheetIterator.hasNext() && currentRound<=endRound) // loops until the ending round is passed or there are no more rounds
                        {
                            try
                            {
                                // gameID advances only when addGame returns true, so rejected
                                // sheets neither use a number nor count toward the total.
                                if(t.addGame(sheetIterator.next(),file.toString(),gameID,currentRound)) gameID++;
                                currentRound++;
                            }
                            catch(Exception e)
                            {
                                // A failure on one sheet is logged with its round and file name
                                // and counted; the loop then continues with the next sheet.
                                // currentRound advances in both branches, so round numbers stay
                                // matched to sheets.
                                addError("Round: " + currentRound + " / Stat File: " + file.toString().substring(file.toString().lastIndexOf("\\")+1) + " / Errors:\n\tAn unexpected error has occurred.\n\n");
                                numErrors++;
                                ((TitledBorder)((CompoundBorder)((JPanel)rightPanel.getComponents()[0]).getBorder()).getInsideBorder()).setTitleColor(Color.RED);
                                currentRound++;
                            }
                        }
                        workbook.close();
                    }
                }
                // Outcomes are checked in priority order: an in-use file, then timeout, then
                // reset, then the normal finish, which writes output only when numErrors is 0.
                timer.stop();
                if(!openFile.equals("")) showError("Please close " + openFile + ".");
                else if(state==2) showError("Timeout error.");
                else if(state==1) remove(true,true,true);
                else
                {
                    remove(true,true,true);
                    if(numErrors==0)
                    {
                        addError("No Errors!");
                        // The output name is the blank file's name without directory or extension,
                        // e.g. ...\Tourney.qzx gives Stats\Tourney_Stats.qzx (with / as the
                        // separator where the system uses it).
                        if(infileName.lastIndexOf(".")>-1) infileName = infileName.substring(infileName.lastIndexOf(File.separator)+1,infileName.lastIndexOf("."));
                        else infileName = infileName.substring(infileName.lastIndexOf(File.separator)+1);
                        // The Stats folder is created inside the tournament folder if it is
                        // absent. FileWriter without append replaces any earlier output of the
                        // same name.
                        File statDirectory = new File(fc.getSelectedFile().getAbsolutePath() + File.separator + "Stats");
                        if(!statDirectory.exists()) statDirectory.mkdir();
                        PrintWriter outputFile = new PrintWriter(new FileWriter(fc.getSelectedFile().getAbsolutePath() + File.separator + "Stats" + File.separator + (infileName.trim()) + "_Stats.qzx"));
                        outputFile.println(t.toString());
                        outputFile.close();
                        // gameID is shown as the total because it was incremented once per
                        // accepted game.
                        twoLineLabel.setText("<html>" + gameID + " total games played.<br/>Done.</html>");
                        innerLeftPanel.add(twoLinePanel);
                        containsTwoLine = true;
                    }
                    else
                    {
                        oneLineLabel.setText(numErrors + " Errors.");
                        innerLeftPanel.add(oneLinePanel);
                        containsOneLine = true;
                    }
                }
                enableButton();
                panel.repaint();
                panel.revalidate();
                inProcess = false;
                return "";
            }
        };
        sw.execute();
    }

    /**
     * Parses Optimize.xlsx from the working directory up to 100 times, closing it each time, so
     * the workbook-parsing code is already loaded before a run. The loop checks inProcess each
     * time and stops as soon as a run begins.
     */
    public static void optimize()
    {
        sw = new SwingWorker()
        {
            protected String doInBackground() throws Exception
            {
                for(int i=0; i<100&&!inProcess; i++)
                {
                    Workbook warmUp = new XSSFWorkbook(new FileInputStream("Optimize.xlsx"));
                    warmUp.close();
                }
                return "";
            }
        };
        sw.execute();
    }

    public static void loading()
    {
        // The loading row is not removed before it is added again; adding it moves it to the end
        // of innerLeftPanel.
        remove(true,true,false);
        innerLeftPanel.add(loadingPanel);
        isLoading = true;
        panel.revalidate();
        panel.repaint();
    }

    public static void disableButton()
    {
        selectButton.setEnabled(false); createButton.setEnabled(false);
        // enabled lets the button mouse listener suppress the pressed look on these disabled
        // buttons.
        enabled = false;
    }

    public static void enableButton()
    {
        selectButton.setEnabled(true); createButton.setEnabled(true);
        enabled = true;
    }

    // for same-line bars to minimize GUI changes
    public static void remove(boolean removeOneLine, boolean removeTwoLine, boolean removeLoading)
    {
        // Each row is removed only when both requested and present, and its flag is cleared, so
        // later code knows it may add the row again.
        if(containsOneLine&&removeOneLine) { innerLeftPanel.remove(oneLinePanel);containsOneLine=false; }
        if(containsTwoLine&&removeTwoLine) { innerLeftPanel.remove(twoLinePanel);containsTwoLine=false; }
        if(isLoading&&removeLoading) { innerLeftPanel.remove(loadingPanel);isLoading=false; }
    }
}
