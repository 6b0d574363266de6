package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * <p>The Applet/Application that runs a GARVEZO knowledge base: it executes Expert Systems written
 * in Garvezo code.  Can be run as a stand-alone applet, or embedded in another Java or HTML
 * application using a subroutine (or macro) call.  Functionality includes client/server
 * architecture so systems can access databases, execute programs, etc. on a remote HTTP server.</p>
 * <p>It asks the user for variable values, reads data files into the knowledge base and saves
 * reports. Asking uses either an on-screen form or an HTML form opened in an external browser
 * program. It builds the ask screens and registers itself as key listener on the controls it
 * creates, and it fills screen templates from variables and applies the GARVEZO_IF blocks in
 * them.</p>
 */
public class Runtime extends Applet implements MouseListener,KeyListener {

	/** A String representing the current version of the garvezo.jar file. */
	String JarVersionNumber = "Garvezo Ver. 3.0.0";

	/** A boolean flag indicating whether the applet is stand alone, or called by another java program. */
	boolean isStandalone = false;
	/** A String representing the filename of the knowledge base to be executed. */
	String KBName = new String(); //KB file name (without extension)
	/** a String representing the base name (everything leading up to the last '/' of the
	 *  filename of the knowledge base to be executed) */
	String KBBase = new String(); //The URL Base of the KB
	/** An integer representing the default width in pixels of the applet.
	 * Link text is laid out 50 pixels narrower than this width.
	 */
	int appletWidth = 700;

	/** a String indicating a comma seperated list of variables whose values are to be traced with the java console */
	String TraceAppFlag = new String();
	/** A string representing the filename of the report that displays after execution.
	 * This is appended to the CGI path only when UsePERL is false.
	 */
	String SaveReportName = "/GarvezoReport.exe";
	/** A string representing the URL used to call the garvezo applet. */
	String GarvezoJName = "/GarvezoReport.exe"; //Name of the GarvezoReport.exe program used in CGI calls
	/** A string used to hold a temporary directory on the system for creating temporary files. */
	String SATempDir = "C:/windows/temp/"; //Temp directory (set in main)
	String GarvezoBrowserProgram = "GARVEZOBrowser.exe";

	/** appletContext provided by browser when operating as a browser applet (used to follow links) */
	AppletContext AppCntx = null;
	/** a boolean used to indicate that the init method of the applet has been called */
	boolean initCalled = false;
	/** a boolean flag used to indicate first screen has been displayed */
	boolean firstScr = true;
	/** the application context used by a system when called as an application from another sytem (rather than an applet) */
	AppletContext SysAC = null;
	/** a flag to indicate that the first ASK screen has been displayed (so we know whether We should put up a
	 * back button or not)
	 */
	boolean firstQuestion = true;
	/**  a string listing all variables listed in ASK statements so far by their
	 * Heading.
	 */
	String varsAskedInScrn = "";

	/** a temporary string used to hold template contents */
	String TmpltRetStr;
	/** a Custom object representing executable code to be called by an execute statement */
	public Custom cus;
	/** a String array holding the command line arguments passed to the applet */
	String[] cmdLineArgs;
	/** a String holding the file extension of the knowledge base being executed */
	String fileExtension = "";
	/**  a Component used to keep track of which field should receive focus with the
	 * current ASK screen.
	 * Holds the first focusable control created. Later controls never replace it while it is set.
	 */
	Component setFocusTo = null;
	/** an ExecKBThread used to run the system as a thread separate form the calling object. */
	ExecKBThread runningKBThread = null; //The thread that executes the KB separately
	/**  A flag used to indicate whether we should stop executing a knowledge base */
	boolean StopExec; //Kill the KB thread
	long randNum = 0;

	boolean doLookAhead = false;
	boolean EmulateServlet = false;
	/** A string representing the name used to identify the servlet (only valid if 'EmulateServlet" parameter = "true"
	 * This is a base name without an extension. ".html" and ".dat" are appended to it.
	 */
	String EmulateServletFile = "";
	String DefaultServletTemplate = "";
	String SrvDefEndScreen = "";
	String garvezo_server_value = "/GARVEZO/corvidsr";
	String garvezo_link_base_value = "";
	String appletDBcall = "";
	String servletDBcall = "";
	boolean useCookies = false;

	boolean running = false;

	String origName = "";

	boolean exitHit = false;
	boolean stopHit = false;

	/** An array of KBFile that is used by the undo button to remember back a few
	 * steps.
	 */
	KBFile[] UndoSet;
	/** A recursive Data structure used to hold tree structures of answers given so
	 * far.
	 */
	AskedData[] AskedValues;
	/** An index used to keep track of the current location of the undo stack */
	int UndoAtPt = 0;
	/** Holds number of previous states allocated for the undo structure.  if it is = -1, the array has been de-allocated */
	int UndoMaxAlloc = -1;
	/** Holds number of states available for the undo stack */
	int UndoAvail = 0;
	/** a boolean used to indicate whether we are in the ASK screen, and whether we should display the Undo
	 * button in the button panel. */
	boolean UndoInAsk = false;
	/** a flag which tells whether to save state information.
	 * While true, setupButtonPanel neither records undo points nor hides Undo.
	 */
	boolean doUndo = true;
	/** a boolean used to indicate whether we are in a Metablock. */
	boolean inMetablock = false;
	/**
	 * a boolean flag to indicate whether perl code should be used when executing regex statements.
	 */
	boolean UsePERL = false;

	/**
	 * Stores the filename of an html screen that tells the user that they have completed the system.
	 */
	String SystemDoneScr = "";
	/**  a String which is the return value for cells without any values. Used with ASSERT_COLLECTION statements. Default="\"\"" */
	String EmptyCellValue = "\"\"";

	/** MouseListener used to catch mouse events on buttons. */
	MouseListener MouseEars; // So panels can wait for events
	/** a URL representing where the base of this expert system is located.  Used to
	 * locate the knowledge base, as well as other resource files (images, etc.)
	 */
	URL baseURL; // Base URL of page that contains Garvezo
	/** Number of available buttons (added by user) */
	int MaxBtn;

	/** A variable representing the knowledge base in memory */
	public KBFile KB; // Pointer to KB file

	/** A boolean flag which determines whether trace information should be printed. */
	public boolean DoTrace = false; // Show trace of how variable values were set
	/** a flag to determine what information to display to the user.
	 * Each button handler advances displayMode once its work is done.
	 */
	public int displayMode = 0; //2 = error message is being displayed
	/** An applet used to display trace information. */
	public Applet traceApp = null; //The second applet on this page that shows the trace
	/** a representation of this applet used to access applet information */
	public Applet GarvezoApp = null;
	/** an applet which can be called by the executing expert system to retrieve or return values */
	public Applet externAppToCall = null;
	/** ActionListener used to catch button presses */
	public ActionListener OKActListener; // Listener for when OK button gets pressed
	/** KeyListener used to catch button presses from the keyboard. */
	public KeyListener OKKeyListener;
	public ComponentListener CBListener;
	public ActionListener UndoActListener;
	public ActionListener RestartActListener;

	boolean limitToSingleIP = false;
	String IPLimtStr1 = "";
	String IPLimtStr2 = "";
	String IPLimtStr3 = "";
	String IPLimtStr4 = "";
	int SysCheckSum = 0;

	BorderLayout borderLayout1 = new BorderLayout();
	Panel pnlMain = new Panel();
	BorderLayout borderLayout2 = new BorderLayout();
	TextArea txtTrace = new TextArea();
	Panel pnlTitleAuthor = new Panel();
	Label lblTitle = new Label();
	Label lblAuthor = new Label();
	Label lblOther = new Label();
	JPGimage titleImg;
	Panel panel1 = new Panel();
	FlowLayout flowLayout1 = new FlowLayout();
	Button btnStart = new Button();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	ScrollPane scrlMain = new ScrollPane();
	Panel pnlAskAll = new Panel(); // Panel for displaying input data entry
	VerticalFlowLayout vflAskAll = new VerticalFlowLayout(0,0,0,true,true);

	boolean allowNoCVDMsg = false;
	boolean devSysIsReg = false;
	int expireMonth = 1;
	int expireYear = 2000;

	boolean firstPass = true;
	boolean defaultAddBack = true;
	boolean defaultAddRestart = true;
	boolean addBack = true;
	boolean addRestart = true;
	boolean addGarvezoLink = true;
	boolean addOK = true; // show the OK button?
	/** Cleared for overlay and button asks. */
	boolean addOKNotLast = true;
	boolean useUncompressedFile = false;

	Panel scrPanel[];
	/** Each count is the next free slot in its array. Nothing here checks the array size, so the arrays must be large enough for every control on the screen. */
	int numPanel;
	GridLayout scrGridLO[];
	int numGrid;
	VerticalFlowLayout scrVFlow[];
	int numVFlow;
	Label scrLable[];
	int numLabel;
	Checkbox scrCbx[]; //Current list of checkboxes on the pnlAskAll
	int numCbx; //Number of checkboxes on the pnlAskAll
	List scrList[]; //Current list of lists on pnlAskAll
	int numList; // Number of lists on the pnlAskAll
	Choice scrChc[]; //Current list of choices on pnlAskAll
	int numChc; // Number of choices on the pnlAskAll
	FlowLayout scrFlow[];
	int numFlow;
	TextField scrTextField[]; // Current list of text fields on pnlAskAll
	int numTextField; // Number of text fields on pnlAskAll
	TextArea scrTextArea[]; // Current list of text areas on pnlAskAll
	int numTextArea; // Number of text areas on pnlAskAll
	int numRows;

	boolean btnInOneLine = false;

	Panel pnlOKBtn = new Panel(); // Panel where the "OK' button is displayed
	Panel OKPanel = new Panel();
	Panel OptPanel = new Panel();
	FlowLayout flOKBtn = new FlowLayout();
	Button btnAskDataIn = new Button(); //The OK button
	Button btnUndo = new Button();
	Button btnRestart = new Button();
	Button btnResDone = new Button();
	Panel UndoPanel = new Panel();
	Panel RestartPanel = new Panel();

	/** A String representing the text to place on the OK button. Default = "   OK   "
	 */
	String OKbtnLabel = "   OK   ";
	/**  a String representing the text to place on the Back button.  Default = " Back "
	 */
	String BACKbtnLabel = " Back ";
	/**  a String representing the text to place on the Restart button.  Default = " Restart "
	 */
	String RESTARTbtnLabel = " Restart ";
	boolean DispCurrentValue = false;

	boolean traceToJavaConsole = false;
	boolean waitingForExtData;
	public String extReturnedData;

	int otherAppCount = 0;
	String[] otherAppName;
	Applet[] otherAppApp;

	int numTraceAttempts = 0;


	/**
	 * Builds the current ASK/title/result screen from command lines. With justCreating true it
	 * only runs each text through ParseStr, then calls itself with justCreating false to build the
	 * screen, so the screen is always built in that second pass.
	 */
	public void ShowScreen(int inputType, String inputStr, boolean showOK, boolean turnOffNav, boolean justCreating) {
		// inputType
		// 0 screen info = Title Info, inputStr is irrelevant (pass in "")
		// 1 screen info = Result Info, inputStr is irrelevant (pass in "")
		// 2 screen info = String, inputStr contains the actual screen info
		// 3 screen info = File, inputStr holds the name of the file to obtain info from

		//showOK  = true, displays the "OK" button, false does not display the button
		//turnOffNav = true, hides the Back and Restart buttons
		//justCreating = true, only parses the commands, then builds the screen in a second pass
		int numCmdLines, sameLineStart = 0;
		String newStr = "";
		String tstr;
		String cmdLine[] = new String[0];

		Panel pnlUseMe = new Panel();
		Panel pnlSameLinePanel = new Panel();
		URL fileURL = null;
		int sameLineFlag = 0;

		// Returns before touching any panel once execution is stopped, so a Metablock that issues
		// several ASKs in a row does not rebuild the screen after a stop.
		if (StopExec) { //this is neccessary to allow mulitple asks in Metablocks
			return;
		}

		// Width passed to FILE line rendering. With the default appletWidth of 700 it is 650.
		int tmpTxtLen = appletWidth - 50;

		setFocusTo = null;
		boolean hasASK = false;
		UndoInAsk = false;

		if (! justCreating) {
			pnlAskAll.removeAll();
			pnlAskAll.doLayout();
			applyPanelStyle(pnlAskAll, null);

			// Component arrays are reallocated on every build pass, so counts always start from
			// zero. Their sizes are hard limits: a screen with more than 3000 panels, 100 text
			// fields, 50 text areas and so on throws ArrayIndexOutOfBoundsException.
			scrPanel = new Panel[3000];
			numPanel = 0;
			scrGridLO = new GridLayout[300];
			numGrid = 0;
			scrVFlow = new VerticalFlowLayout[300];
			numVFlow = 0;
			scrLable = new Label[1000];
			numLabel = 0;
			scrCbx = new Checkbox[500];
			numCbx = 0;
			scrList = new List[100];
			numList = 0;
			scrChc = new Choice[100];
			numChc = 0;
			scrFlow = new FlowLayout[300];
			numFlow = 0;
			scrTextField = new TextField[100];
			numTextField = 0;
			scrTextArea = new TextArea[50];
			numTextArea = 0;

			numRows = 0;
		}
		// Button flags are reset from the defaults on each call. BUTTONS: and FORMAT: lines below
		// can only turn them off. addGarvezoLink is not reset here, so once cleared it stays
		// cleared.
		addOK = showOK;
		addOKNotLast = true;

		addBack = defaultAddBack;
		addRestart = defaultAddRestart;
		btnInOneLine = false;

		// Order matters because later checks override earlier ones. Without OK only Restart stays.
		// turnOffNav hides both, and the first question always hides both.
		if (! showOK) {
			addBack = false;
			addRestart = true;
		}
		if (turnOffNav) {
			addBack = false;
			addRestart = false;
		}
		if (firstQuestion) {
			addBack = false;
			addRestart = false;
		}



		numCmdLines = 0;

		if (inputType == 0) {
			cmdLine = new String[KB.getNumTitleCmds()];
			for (int i =0; i < KB.getNumTitleCmds(); i++) {
				cmdLine[i] = KB.getTitleCmds()[i].trim();
			}

		} else if (inputType == 1) {
			cmdLine = new String[KB.getNumResultCmds()];
			for (int i =0; i < KB.getNumResultCmds(); i++) {
				cmdLine[i] = KB.getResultCmds()[i].trim();
			}

		} else if (inputType == 2) {
			String foundToken[] = BreakOnTabs(inputStr);
			numCmdLines = foundToken.length;
			cmdLine = new String[numCmdLines];
			for (int i =0; i < numCmdLines; i++) {
				cmdLine[i] = foundToken[i].trim();
			}
		} else if (inputType == 3) {
			try {
				if (inputStr.regionMatches(true, 0, "HTTP:", 0, 5)) {
					fileURL = new URL(inputStr);
				} else if (inputStr.indexOf(":") > 0) {
					fileURL = inputStr.indexOf(":") > 1 ? new URL(inputStr) : new File(inputStr).toURI().toURL();

				} else {
					fileURL = new URL(baseURL, inputStr);
				}
				//open url stream
				BufferedReader fileIn = new BufferedReader(new InputStreamReader(fileURL.openStream()));
				// First read only counts lines so cmdLine can be sized. The second read below
				// fills it. When justCreating is set, each line is also parsed before the next one
				// is read.
				tstr = "";
				numCmdLines = 0;
				while (tstr != null) {
					if (justCreating) {
						tstr = ParseStr(tstr, false, 2);
					}
					tstr = fileIn.readLine();
					if (tstr != null) {
						numCmdLines++;
					}
				}
				fileIn.close();
			} catch(IOException e) {
				ShowTrace("ERROR: Not able to read file: " + inputStr);
			}
			if (numCmdLines > 0) {
				cmdLine = new String[numCmdLines];
				try {
					//open url stream
					BufferedReader fileIn = new BufferedReader(new InputStreamReader(fileURL.openStream()));

					tstr = "";
					numCmdLines = 0;
					while (tstr != null) {
						if (justCreating) {
							tstr = ParseStr(tstr, false, 2);
						}
						tstr = fileIn.readLine();
						if (tstr != null) {
							cmdLine[numCmdLines++] = tstr;
						}
					}
					fileIn.close();
				} catch(IOException e) {
					ShowTrace("ERROR: Not able to read file: " + inputStr);
				}
			}
		}


		// Blank lines produce no panel.
		for (int curLine=0; curLine < cmdLine.length; curLine++) {
			if (cmdLine[curLine].trim().length() != 0) {
				if (! justCreating) {
					// SAMELINE_END must be tested before SAMELINE because SAMELINE is a prefix of
					// it. Panels added between the two go into one left-aligned row instead of
					// their own row.
					if (cmdLine[curLine].toUpperCase().startsWith("SAMELINE_END")) {
						sameLineFlag = 0;
					} else if (cmdLine[curLine].toUpperCase().startsWith("SAMELINE")) {
						sameLineFlag = 1;
						pnlSameLinePanel = new Panel();
						pnlSameLinePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
						pnlAskAll.add(pnlSameLinePanel);
						scrPanel[numPanel++] = pnlSameLinePanel;
					}//end If
					pnlUseMe = new Panel();
					applyPanelStyle(pnlUseMe, null);
					if (sameLineFlag == 1) {
						pnlSameLinePanel.add(pnlUseMe);
					} else {
						pnlAskAll.add(pnlUseMe);
					}//end If
					scrPanel[numPanel++] = pnlUseMe;
				}
				// Padding with 25 spaces lets the fixed-length substring checks below, up to 13
				// characters, run on short lines. For example, "ASK X" becomes 30 characters long.
				cmdLine[curLine] += "                         ";
				if (cmdLine[curLine].substring(0, 4).equalsIgnoreCase("ASK ")) {
					BuildScrASKPanel(cmdLine[curLine].substring(4).trim(), pnlUseMe, justCreating);
					hasASK = true;
					UndoInAsk = true;

				} else if (cmdLine[curLine].substring(0, 8).equalsIgnoreCase("BUTTONS:")) {
					String lclStr = cmdLine[curLine].toUpperCase();
					// The keywords may appear anywhere after "BUTTONS:" and match in any case.
					if (lclStr.indexOf("NOBACK") > 0) {
						addBack = false;
					}
					if (lclStr.indexOf("NORESTART") > 0) {
						addRestart = false;
					}
					if (lclStr.indexOf("NOCORVIDLINK") > 0) {
						addGarvezoLink = false;
					}
					if (lclStr.indexOf("LASTSCREEN") > 0) {
						addOK = false;
					}
					if (lclStr.indexOf("ONELINE") > 0) {
						btnInOneLine = true;
					}

				} else if (cmdLine[curLine].substring(0, 13).equalsIgnoreCase("DISPLAY_HTML ")) {
					dispHTMLPage(cmdLine[curLine].substring(13).trim());
				} else if (cmdLine[curLine].substring(0, 10).equalsIgnoreCase("BACKGROUND")) {
					newStr = cmdLine[curLine].substring(10).trim();
					KB.setSysDefaultBackground(MakeJavaColor(newStr));
					applyPanelStyle(pnlUseMe, null);
					// A BACKGROUND on the first line also recolours the whole ask panel, not just
					// its own row.
					if (curLine == 0) {
						applyPanelStyle(pnlAskAll, null);
					}
				} else {
					// The extra trailing spaces guarantee indexOf(' ') finds a space, so command
					// and restOfString can always be split.
					tstr = new String(cmdLine[curLine] + "                  ");
					int loc = tstr.indexOf(' ');
					String command = tstr.substring(0, loc).trim();
					String restOfString = tstr.substring(loc).trim();
					String endStr = tstr.substring(loc);
					loc = restOfString.length();
					String limitStr = "";
					String insteadStr = "";
					String formatStr = "";
					String sortStr = "";
					String linkStr = "";
					String propStr = "";
					// Option positions are taken in endStr, which keeps the space after the
					// command, so position - 1 is the same spot in restOfString when exactly one
					// space follows the command. For example, in TEXT "hi" LIMIT:5, LIMITpos is 6
					// and loc becomes 5, so the main text is "hi". Each option value runs to the
					// end of the line, so it also holds any option written after it.
					int LIMITpos = endStr.toUpperCase().lastIndexOf("LIMIT:");
					if (LIMITpos > -1) { //found limit statement
						limitStr = endStr.substring(LIMITpos + 6).trim();
						//figure out place to break string
						loc = MinVal(loc, LIMITpos - 1);
					}//end If limit
					int INSTEADpos = endStr.toUpperCase().lastIndexOf("INSTEAD:");
					if (INSTEADpos > -1) { //found instead statement
						insteadStr = endStr.substring(INSTEADpos + 8).trim();
						loc = MinVal(loc, INSTEADpos - 1);
					}//end If instead
					int FORMATpos = endStr.toUpperCase().lastIndexOf("FORMAT:");
					if (FORMATpos > -1) { //found format statement
						formatStr = endStr.substring(FORMATpos + 7).trim();
						loc = MinVal(loc, FORMATpos - 1);
						// Unlike BUTTONS:, these flags are case-sensitive.
						if (formatStr.indexOf("NoBack") > -1) {
							addBack = false;
						}
						if (formatStr.indexOf("NoRestart") > -1) {
							addRestart = false;
						}
						if (formatStr.indexOf("NoGarvezoLink") > -1) {
							addGarvezoLink = false;
						}
						if (formatStr.indexOf("LastScreen") > -1) {
							addOK = false;
						}
					}//end If format
					int SORTpos = endStr.toUpperCase().lastIndexOf("SORT:");
					if (SORTpos > -1) { //found sort statement
						sortStr = endStr.substring(SORTpos + 5).trim();
						loc = MinVal(loc, SORTpos - 1);
					}//end If sort
					int LINKpos = endStr.toUpperCase().lastIndexOf("LINK:");
					if (LINKpos > -1) { //found link statement
						linkStr = endStr.substring(LINKpos + 5).trim();
						// A link ends at its first space.
						int tpos = linkStr.indexOf(" ");
						if (tpos > 0) {
							linkStr = linkStr.substring(0, tpos);
						}
						loc = MinVal(loc, LINKpos - 1);
					}//end If link
					int PROPpos = endStr.toUpperCase().lastIndexOf("PROP:");
					if (PROPpos > -1) { //found property label statement
						propStr = endStr.substring(PROPpos + 5).trim();
						loc = MinVal(loc, PROPpos - 1);
					}//end If prop
					if (command.equalsIgnoreCase("TEXT")) { //found text message
						tstr = restOfString.substring(0, loc).trim();
						// The first character is the delimiter, and its last occurrence closes the
						// text. For example, 'Hello' gives Hello. Without a closing delimiter the
						// text is kept as is and a warning is traced.
						loc = tstr.lastIndexOf(tstr.charAt(0));
						if (loc <= 0) {
							ShowTrace("WARNING: No marking characters around text: " + cmdLine[curLine]);
						} else {
							tstr = tstr.substring(1, loc);
						}//end if
						if (justCreating) {
							ParseStr(tstr, false, 2);
							ParseStr(formatStr, false, 2);
							ParseStr(linkStr, false, 2);
						} else {

							buildLinkPanel(tstr, formatStr, linkStr, pnlUseMe);
						}
					} else if (command.equalsIgnoreCase("FILE")) { //found text file
						tstr = restOfString.substring(0, loc).trim();
						loc = tstr.lastIndexOf(tstr.charAt(0));
						if (loc <= 0) {
							ShowTrace("WARNING: No marking characters around text: " + cmdLine[curLine]);
						} else {
							tstr = tstr.substring(1, loc);
						}//end if
						// FILE is built in both passes. In the parse pass pnlUseMe is the
						// unattached panel created at the start. Each file line gets its own
						// panel, stacked vertically.
						try {
							if (tstr.regionMatches(true, 0, "HTTP:", 0, 5)) {
								fileURL = new URL(tstr);
							} else if (tstr.indexOf(":") > 0) {
								fileURL = tstr.indexOf(":") > 1 ? new URL(tstr) : new File(tstr).toURI().toURL();
							} else {
								fileURL = new URL(baseURL, tstr);
							}
							BufferedReader fileIn = new BufferedReader(new InputStreamReader(fileURL.openStream()));

							// each line of the file gets its own panel inside a vertical panel
							VerticalFlowLayout vflFile = new VerticalFlowLayout(0, 0, 0, true, true);
							Panel pnlFile = new Panel();
							applyPanelStyle(pnlFile, formatStr);
							scrPanel[numPanel++] = pnlFile;
							applyLayoutStyle(vflFile, formatStr, "");
							pnlFile.setLayout(vflFile);
							for (String currentLine = fileIn.readLine(); currentLine != null; currentLine = fileIn.readLine()) {
								Panel pnlFileLine = new Panel();
								applyPanelStyle(pnlFileLine, formatStr);
								scrPanel[numPanel++] = pnlFileLine;
								BuildComplexTEXTPanel(currentLine, formatStr, linkStr, tmpTxtLen, -1, pnlFileLine);
								pnlFile.add(pnlFileLine);
							}
							fileIn.close();
							pnlUseMe.add(pnlFile);
						} catch(IOException e) {
							ShowTrace("ERROR: Not able to open file: " + tstr);
						} catch (SecurityException e) {
							ShowTrace("ERROR: Security error prevented opening file: " + tstr);
						} catch (Exception e) {
							ShowTrace("ERROR: Could not read file: " + tstr);
						}

					} else if (command.equalsIgnoreCase("IMAGE")) { //found image file
						tstr = restOfString.substring(0, loc).trim();
						loc = tstr.lastIndexOf(tstr.charAt(0));
						if (loc <= 0) {
							ShowTrace("WARNING: No marking characters around text: " + cmdLine[curLine]);
						} else {
							tstr = tstr.substring(1, loc);
						}//end if
						if (justCreating) {
							ParseStr(tstr, false, 2);
							ParseStr(formatStr, false, 2);
							ParseStr(linkStr, false, 2);
						} else {
							buildImagePanel(tstr, formatStr, linkStr, pnlUseMe, true);
						}//end If
					} else if (command.equalsIgnoreCase("VARIABLE") || command.equalsIgnoreCase("CONFIDENCE") || command.equalsIgnoreCase("COLLECTION") || command.equalsIgnoreCase("STATIC_LIST") || command.equalsIgnoreCase("DYNAMIC_LIST") || command.equalsIgnoreCase("CONTINUOUS") || command.equalsIgnoreCase("NUMERIC") || command.equalsIgnoreCase("STRING") || command.equalsIgnoreCase("DATE")) { //catch if wm_attribute was not put in brackets
						BuildScrVARPanel(command, limitStr, formatStr, insteadStr, linkStr, sortStr, propStr, pnlUseMe, justCreating);
					} else if (command.length() == 0) {
						ShowTrace("ERROR:  Unrecognized command -  " + endStr);
					} else if (command.charAt(0) == '[') {
						// The command and the rest are rejoined without the space between them,
						// then cut after the first ']'. For example, [Color] FORMAT:x gives
						// [Color].
						tstr = command + restOfString;
						BuildScrVARPanel(tstr.substring(0, tstr.indexOf(']') + 1), limitStr, formatStr, insteadStr, linkStr, sortStr, propStr, pnlUseMe, justCreating);
					}//end If
				}
				if (! justCreating) {
					scrlMain.doLayout();
					pnlMain.doLayout();
					pnlAskAll.doLayout();

					// Inside a SAMELINE block sameLineStart is set back to 0, so every panel is
					// laid out again. Otherwise only panels added since the last line are laid
					// out.
					for (int pi = sameLineStart; pi < numPanel; pi++) {
						scrPanel[pi].doLayout();
					}
					if (sameLineFlag == 1) {
						sameLineStart = 0;
					} else {
						sameLineStart = numPanel;
					}
				}
			}
		}

		if (! justCreating) {
			setupButtonPanel(pnlOKBtn, OKbtnLabel, BACKbtnLabel,
			       RESTARTbtnLabel, addBack, addRestart, hasASK);

			// A blank label spaces the content from the button panel, which is always added last.
			pnlAskAll.add("  ", new Label("   "));

			pnlAskAll.add(pnlOKBtn, null);

			scrlMain.doLayout();
			pnlMain.doLayout();
			pnlAskAll.doLayout();
			for (int pi = sameLineStart; pi < numPanel; pi++) {
				scrPanel[pi].doLayout();
			}
			pnlOKBtn.doLayout();
			OKPanel.doLayout();
			OptPanel.doLayout();
			UndoPanel.doLayout();
			RestartPanel.doLayout();
			pnlMain.doLayout();


			// Focus goes to the field chosen while building the ASK panels, otherwise to OK,
			// otherwise to Restart.
			if (setFocusTo != null) {
				setFocusTo.requestFocus();
			} else if (addOK) {
				btnAskDataIn.requestFocus();
			} else if (addRestart) {
				btnRestart.requestFocus();
			}

		} else {
			// Second pass. It rereads the same source and builds the components, so a file input
			// is read again here.
			ShowScreen(inputType, inputStr, showOK, turnOffNav, false);
		}

		// Only a screen with an OK button ends the first-question state, so Back and Restart can
		// appear from the following screen on.
		if (showOK) {
			firstQuestion = false;
		}

	}//end method ShowScreen


    private void setupButtonPanel(
        Panel targetPanel,
        String okButtonText,
        String undoText,
        String restartText,
        boolean tryUndo,
        boolean tryRestart,
        boolean recordUndo) {

        BorderLayout    qabLayout      = new BorderLayout();
        VerticalFlowLayout optPanLayout   = new VerticalFlowLayout();
        FlowLayout      OKPanLayout    = new FlowLayout();
        FlowLayout      UndoPanLayout  = new FlowLayout();
        FlowLayout      RestartPanLayout = new FlowLayout();
        FlowLayout      OneLinePanLayout = new FlowLayout();
        GridLayout      ButtonPanLayout = new GridLayout(3, 1, 0, 0);

        // Make product link label
        Component cvdLink = new Label("Acme GARVEZO");
        Font smallFont = new Font("Sanserif", Font.PLAIN, 9);

        // This method may run repeatedly on the same fields, so the target panel is emptied before
        // rebuilding, and the shared panels are emptied below.
        targetPanel.removeAll();
        cvdLink.setFont(smallFont);

        // Pick a label color that contrasts with the background; mid-range inverses fall back to black
        int backR = KB.getSysDefaultBackground().getRed();
        int backG = KB.getSysDefaultBackground().getGreen();
        int backB = KB.getSysDefaultBackground().getBlue();
        int diffR = 255 - backR;
        int diffG = 255 - backG;
        int diffB = 255 - backB;

        // Each channel is inverted. Only when all three inverses fall between 91 and 149
        // (backgrounds of 106 to 164) does the label go black. E.g. grey 128,128,128 inverts to
        // 127,127,127 and becomes black; 0,0,128 gives 255,255,127.
        if ((diffR > 90) && ( diffR < 150)) {
            if ((diffG > 90) && ( diffG < 150)) {
                if ((diffB > 90) && ( diffB< 150)) {
                    diffR = 0;
                    diffG = 0;
                    diffB = 0;
                }
            }
        }
        cvdLink.setForeground(new Color(diffR, diffG, diffB));
        cvdLink.setBackground(KB.getSysDefaultBackground());

        // Use border layout for the target panel
        targetPanel.setLayout(qabLayout);

        // make flow layout for buttons in bottom QAB panel
        OKPanel.setLayout(OKPanLayout);

        // make Ask Questions button
        btnAskDataIn = new Button(okButtonText);
        // The Ask button is created fresh on each call, so it carries only the listener added
        // below. The key listener lets keystrokes on it reach this applet.
        btnAskDataIn.addKeyListener(this);
        // If has Ask button and that is bottom button...
        if (addOK && addOKNotLast) {
            OKPanel.removeAll();
            OKPanel.add(btnAskDataIn);
        }
        else {
            OKPanel.removeAll();
        }

        // The OK row goes north and the Undo/Restart column goes east.
        targetPanel.add(OKPanel, BorderLayout.NORTH);

        // connect Ask Questions button to handling function
        OKActListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    btnAskDataIn_actionPerformed(e, "");
                }
            };
        btnAskDataIn.addActionListener(OKActListener);

        // Shape "Undo" and "Restart" buttons
        OptPanel.removeAll();
        OptPanel.setLayout(optPanLayout);
        targetPanel.add(OptPanel, BorderLayout.EAST);

        // No Undo button when there is nothing to go back to
        if (recordUndo && !doUndo) {
            if ((UndoAtPt == 0) || (UndoAvail == 0)) {
                tryUndo = false;
            }
        }

        // Should have a "Restart" button?
        if (tryRestart) {
            // does button have a label?
            if (restartText.length() > 0) {

                // If so, may need to add button to panel (every defined button has to have a panel)
                btnRestart.setLabel(restartText);
                RestartPanel.setLayout(RestartPanLayout);
                // if no other buttons...
                if (!addOK) {
                    // add it to OK button panel
                    OKPanel.removeAll();
                    // With no Ask button, Restart takes the bottom row alone.
                    OKPanel.add(btnRestart);
                }
                // else if OK button is in one line too...
                else if (btnInOneLine) {
                    // add it to OK button panel
                    OKPanel.add(btnRestart);
                }
                // else if OK button is not in one line
                else {
                    // add it to Restart panel
                    RestartPanel.add(btnRestart);
                }
                // if button not in one line, add Restart panel to choice panel
                if (!btnInOneLine) {
                    // In one-line mode the Restart button already sits in the OK row, so its own
                    // panel is left out.
                    OptPanel.add(RestartPanel);
                }

                // Connect Restart button to handling function. The button is the same on every
                // screen, so the previous screen's listeners are dropped first.
                btnRestart.removeActionListener(RestartActListener);
                btnRestart.removeKeyListener(this);
                RestartActListener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            btnRestart_actionPerformed(e);
                        }
                    };
                btnRestart.addActionListener(RestartActListener);
                btnRestart.addKeyListener(this);
            } // if restart defined

        } // if tryRestart

        // Should have an "Undo" button?
        if (tryUndo) {
            // does Undo button have a label?
            if (undoText.length() > 0) {

                // If so, may need to add button to panel (every defined button has to have a panel)
                btnUndo.setLabel(undoText);
                // if all buttons defined for one line
                if (btnInOneLine) {
                    // add it to OK button panel
                    OKPanel.add(btnUndo);
                }
                // otherwise
                else {
                    // add it to Undo panel and add Undo panel to choice panel
                    UndoPanel.setLayout(UndoPanLayout);
                    UndoPanel.add(btnUndo);
                    OptPanel.add(UndoPanel);
                }

                // Connect Undo button to handling function, dropping the previous screen's listeners
                btnUndo.removeActionListener(UndoActListener);
                btnUndo.removeKeyListener(this);
                UndoActListener = new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            btnUndo_actionPerformed(e);
                        }
                    };
                btnUndo.addActionListener(UndoActListener);
                btnUndo.addKeyListener(this);

            } // if Undo defined

        } // if tryUndo

        // add product link label unless it is allowed and chosen to be left out
        if ((addGarvezoLink) || !(allowNoCVDMsg)) {
            // add it to choice panel, below buttons, so it is always last on the screen
            OptPanel.add(cvdLink);
            // The component name carries the link target for the mouse listener, the same way the
            // link and image builders attach theirs.
            cvdLink.setName("http://www.acme.example");
            cvdLink.addMouseListener(MouseEars);
        }

        // align panels
        UndoPanel.doLayout();
        RestartPanel.doLayout();

        // Record the KB state as a new undo point
        if (recordUndo && !doUndo) {
            UndoAtPt += 1;

            // UndoSet is used as a ring: the counter grows without bound while the slot wraps.
            // E.g. with UndoMaxAlloc 5, point 7 lands in slot 2. The counter is raised before the
            // copy, so the first recorded point fills slot 1 rather than 0.
            KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
        }

    } // setupButtonPanel





    /**
     * Splits on every tab and keeps empty pieces: "a\t\tb\t" gives "a", "", "b", "". A string
     * without tabs, including "", comes back as a single element. Counting first sizes the array
     * exactly.
     */
    public String[] BreakOnTabs(String inStr) {
        // returns input string into 1 or more strings by cutting on tabs in instr
        // If inStr has no tabs, returns 1 substring

        int tabCount = 1;
        int tabPtr = inStr.indexOf("\t");
        while (tabPtr > -1) {tabCount = tabCount + 1; tabPtr = inStr.indexOf("\t", tabPtr + 1);}
        String[] retStrings = new String[tabCount];
        tabPtr = inStr.indexOf("\t");
        int tabCt = 0;
        int stPtr = 0;
        while (tabPtr > -1) {
            retStrings[tabCt] = inStr.substring(stPtr, tabPtr);
            stPtr = tabPtr + 1;
            tabPtr = inStr.indexOf("\t", tabPtr + 1);
            tabCt = tabCt + 1;
        }
        retStrings[tabCt] = inStr.substring(stPtr);

        return retStrings;
    } // BreakOnTabs




    public int MinVal(int a, int b) {
        // returns smaller of a and b
        if (a < b) {
            return a;
        }
        else {
            return b;
        }
    } // MinVal




    private void buildLinkPanel(String linkText, String tStyle, String thisLink, Panel panel2) {

        // Build label for link text
        Label text1e = new Label();
        text1e.setFont(new Font("Sanserif", Font.PLAIN, 10));
        applyLabelStyle(text1e, tStyle);
        // Text width leaves a 50-pixel margin, giving 650 with the default width of 700.
        int thisWidth = appletWidth - 50;

        // result not used; syntax errors are reported through ShowTrace
        ParseStr(linkText, false, 2);

        int spc = 0;

        // never taken: the complex panel builder is always used
        if (spc != 0) {
            FlowLayout fl1 = new FlowLayout( 0, 10, 0);
            applyLayoutStyle(fl1, tStyle, "" );
            panel2.setLayout(fl1);
            applyPanelStyle(panel2, tStyle);
            panel2.add(text1e);

            // Attach the link to the label
            if (thisLink.length() > 0) {
                String trimLink = thisLink.trim();
                if (trimLink.charAt(0) == '"') {
                    int lastQuote = trimLink.indexOf('"', 1);
                    if (lastQuote > -1) {
                        text1e.setName(thisLink.substring(0, lastQuote));
                        text1e.addMouseListener(MouseEars);
                    }
                    else {
                        ShowTrace("ERROR: No closing quote on link " + linkText);
                    }
                }
                else {
                    ShowTrace("ERROR: Invalid syntax on link " + linkText);
                }
            }
        }
        else {
            BuildComplexTEXTPanel(linkText, tStyle, thisLink, thisWidth, -1, panel2);
        }

    } // buildLinkPanel




    // Returns false if could not build it
    private boolean buildImagePanel(String imageName, String cStyle, String thisLink, Panel panel5, boolean doRaiseError) {

        // Add image and allow for JPEG to raise error if its missing
        FlowLayout oneImage = new FlowLayout(0, 10, 0);
        applyLayoutStyle(oneImage, cStyle, "" );
        panel5.setLayout(oneImage);
        applyPanelStyle(panel5, cStyle);

        JPGimage jpegImage;
        try {
            // Returns false only when the image cannot be made. doRaiseError chooses between ERROR
            // and WARNING in the trace.
            jpegImage = new JPGimage(imageName, doRaiseError, this);
            panel5.add(jpegImage);
        }
        catch (Exception ex) {
            String typeOfTraceErr = "";
            if (doRaiseError) {typeOfTraceErr = "ERROR: ";} else {typeOfTraceErr =  "WARNING: ";}
            ShowTrace(typeOfTraceErr + "Could not find or access: " + imageName);
            return false;
        }

        // Attach the link to the image
        if (thisLink.length() > 0) {
            String trimLink = thisLink.trim();
            if (trimLink.charAt(0) == '"') {
                int lastQuote = trimLink.indexOf('"', 1);
                if (lastQuote > -1) {
                    jpegImage.setName(thisLink.substring(0, lastQuote));
                    jpegImage.SetLink(trimLink.substring(1, lastQuote));
                    jpegImage.addMouseListener(MouseEars);
                }
                else {
                    ShowTrace("ERROR: No closing quote on link " + imageName);
                }
            }
            else {
                ShowTrace("ERROR: Invalid syntax on link " + imageName);
            }
        }

    return true;
    } // buildImagePanel




    /**
     * Returns the string with substitutions made so far when a bracket is unclosed or a name is
     * unknown.
     */
    public String ParseStr(String strToParse, boolean makeURLfriendly, int allowCnstVar) {
        // substitutes variable names in brackets with their values
        // allowCnstVar = 2 then replace [[name]] (optionally followed by BEFORE:/AFTER: format text and ])
        // allowCnstVar = 1 then do the [[ ]] pass first, then replace [name]
        String s = strToParse;
        String newStr = "";
        String theVal = "";
        String tsEnd = "";
        String tsBegin = "";
        int beginSearchFor = 0;

        boolean foundBegEnd = false;
        int StrLen  = 0;
        boolean doURLEncode   = makeURLfriendly;

        // If double parse...
        if (allowCnstVar == 1) {
            // Replace double-bracket variables first
            strToParse = ParseStr(strToParse, makeURLfriendly, 2);
        }

        // Parse string for variables surrounded by [ and ]
        while (foundBegEnd == false) {

          // prepare to look for [ or [[
          if (allowCnstVar == 2) {
              beginSearchFor = strToParse.indexOf("[[");
          }
          else {
              beginSearchFor = strToParse.indexOf("[");
          }

          if (beginSearchFor == -1) {
              foundBegEnd = true;
          }

          // While there is a variable to replace...
          while (beginSearchFor > -1) {

            // find the closing ]
            int endSearchFor1 = strToParse.indexOf("]", beginSearchFor);

            int endSearchFor2 = endSearchFor1;

            // if we have a ]] find out where it is
            if (allowCnstVar == 2) {
                endSearchFor2 = strToParse.indexOf("]", endSearchFor1 + 1);
            }

            // Quit if no closure found
            if(endSearchFor1 == -1){
              if (allowCnstVar == 2){
                ShowTrace("ERROR: No closing ]] found: " + s);
              }
              else{
                ShowTrace("ERROR: No closing ] found: " + s);
              }
              // On an unclosed bracket the string is returned as it stands, keeping any
              // substitutions already made. The trace quotes the original input.
              return strToParse;
            }

            // see if we have a format string
            if ((allowCnstVar == 2) && (endSearchFor2 > (endSearchFor1 + 1))) {
                tsEnd = strToParse.substring(endSearchFor1 + 1, endSearchFor2);
                StrLen = tsEnd.length();

                // is the format string before, after or before and after?
                // If has before...
                int iStartBefore = tsEnd.toUpperCase().indexOf("BEFORE:");
                if (iStartBefore > -1) {
                // If has after too...
                    int iStartAfter = tsEnd.toUpperCase().indexOf("AFTER:");
                    if (iStartAfter == -1) {
                        // With BEFORE: alone, everything past its seven characters becomes the
                        // prefix and the suffix is cleared.
                        tsBegin = tsEnd.substring(7);
                        tsEnd = "";
                    }
                    else {
                      // BEFORE: must come ahead of AFTER:. E.g. "BEFORE:($AFTER:)" gives prefix
                      // "($" (index 7 to 9) and suffix ")" (from 15).
                      tsBegin = tsEnd.substring(iStartBefore + 7, iStartAfter);
                      tsEnd = tsEnd.substring(iStartAfter + 6);
                    }
                }
                else {
                    // Format text with neither keyword stays whole as the suffix.
                    int iStartAfter = tsEnd.toUpperCase().indexOf("AFTER:");
                    if (iStartAfter > -1) {
                        tsBegin = "";
                        tsEnd = tsEnd.substring(iStartAfter + 6);
                    }
                }
            }
            else {
                StrLen = 0;
                tsEnd = "";
                tsBegin = "";
            }

            // convert escaped \n, \t and \r in the format strings
            tsEnd   = replace(tsEnd  , "\\n", "\n");
            tsBegin = replace(tsBegin, "\\n", "\n");
            tsEnd   = replace(tsEnd  , "\\t", "\t");
            tsBegin = replace(tsBegin, "\\t", "\t");
            tsEnd   = replace(tsEnd  , "\\r", "\r");
            tsBegin = replace(tsBegin, "\\r", "\r");
            String preVar = strToParse.substring(0, beginSearchFor);
            // allowCnstVar doubles as the width of the opening bracket and of the closing one.
            // E.g. "a[[X]]b": begin 1, first ] at 4, second ] at 5, key "X" from 3 to 4, and the
            // rest starts at 4 + 2 + 0 = 6, giving "b". When there is format text, StrLen skips
            // over it as well.
            String postVar = strToParse.substring(endSearchFor1 + allowCnstVar + StrLen);
            String foundKey = strToParse.substring(beginSearchFor + allowCnstVar, endSearchFor1);

            // '*' prefix: only substitute when the variable has a value
            boolean asteriskPrefix = false;
            if (foundKey.charAt(0) == '*') {
                asteriskPrefix = true;
                foundKey = foundKey.substring(1);
            }

            // Lookup the variable
            Variable foundVar = KB.FindVar(foundKey, true, true);

            // Not a variable: check the special keys
            if (foundVar == null) {
                // pad with spaces so the prefix compares are safe
                String foundKey6 = foundKey + "                ";
                newStr = ""; // each special key builds its own list

                // ~INPUT: values the user was asked for
                if (foundKey6.substring(0, 6).equalsIgnoreCase("~INPUT")) {
                    // Variables and AskedValues are indexed in parallel starting at 1, and slot 0
                    // is never read.
                    for (int k = 1; k < KB.getVars().length; k++) {
                        if (AskedValues[k].getHasBeenAsked()) {
                            // start new list or add tab
                            if (newStr.length() > 0) {
                                newStr += "\t";
                            }

                            // create continuous val
                            if (KB.getVars()[k].getVType() == Variable.CONTINUOUS) {
                                // ~INPUT entries are tab-separated. Continuous ones read "[name]
                                // value" without format text, while lists give the selected value
                                // numbers, e.g. values 1 and 3 of Color give "[Color] 1 3".
                                newStr = newStr + "[" + KB.getVars()[k].getName() + "] " + AskedValues[k].getStrValue();
                            }
                            // Or create SLDL value
                            else {
                                String mchoicevs = "";
                                for (int k2 = 1; k2 <= KB.getVars()[k].getSLDLNumValues(); k2++) {
                                    if (AskedValues[k].getSLDLdata(k2)) {
                                        mchoicevs += " " + k2;
                                    }
                                }
                                newStr = newStr + tsBegin + "[" + KB.getVars()[k].getName() + "] " + mchoicevs.trim() + tsEnd;
                            }
                        }
                    }

                    // Replace variables with their full string values
                    theVal = newStr;

                    // A key containing URL anywhere turns encoding on. The flag is never cleared
                    // during this call, so every later substitution is encoded too.
                    if (foundKey6.toUpperCase().indexOf("URL") > -1) {
                        doURLEncode = true;
                    }

                }

                else if (foundKey6.substring(0, 5).equalsIgnoreCase("~DATA")) {

                    for (int k = 1; k < KB.getVars().length; k++) {
                        if (KB.getVars()[k].HasAValue(true)) {
                            // Only continuous and list variables that have a value are listed.
                            // Other types are skipped even when set.
                            if ( (KB.getVars()[k].getVType() == Variable.CONTINUOUS) || (KB.getVars()[k].getVType() == Variable.STATICLIST) || (KB.getVars()[k].getVType() == Variable.DYNAMICLIST) ) {

                                // start new list or add tab
                                if (newStr.length() > 0) {
                                    newStr += "\t";
                                }

                                if (KB.getVars()[k].getVType() == Variable.CONTINUOUS) {

                                    // create continuous (w/ brackets)
                                    newStr = newStr + "[" + KB.getVars()[k].getName() + "] ";

                                    // create cont. val as num, date, or string
                                    if (KB.getVars()[k].getCNType() == Variable.NUMERICVAL) {
                                        // Double.toString prints whole numbers with a fraction,
                                        // e.g. 5 becomes "5.0".
                                        Double numFormat = new Double(KB.getVars()[k].getRunCONTNumValue());
                                        newStr = newStr + tsBegin + numFormat.toString() + tsEnd;
                                    }
                                    else if (KB.getVars()[k].getCNType() == Variable.STRINGVAL) {
                                        newStr = newStr + tsBegin + KB.getVars()[k].getRunCONTStringValue() + tsEnd;
                                    }
                                    else if (KB.getVars()[k].getCNType() == Variable.DATEVAL) {
                                        newStr = newStr + tsBegin + KB.getVars()[k].getRunCONTDateValue().toString() + tsEnd;
                                    }
                                }

                                // Or create SLDL value
                                else if ( (KB.getVars()[k].getVType() == Variable.STATICLIST) || (KB.getVars()[k].getVType() == Variable.DYNAMICLIST) ) {
                                    String mchoicevs = "";
                                    for (int k2 = 1; k2 <= KB.getVars()[k].getSLDLNumValues(); k2++) {
                                        if (KB.getVars()[k].getSLValues()[k2].isSelected()) {
                                            mchoicevs += " " + k2;
                                        }
                                    }
                                newStr = newStr + tsBegin + "[" + KB.getVars()[k].getName() + "] " + mchoicevs.trim() + tsEnd;
                                }
                            }
                        }
                    }

                    // Replace variables with their full string values
                    theVal = newStr;

                    if (foundKey6.toUpperCase().indexOf("URL") > -1) {
                        doURLEncode = true;
                    }

                }

                else if (foundKey6.substring(0, 11).equalsIgnoreCase("~USER_INPUT")) {
                    int k = 1;
                    boolean firstTime;
                    for (k = 1; k < KB.getVars().length; k++) {
                        if (KB.getVars()[k].HasAValue(true)) {
                            if ( (KB.getVars()[k].getVType() == Variable.CONTINUOUS) || (KB.getVars()[k].getVType() == Variable.STATICLIST) || (KB.getVars()[k].getVType() == Variable.DYNAMICLIST) ) {
                                if (KB.getVars()[k].getVType() == Variable.CONTINUOUS) {

                                    // prompt of the variable
                                    newStr = newStr + tsBegin + KB.getVars()[k].getPromptToUse() + " " ;


                                    if (KB.getVars()[k].getCNType() == Variable.NUMERICVAL) {
                                        Double numFormat = new Double(KB.getVars()[k].getRunCONTNumValue());
                                        newStr = newStr + numFormat.toString() +  tsEnd;
                                    }
                                    else if (KB.getVars()[k].getCNType() == Variable.STRINGVAL) {
                                        newStr = newStr + tsBegin + KB.getVars()[k].getRunCONTStringValue() + tsEnd;
                                    }
                                    else if (KB.getVars()[k].getCNType() == Variable.DATEVAL) {
                                        newStr = newStr + tsBegin + KB.getVars()[k].getRunCONTDateValue().toString() + tsEnd;
                                    }
                                }

                                // Or create SLDL value
                                else if ( (KB.getVars()[k].getVType() == Variable.STATICLIST) || (KB.getVars()[k].getVType() == Variable.DYNAMICLIST) ) {
                                    String mchoicevs = "";
                                    firstTime = true;
                                    // Selected values are joined with AND after the prompt, e.g.
                                    // "red AND blue". List value numbers run from 1 to
                                    // getSLDLNumValues.
                                    for (int k2 = 1; k2 <= KB.getVars()[k].getSLDLNumValues(); k2++) {
                                        if (KB.getVars()[k].getSLValues()[k2].isSelected()) {
                                            if (firstTime == false) {
                                                mchoicevs += " AND " + KB.getVars()[k].getValueTextToUse(k2);
                                            }
                                            else {
                                                 mchoicevs += " " + KB.getVars()[k].getValueTextToUse(k2);
                                                 firstTime = false;
                                            }
                                        }
                                    }
                                    // prompt of the variable followed by the selected values
                                    newStr = newStr + tsBegin + KB.getVars()[k].getPromptToUse() + " " + mchoicevs.trim() + tsEnd;
                                }
                            }
                        }
                    } // do next variable

                    // Replace variables with their full string values
                    theVal = newStr;

                    if (foundKey6.toUpperCase().indexOf("URL") > -1) {
                        doURLEncode = true;
                    }
                }
                else {
                    // No match
                    // The name alone: the error screen parses its text again, so quoting s, which
                    // holds the unknown [[name]], would raise this error again without end.
                    ShowTrace("ERROR: Unknown variable: " + foundKey);
                    // An unknown name ends the parse the same way: earlier substitutions are kept
                    // and the rest is left unparsed.
                    return strToParse;
                }

            }
            else {
                if (asteriskPrefix) {
                    // Take error as "" on value...
                    try {
                        // With the '*' prefix, an unset variable yields "" instead of a fetched
                        // value. A property counts only when it follows a name (index above 0):
                        // .STATUS, .PROMPT, .MAX on dynamic lists, and collections holding at
                        // least one item.
                        if ((foundVar.isRunValAsked()) || (foundVar.isUseInitialize()) || (foundVar.isRunValueAssigned())
                            || (foundKey.toUpperCase().indexOf(".STATUS") > 0)
                            || ( ((foundVar.getVType() == Variable.DYNAMICLIST) && (foundKey.toUpperCase().indexOf(".MAX") > 0)))
                            || ( ((foundVar.getVType() == Variable.COLLECTION) && (foundVar.getRunCOLnumInList() > 0)))
                            || (foundKey.toUpperCase().indexOf(".PROMPT") > 0)
                            ) {
                            theVal = foundVar.GetStringValueOfVar(foundKey, false, tsBegin, tsEnd);
                        }
                        else {
                            theVal = "";
                        }
                        // don't consider format indicators for substitution
                        tsBegin = "";
                        tsEnd = "";
                    }
                    catch(Exception ex) {
                        theVal = "";
                    }
                }

                // Or have an ordinary variable...
                else {
                    // Take error as "" on value...
                    try {
                        // ...without a property...
                        if (foundKey.indexOf('.') < 0) {
                            theVal = foundVar.GetVariableValue(foundKey, true, true, true, false, tsBegin, tsEnd);
                        }
                        else {
                            // ... or with a property reference
                            theVal = foundVar.GetVariableValue(foundKey, true, true, false, false, tsBegin, tsEnd);
                        }
                        // don't consider format indicators for substitution
                        tsBegin = "";
                        tsEnd = "";
                    }
                    catch(Exception ex) {
                        theVal = "";
                    }
                }
            }

            // If anything found for replacement...
            if (theVal.length() > 0) {
                // add any formatting text around result value
                theVal = tsBegin + theVal + tsEnd;
            }

            // If need to URL-ize...
            if (doURLEncode) {
                // The one-argument encode uses the platform default charset and turns spaces into
                // '+'.
                theVal = URLEncoder.encode(theVal);
            }

            // Put the value in place of the variable
            strToParse = preVar + theVal + postVar;

            // keep parsing for more variables
            if (allowCnstVar == 2) {
                // Within one sweep the search resumes after the inserted value, so that value is
                // not rescanned until the next sweep.
                beginSearchFor = strToParse.indexOf("[[", preVar.length() + theVal.length());
            }
            else {
                beginSearchFor = strToParse.indexOf("[", preVar.length() + theVal.length());
            }
          }
        } // while variables remain

        // Return string with variables replaced with their values
        return strToParse;
    } // ParseStr

    // ************************************************************************************
    // Replaces every occurrence of a character with a string
    private String replaceChar (String src, char oldCh, String newCh)
       {
       int idx;
       String pre;
       String post;
       String sorc=src;
       
       idx = sorc.indexOf(oldCh);
       while (idx > -1)
         {
         pre = sorc.substring(0,idx);
         post = sorc.substring(idx+1);
         sorc=pre+newCh+post;
         idx = sorc.indexOf(oldCh);
         }
       return sorc;
       }

    // ************************************************************************************
    public void BuildComplexTEXTPanel(  String strText,
                                        String strFormat,
                                        String strName,
                                        int iWidth,
                                        int iPad,
                                        Panel panel)
   {
   VerticalFlowLayout TBPVL = new VerticalFlowLayout (0, 0,0, true,true);
   int iLine=0;
   int iImage=-1;
   String strAfter="";
   String strRest;
   int idx;
   JPGimage imgPage=null;
   String sURL="";
   char[] charArray;
   FontMetrics fmLocal=null;
   int iPlace;
   int i;
   String strWip;
   String strLocal=new String("");
   boolean bWrap;
   Label lblAny;
   int iWidMax;
   int iAnchor;
   String strSection;
   String strTail=new String("     ");
   Long lWidth;
   TextArea taText;
   
   Font fd;
   // Default usable line width leaves 150 pixels of margin, e.g. iWidth 600 gives 450; a positive
   // WIDTH= in the format overrides it.
   iWidMax=iWidth-150;
   // format string if necessary
   strRest=ParseStr(strText, false, 2);      
   // Empty text becomes two spaces so the loop below still runs and emits one row.
   if (strRest.length()==0) strRest="  ";
   
   applyLayoutStyle(TBPVL,strFormat,"");
   // A negative iPad keeps the gap the format set.
   if (iPad > -1) TBPVL.setHgap(iPad);
   panel.setLayout(TBPVL);
   applyPanelStyle(panel,strFormat);
   Panel TBLRow=new Panel();
   FlowLayout TBLRowLO=new FlowLayout(FlowLayout.LEFT,0,0);
   TBLRow.setLayout(TBLRowLO);
   // Every row panel is recorded in scrPanel, so the array must have room for each row this method
   // creates.
   scrPanel[numPanel++]=TBLRow;
   applyLayoutStyle(TBLRowLO,strFormat,"");
   TBLRowLO.setHgap(0);

   String strSelect = "";
   if (strName.length() > 0)
       strSelect = new String(strName).trim();
              
   strRest=new String (strRest);
   while (strRest.length() > 0)   // process "request"
         {
         strWip=strRest;
         // strRest stays empty unless a closing tag is found, so an unclosed <A or <IMG is shown
         // as plain text and ends the loop.
         strRest=strAfter="";
         strSection="";
         
         // Whichever of <A and <IMG comes first splits off the plain text before it.
         iAnchor=strWip.indexOf("<A");
         iImage=strWip.indexOf("<IMG");
      
         if ((iAnchor > -1) && ((iImage==-1) || (iAnchor < iImage)))
            {
            strAfter="</A>";
            idx=strWip.indexOf(strAfter,iAnchor);
            if (idx > -1)
               {
               strRest=strWip.substring(idx+strAfter.length());
               // Skips "<A"; the section holds attributes and link text, e.g. HREF="x.html">Go.
               strSection=strWip.substring(iAnchor+2,idx).trim();
               strWip=strWip.substring(0,iAnchor);
               }
            }
         else if ((iImage>-1) && ((iAnchor==-1) || (iImage<iAnchor)))
                 {
                 strAfter=">";
                 idx=strWip.indexOf(strAfter,iImage);
                 if (idx > -1)
                    {
                    strRest=strWip.substring(idx+strAfter.length());
                    // Skips "<IMG"; the section holds its attributes, e.g. SRC="a.jpg".
                    strSection=strWip.substring(iImage+4,idx).trim();
                    strWip=strWip.substring(0,iImage);
                    }
                 }

     // --------------------------- BUILD STATIC TEXT
           if ((strFormat.toUpperCase().indexOf("TEXTAREA")>-1) && (strWip.length()>0))
                  {
                  taText=buildTextArea(strWip,strFormat);
                  TBLRow.add(taText);
                  if (strSelect.length() > 0)
                     {
                     taText.setName(strSelect);
                     taText.addMouseListener(MouseEars);
                     }
                  strWip="";
                  panel.add(TBLRow);
                  TBLRow=new Panel();
                  TBLRow.setLayout(TBLRowLO);
                  scrPanel[numPanel++]=TBLRow;
                  iLine=0;
                  }

           // Uses the last WIDTH= in the format; substring(6) skips "WIDTH=", so "WIDTH=300 BOLD"
           // gives 300. Text that is not a number throws from new Long.
           int iWid=strFormat.toUpperCase().lastIndexOf("WIDTH=");
           if (iWid > -1)
            {
            strLocal=strFormat.substring(iWid).trim();
            int iSpace = strLocal.indexOf(" ");
            if (iSpace > -1)
                strLocal = strLocal.substring(6,iSpace);
            else strLocal = strLocal.substring(6);
            lWidth=new Long(strLocal);
            if (lWidth.intValue() > 0)
               iWidMax=lWidth.intValue();
             }
         fd=new Font("Sanserif",Font.PLAIN,10);
         lblAny=new Label("x");
         lblAny.setFont(fd);
         applyLabelStyle(lblAny,strFormat);
         // Metrics come from a probe label carrying the same format, so widths match the labels
         // built below.
         fmLocal=lblAny.getFontMetrics(lblAny.getFont());

         // lay out the text one line at a time, wrapping at spaces
         while (strWip.length() > 0)
               {
               charArray = strWip.toCharArray();
               strLocal = "";
               
               // measure next word; prepare to wrap if necessary
               i           = 0;
               // 32 is the space character; with no space, iPlace 0 makes the loop below measure
               // an empty prefix.
               iPlace      = strWip.indexOf(32,i);
               if (iPlace == -1) iPlace = 0;
               bWrap       = false;
               // Wrapping happens only when the whole remaining text is wider than what is left of
               // the current row.
               if (fmLocal.charsWidth(charArray,0,strWip.length()) > iWidMax - iLine)
                                                 bWrap = true;

               if (bWrap)
                  {
                  // Moves i to the last space whose prefix still fits the row.
                  while (fmLocal.charsWidth(charArray,0,iPlace) <= iWidMax - iLine)
                        {
                        i=iPlace;
                        iPlace=strWip.indexOf(32,i+1);
                        if (iPlace > -1)
                            fmLocal.charsWidth(charArray,0,iPlace);
                        else break;
                        }

                  // A first word wider than the row takes the row whole.
                  if ((i == 0) && (strWip.charAt(0) != ' '))
                     i = (strWip.indexOf(32) > -1) ? strWip.indexOf(32) : strWip.length();
                  // text up to the last space that still fits
                  strLocal = strWip.substring(0,i);
                  // i+1 drops the space at the break.
                  strWip   = strWip.substring(Math.min(i+1,strWip.length()));
                  }
               else
                  {
                  strLocal = strWip;
                  strWip   = "";
                  }
               lblAny = new Label (strLocal,Label.CENTER);
               fd=new Font("Sanserif",Font.PLAIN,10);
               lblAny.setFont(fd);
               applyLabelStyle(lblAny,strFormat);
               lblAny.doLayout();
               TBLRow.add(lblAny,-1);
               if (strSelect.length()>0)
                  {
                  lblAny.setName(strSelect);
                  lblAny.addMouseListener(MouseEars);
                  }
               // A wrapped line closes its row; otherwise the width is kept so a following link or
               // image continues on the same row.
               if (bWrap)
                  {
                  panel.add(TBLRow);
                  TBLRow=new Panel();
                  scrPanel[numPanel++]=TBLRow;
                  iLine=0;
                  TBLRow.setLayout(TBLRowLO);
                  }
               else iLine+=fmLocal.stringWidth (strLocal);
                 
               }
           
            if (strSection.length() > 0)
               {
               strLocal=strSection;
               if (strLocal.substring(0,5).equalsIgnoreCase("HREF="))   // link follows
                 {
                 strLocal=strLocal.substring(5).trim();
                 iAnchor=strLocal.indexOf('"');
                 sURL="";
                 if (iAnchor > -1)
                    {
                    idx=strLocal.indexOf('"',iAnchor+1);
                    if (idx > -1)
                       {
                       sURL=strLocal.substring(iAnchor+1,idx);
                       strLocal=strLocal.substring(idx+1);
                       strLocal=strLocal.trim();
                       }
                   }

                 // Only a quoted URL followed by '>' produces a link.
                 if (sURL.length() > 0)   // well formed string up to this point?
                    {
                    if (strLocal.charAt(0) == '>')
                       {
                       // Five trailing spaces make sure the four-character check below has enough
                       // characters even for short link text; they are trimmed again before use.
                       strLocal=strLocal.substring(1).trim()+strTail;
                       if (strLocal.substring(0,4).equalsIgnoreCase("<IMG"))
                           {
                           strLocal=strLocal.trim();
                           
                           // The image path is the first quoted value inside the IMG tag.
                           iAnchor=strLocal.indexOf('"');
                           if (iAnchor > -1)
                              {
                              idx=strLocal.indexOf('"',iAnchor+1);
                              if (idx > -1)
                                 {
                                 strLocal=strLocal.substring(iAnchor+1,idx);
                                 strLocal=strLocal.trim();
                                 try {
                                     imgPage=new JPGimage(strLocal,true,this);
                                     TBLRow.add(imgPage);
                                     // The image carries the link URL and the shared mouse
                                     // listener.
                                     imgPage.SetLink(sURL);
                                     imgPage.addMouseListener(MouseEars);
                                     iLine+=imgPage.getMyWidth();
                                     }
                                 catch (Exception e) {ShowTrace("ERROR: Can't find or add image "+strLocal);}
                                 }
                              }
                           }
                     else
                           {
                           strLocal=strLocal.trim();
                           lblAny= new Label (strLocal,Label.CENTER);
                           fd=new Font("Sanserif",Font.PLAIN,10);
                           lblAny.setFont(fd);
                           applyLabelStyle(lblAny,strFormat);

                           // Link text is never split; if it does not fit, it starts a new row.
                           if (fmLocal.stringWidth(strLocal) > iWidMax - iLine)
                              {
                              panel.add(TBLRow);
                              TBLRow=new Panel();
                              TBLRow.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
                              scrPanel[numPanel++] = TBLRow;
                              iLine=0;
                              }
   
                           TBLRow.add(lblAny);
                           iLine+=fmLocal.stringWidth (strLocal);
                           lblAny.setForeground(Color.blue);
                           // Blue marks the label as a link, and its component name holds the URL.
                           lblAny.setName(sURL);
                           lblAny.addMouseListener(MouseEars);                       
                           }
                       }
                    }
                 }
                else if (strLocal.substring(0,3).equalsIgnoreCase("SRC"))
                        {
                        iAnchor=strLocal.indexOf('"');
                        if (iAnchor > -1)
                           {
                           idx=strLocal.indexOf('"',iAnchor+1);
                           if (idx > -1)
                              {
                              strLocal=strLocal.substring(iAnchor+1,idx);
                              strLocal=strLocal.trim();
                              try {
                                  imgPage=new JPGimage(strLocal,true,this);
                                  TBLRow.add(imgPage);
                                  iLine+=imgPage.getMyWidth();
                                  }
                              catch (Exception e) {ShowTrace("ERROR: Can't find or add image "+strLocal);}
                              }
                          }
                         }
                 }
                 
           }
         
   // Adds the last, partly filled row.
   panel.add(TBLRow);

    return;
    }

     
    // Builds a TextArea from the TEXTAREA=rows,cols,wrap,scroll format option
    private TextArea buildTextArea(String strWip, String strFormat)
       {
       int rows=5;
       int cols=50;
       int wrap=0;
       int scroll=0;
       int lposa, lpos;
       String fsRest;
       int aOn;
       TextArea taText;
       Long lNum;
       
       lposa = strFormat.lastIndexOf("TEXTAREA=");
       if (lposa > -1)
          {
          fsRest = strFormat.substring(lposa+9);
          lpos = fsRest.indexOf(',');
          if (lpos > -1)
             {
             lNum = new Long(fsRest.substring(0,lpos));
             rows = lNum.intValue();
             fsRest = fsRest.substring(lpos+1);
             lpos=fsRest.indexOf(',');
             if (lpos > -1)
                {
                lNum = new Long(fsRest.substring(0,lpos));
                cols = lNum.intValue();
                fsRest = fsRest.substring(lpos+1);
                lpos=fsRest.indexOf(',');
                if (lpos > -1)
                   {
                   String wrapStr=fsRest.substring(0,lpos);
                   if (wrapStr.equalsIgnoreCase("TRUE")) wrap = 1;
                   // scroll is everything after the third comma, so it counts as TRUE only when it
                   // ends the format string.
                   String scrollStr=fsRest.substring(lpos+1);
                   if (scrollStr.equalsIgnoreCase("TRUE")) scroll = 1;                   
                   }
                }
             }
          }
        // Values are the AWT TextArea constants: 0 both scrollbars, 1 vertical only, 2 horizontal
        // only, 3 none.
        aOn=3;
        if (wrap == 1) aOn=2;
        if (scroll == 1) aOn=1;
        if ((wrap == 1) && (scroll == 1)) aOn=0;
        
        taText=new TextArea(strWip,rows,cols,aOn);
        Font fd=new Font("Sanserif",Font.PLAIN,10);
        taText.setFont(fd);    
        applyLabelStyle(taText,strFormat);
        return taText;
        }


    /**
     * Builds the ask controls for one variable into scrnPanel and records every created panel and
     * control in this applet's screen arrays. With GetMetaDataOnly it only parses the prompt and
     * value texts.
     */
    public void BuildScrASKPanel(String VarName, Panel scrnPanel, boolean GetMetaDataOnly) {
        //Builds - Selection Panel
        Button[] OpButton = null;
        FlowLayout flowLayout1 = null;
        GridLayout grdLayout1 = null;
        Color findBColColor;
        Color findCrntFColor;
        Panel pnlList = null;
        TextField TxtValue = null;
        TextArea TxtArea = null;

        CheckboxGroup cbGroup = null;
        Checkbox[] scrnboxList = null;

        Panel topGridPanel = null;

        Variable currVar;

        VerticalFlowLayout verticalLayout;
        FlowLayout promptLayout;
        FlowLayout ASKLayout;

        int CTRLW = 25;
        int CTRLR = 1;
        String ctrlW;
        String ctrlR;

        int selCount = 0;

        int VarNum;

        //0 value represents unchoosen.
        int defaultValueNum = 0;

        String defaultValueText = "";

        // Find Varable in KV
        currVar = KB.FindVar(VarName, true, true);

        // An unknown variable adds nothing to the screen.
        if (currVar == null) {
            ShowTrace("ERROR: Unknown variable in Ask Screen: " + VarName);
            return;
        }

        // Returns before any component is created or any counter moves, so the screen's arrays are
        // untouched.
        if (GetMetaDataOnly) {
            //Only parse the prompt and the value texts
            String crntPromptText = currVar.getPromptToUse();
            ParseStr(crntPromptText, false, 2);
            if ((currVar.getVType() == Variable.STATICLIST) || (currVar.getVType() == Variable.DYNAMICLIST)) {
                for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                    ParseStr(currVar.getValueTextToUse(scn), false, 2);
                }
            }
            return;

        }

        VarNum = currVar.FindVarNumber();

        // For list types the default is stored as the first matching value number, still 1-based.
        // Other types keep the default as text.
        if (currVar.getDefaultValue().length() != 0) {
            if ((currVar.getVType() == Variable.STATICLIST) || (currVar.getVType() == Variable.DYNAMICLIST)) {
                if (currVar.FindValueNumArray(currVar.getDefaultValue()) != null) {
                    defaultValueNum = (currVar.FindValueNumArray(currVar.getDefaultValue()))[0];
                }
            } else {
                defaultValueText = currVar.getDefaultValue();
            }
        }

        // Clears the selected flag of every value, using indices 1 to getSLDLNumValues, before the
        // controls are built.
        if ((currVar.getVType() == Variable.STATICLIST) || (currVar.getVType() == Variable.DYNAMICLIST)) {
            for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                (currVar.getSLValues())[scn].setSelected(false);
            }
        }

        //If Overlay then the options are the text themselves
        if (currVar.getApp_AskWith() == 7) {
            //Create an extra panel because special formatting may be required
            Panel OvlyPanel = new Panel();
            scrPanel[numPanel++] = OvlyPanel;
            addOKNotLast = false;
            if (currVar.getImageMap().length() > 0) {
                String DocLnk2 = "\"" + "GARVEZO IMAGE MAP: " + currVar.getIndex() +
                    "\"";
                buildImagePanel(currVar.getImageMap(), KB.getVarDefaultValueFormat() + " " +
                            currVar.getApp_ValueFormatStr(), DocLnk2,
                            OvlyPanel, false);
                scrnPanel.add(OvlyPanel);
                return;
            }
        }

        //Vertical Flow Layout for individual lines - Prompt, Cell(Text or varable) & Button.
        verticalLayout = new VerticalFlowLayout(FlowLayout.LEFT, 0, 0, true, true);
        scrnPanel.setLayout(verticalLayout);

        //Now Prompt etc.
        Panel pnlA = new Panel();
        scrPanel[numPanel++] = pnlA;
        promptLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
        applyLayoutStyle(promptLayout, KB.getVarDefaultPromptFormat(),
                          currVar.getApp_PromptFormatStr());
        // Moves the prompt indent to the outer column and doubles it. A prompt hgap of 10 becomes
        // 20 on the vertical layout, and 0 between items in the prompt row.
        verticalLayout.setHgap(2 * promptLayout.getHgap());
        promptLayout.setHgap(0);
        pnlA.setLayout(promptLayout);
        applyPanelStyle(pnlA,
                          KB.getVarDefaultPromptFormat() + " " +
                          currVar.getApp_PromptFormatStr());
        scrnPanel.add(pnlA);
        //Close prompt Panel

        //Show image label for the prompt if one is used
        currVar.setImageFound(false);
        // 1 looks for name.jpg and 2 for name.gif. Other positive values add an empty image panel
        // and leave the flag false, so the text prompt is used.
        if (currVar.getApp_UseJPG() > 0) {
            Panel imgLabelJPGA = new Panel();
            scrPanel[numPanel++] = imgLabelJPGA;
            pnlA.add(imgLabelJPGA);
            if (currVar.getApp_UseJPG() == 1) {
                currVar.setImageFound(buildImagePanel(
                        currVar.getName() + ".jpg",
                        KB.getVarDefaultPromptFormat() + " " +
                        currVar.getApp_PromptFormatStr(),
                        currVar.getPrmptLink(), imgLabelJPGA, false));
            } else if (currVar.getApp_UseJPG() == 2) {
                currVar.setImageFound(buildImagePanel(
                        currVar.getName() + ".gif",
                        KB.getVarDefaultPromptFormat() + " " +
                        currVar.getApp_PromptFormatStr(),
                        currVar.getPrmptLink(), imgLabelJPGA, false));
            }
        }

        // Prompt panel contains a complex text panel if no image was found.
        if (!currVar.isImageFound()) {
            String preParsePrompt = currVar.getPromptToUse();
            Panel txtPanelA = new Panel();
            scrPanel[numPanel++] = txtPanelA;
            pnlA.add(txtPanelA);
            // The text width is the applet width less 50, 650 with the starting width.
            BuildComplexTEXTPanel(preParsePrompt, KB.getVarDefaultPromptFormat() +
                                  " " + currVar.getApp_PromptFormatStr(),
                                  currVar.getPrmptLink(), appletWidth - 50, 0, txtPanelA);
        }
        //Panels should now be in place in scrnPanel

        //Only Button, Multi or Single Select get the option
        if ((currVar.getApp_AskWith() == 2) ||
            (currVar.getApp_AskWith() == 1) ||
            (currVar.getApp_AskWith() == 6)) {
            if (currVar.getApp_AskWith() == 1) {
                cbGroup = new CheckboxGroup();
            }    //for RadioGrp

            //Button items handled differently
            if (currVar.getApp_AskWith() == 6) {
                // Arrays are sized one over the value count because values are numbered from 1;
                // slot 0 stays empty.
                OpButton = new Button[currVar.getSLDLNumValues() + 1];
                addOKNotLast = false;
                // The one-column grid sits inside a left-aligned FlowLayout panel. That panel
                // gives it its preferred size instead of the full row.
                if (currVar.getApp_arrange() == 1) {
                    // USED FOR BUTTON COLUMN LAYOUT
                    pnlList = new Panel(new GridLayout(0, 1));
                    topGridPanel = new Panel();
                    FlowLayout topLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
                    topGridPanel.setLayout(topLayout);
                    applyLayoutStyle(topLayout, KB.getVarDefaultValueFormat(),
                                      currVar.getApp_ValueFormatStr());

                    topGridPanel.add(pnlList);
                    scrPanel[numPanel++] = topGridPanel;

                    scrPanel[numPanel++] = pnlList;
                }
            } else {
                // USED FOR CHECKBOX COLUMN LAYOUT
                scrnboxList = new Checkbox[currVar.getSLDLNumValues() + 1];
            }

            Panel[] pnlC = new Panel[currVar.getSLDLNumValues() + 1];
            Panel[] pnlD = new Panel[currVar.getSLDLNumValues() + 1];
            BorderLayout[] paneBrdLayout = new BorderLayout[currVar.
                getSLDLNumValues() + 1];
            Panel[] pnlE = new Panel[currVar.getSLDLNumValues() + 1];
            FlowLayout[] paneOutsideLayout = new FlowLayout[currVar.
                getSLDLNumValues() + 1];
            Panel[] pnlInner = new Panel[currVar.getSLDLNumValues() + 1];

            int chosenCount = 0;

            //For each value, tick box or button layout each on it's own panel
            for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                // The key "index:value number" identifies which value a control stands for. The
                // single-control asks (text, list, drop-down) use "index:" with nothing after it.
                String controlName = currVar.getIndex() + ":" +
                    scn;

                // Have a panel for each message (BUTTONS grouped later)
                if (currVar.getApp_AskWith() == 1) {
                    scrnboxList[scn] = new Checkbox("", false, cbGroup);

                    // Max one option checked
                    if (setFocusTo == null) {
                        setFocusTo = scrnboxList[scn];
                    }
                    scrnboxList[scn].addKeyListener(this);

                    if (DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked()) {
                        // Each checked value goes into the same CheckboxGroup, so the last one
                        // stays selected. Once a second one is seen, the trace repeats for every
                        // later value.
                        if (GetAskedValues()[VarNum].getSLDLdata(scn) == true) {
                            scrnboxList[scn].setState(true);
                            chosenCount++;
                        }
                        if (chosenCount > 1) {
                            ShowTrace(
                                "ERROR: More than 1 value - Can not display with Radio Buttons ");
                        }
                    } else if (scn == defaultValueNum) {
                        scrnboxList[scn].setState(true);
                    }
                } else if (currVar.getApp_AskWith() == 2) {
                    scrnboxList[scn] = new Checkbox();

                    //Initial state
                    if (setFocusTo == null) {
                        setFocusTo = scrnboxList[scn];
                    }
                    scrnboxList[scn].addKeyListener(this);

                    if (DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked()) {
                        if (GetAskedValues()[VarNum].getSLDLdata(scn) == true) {
                            scrnboxList[scn].setState(true);
                        }
                    } else if (scn == defaultValueNum) {
                        scrnboxList[scn].setState(true);
                    }

                } else if (currVar.getApp_AskWith() == 6) {
                    OpButton[scn] = new Button(currVar.getValueTextToUse(scn));

                    Button crntButton = OpButton[scn];
                    crntButton.addKeyListener(this);

                    if (setFocusTo == null) {
                        setFocusTo = OpButton[scn];
                    }

                    //Find Colours
                    findBColColor = findColor("BCOLOR=",
                                              KB.
                                              getVarDefaultValueFormat() + " " +
                                              currVar.getApp_ValueFormatStr());
                    if (findBColColor != null) {
                        OpButton[scn].setBackground(findBColColor);
                    }
                    findCrntFColor = findColor("FCOLOR=",
                                               KB.
                                               getVarDefaultValueFormat() + " " +
                                               currVar.getApp_ValueFormatStr());
                    if (findCrntFColor != null) {
                        OpButton[scn].setForeground(findCrntFColor);
                    }

                    // The field is replaced for every button, so it ends up holding the last
                    // button's listener. Each listener keeps its own "index:value" key.
                    OKActListener = new ActionListener() {
                        private final String askKey;

                        {
                            askKey = controlName;
                        }

                        public void actionPerformed(ActionEvent e) {
                            btnAskDataIn_actionPerformed(e, askKey);
                        }
                    };

                    OpButton[scn].addActionListener(OKActListener);
                }

                // Both Use the Inner Panel
                pnlInner[scn] = new Panel();
                pnlInner[scn].setLayout(new BorderLayout(0, 0));

                if (currVar.getApp_AskWith() == 6) {
                    pnlInner[scn].add(OpButton[scn], BorderLayout.NORTH);
                    OpButton[scn].setName(currVar.getIndex() + ":" +
                                          scn);
                } else {
                    pnlInner[scn].add(scrnboxList[scn], BorderLayout.NORTH);

                    // Only check boxes are recorded in scrCbx; buttons are not tracked in any
                    // screen array.
                    scrCbx[numCbx++] = scrnboxList[scn];
                    scrnboxList[scn].setName(currVar.getIndex() + ":" + scn);
                }

                pnlC[scn] = new Panel();

                applyPanelStyle(pnlC[scn],
                                KB.getVarDefaultValueFormat() +
                                " " + currVar.getApp_ValueFormatStr());
                paneBrdLayout[scn] = new BorderLayout(0, 0);
                pnlC[scn].setLayout(paneBrdLayout[scn]);

                // Buttons go North (or into the button column), tick boxes West
                if (currVar.getApp_AskWith() == 6) {

                    if (currVar.getApp_arrange() == 1) { //Button column layout
                        pnlList.add(pnlInner[scn]);
                    } else {
                        pnlC[scn].add(pnlInner[scn], BorderLayout.NORTH);
                    }
                } else {
                    pnlC[scn].add(pnlInner[scn], BorderLayout.WEST);
                }

                paneOutsideLayout[scn] = new FlowLayout(FlowLayout.LEFT, 0, 0);

                pnlE[scn] = new Panel();
                pnlE[scn].setLayout(paneOutsideLayout[scn]);

                applyLayoutStyle(paneOutsideLayout[scn], KB.
                                  getVarDefaultValueFormat(),
                                  currVar.getApp_ValueFormatStr());

                // This panel contains all
                scrPanel[numPanel++] = pnlE[scn];
                // This panel is inner to it containing a cell
                scrPanel[numPanel++] = pnlC[scn];
                // This is for the tick boxes
                scrPanel[numPanel++] = pnlInner[scn];

                pnlE[scn].add(pnlC[scn]);

                // In this branch that means radio buttons or check boxes only. Buttons already
                // carry their value text.
                if (currVar.getApp_AskWith() < 6) {
                    // Reset for each value so an image found for one value does not suppress the
                    // text of the next.
                    currVar.setImageFound(false);   //Reset for every item
                    if (currVar.getApp_UseJPG() > 0) {
                        Panel imgLabelJPGB = new Panel();
                        scrPanel[numPanel++] = imgLabelJPGB;
                        if (currVar.getApp_UseJPG() == 1) {
                            // The value image is named after the variable and the value's short
                            // text, for example name_short.jpg.
                            currVar.setImageFound(buildImagePanel(
                                    currVar.getName() + "_" +
                                    currVar.getSLValues()[scn].getShortText() +
                                    ".jpg",
                                    KB.getVarDefaultValueFormat() + " " +
                                    currVar.getApp_ValueFormatStr(),
                                    currVar.getPrmptLink(), imgLabelJPGB,
                                    false));
                        } else if (currVar.getApp_UseJPG() == 2) {
                            currVar.setImageFound(buildImagePanel(
                                    currVar.getName() + "_" +
                                    currVar.getSLValues()[scn].getShortText() +
                                    ".gif",
                                    KB.getVarDefaultValueFormat() + " " +
                                    currVar.getApp_ValueFormatStr(),
                                    currVar.getPrmptLink(), imgLabelJPGB,
                                    false));
                        }
                        // Added whether or not the image loaded. When the image is missing, the
                        // text panel below takes the EAST slot of the BorderLayout in its place.
                        pnlC[scn].add(imgLabelJPGB, BorderLayout.
                                      EAST);
                    }
                    if (!currVar.isImageFound()) {
                        pnlD[scn] = new Panel();
                        pnlD[scn].setLayout(new
                                            FlowLayout(FlowLayout.LEFT, 0, 0));
                        scrPanel[numPanel++] = pnlD[scn];
                        pnlC[scn].add(pnlD[scn], BorderLayout.EAST);
                        BuildComplexTEXTPanel(currVar.getValueTextToUse(scn),
                                              KB.getVarDefaultValueFormat() +
                                              " " +
                                              currVar.getApp_ValueFormatStr(),
                                              currVar.getValueLink(),
                                              appletWidth - 50, 0, pnlD[scn]);
                    }
                }

            } // for each value create box on which check box or button will be

            //Set the layout of all these panels
            if (currVar.getApp_arrange() == 5) {
                // Values follow the prompt
                for (int scn = 1; scn <= currVar.getSLDLNumValues();
                     scn++) {
                    pnlA.add(pnlE[scn]);
                }
            } else if (currVar.getApp_arrange() == 1) { //Options in column
                if (currVar.getApp_AskWith() == 6) {
                    scrnPanel.add(topGridPanel);
                } else {
                    // Add each panel line by line
                    for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                        paneOutsideLayout[scn].setHgap(2 * paneBrdLayout[scn].getHgap() + paneOutsideLayout[scn].getHgap());
                        paneBrdLayout[scn].setHgap(0);

                        scrnPanel.add(pnlE[scn]);
                    }
                }
            } else if ((currVar.getApp_arrange() == 2) ||
                       (currVar.getApp_arrange() == 3)) {
                if (currVar.getApp_arrange() == 3) {
                    CTRLW = currVar.getSLDLNumValues();
                } else {
                    CTRLW = currVar.getApp_NumOnLine();
                }
                // Rounds up to whole rows. For example, 7 values at 3 per line gives 7/3 = 2 with
                // remainder 1, so 3 rows. CTRLW must be nonzero: a NumOnLine of 0, or arrangement
                // 3 with no values, makes this division throw ArithmeticException.
                numRows = currVar.getSLDLNumValues() / CTRLW;
                if ((currVar.getSLDLNumValues()) % CTRLW != 0) {
                    numRows++;
                }

                if (currVar.getApp_arrange() == 3) {
                    flowLayout1 = new FlowLayout(); //Default
                } else {
                    // GridLayout uses the row count and derives the columns from the component
                    // count. 7 values in 3 rows gives 3 columns, but 4 values with NumOnLine 3
                    // gives 2 rows of 2.
                    grdLayout1 = new GridLayout(numRows, CTRLW);
                }

                // Added to outside Panel to allow for justification
                Panel Panel_B = new Panel();

                // Has to have first layout applied to allow orientation LtoR or RtoL
                applyPanelStyle(Panel_B, KB.getVarDefaultValueFormat() +
                                  " " + currVar.getApp_ValueFormatStr());
                scrPanel[numPanel++] = Panel_B;

                if (currVar.getApp_arrange() == 3) {
                    Panel_B.setLayout(flowLayout1);
                } else {
                    Panel_B.setLayout(grdLayout1);
                }

                for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                    Panel_B.add(pnlE[scn]);
                }

                Panel Panel_C = new Panel();
                applyPanelStyle(Panel_C, KB.getVarDefaultValueFormat() +
                                  " " + currVar.getApp_ValueFormatStr());
                scrPanel[numPanel++] = Panel_C;

                ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                applyLayoutStyle(ASKLayout, KB.getVarDefaultValueFormat(),
                                  currVar.getApp_ValueFormatStr());
                // Fixes the gap at 5 after the format is applied, so a gap from the format does
                // not survive here while its other settings do.
                ASKLayout.setHgap(5);
                Panel_C.setLayout(ASKLayout);
                Panel_C.add(Panel_B);
                scrnPanel.add(Panel_C);

                // Re-lays every panel registered in scrPanel, last-added first, so nested panels
                // settle before their parents. scrPanel is shared by the whole screen, so this
                // also covers panels from variables built earlier. Only the grid and single-row
                // arrangements do this.
                for (int scn = numPanel - 1; scn >= 0; scn--) {
                    scrPanel[scn].doLayout();
                }
            }
        } // if a tickbox or button is required
        else {
            if (currVar.getApp_AskWith() == 5) {   //Text Entry box
                CTRLW = 25;
                CTRLR = 1;

                // lastIndexOf means the last CTRLW= wins, and 6 is the length of "CTRLW=". The
                // number ends at the next space: "CTRLW=40 CTRLR=3" gives "40". A value that is
                // not a number throws NumberFormatException.
                int findWEdit = KB.getVarDefaultValueFormat().lastIndexOf(
                    "CTRLW=");
                if (findWEdit >= 0) {
                    ctrlW = KB.getVarDefaultValueFormat().substring(findWEdit +
                        6);  //Find CTRLW=n
                    int findWEdit2 = ctrlW.indexOf(" ");
                    if (findWEdit2 > 0) {
                        ctrlW = ctrlW.substring(0, findWEdit2);
                    }  //Remove additional parms after it
                    CTRLW = (new Long(ctrlW)).intValue();   // Controls the number of characters in the entry box.
                }     // Allow this to be defined in Value format as well

                // Read after the knowledge-base default, so a width in the variable's own format
                // overrides it.
                findWEdit = currVar.getApp_ValueFormatStr().lastIndexOf("CTRLW=");
                if (findWEdit >= 0) {
                    ctrlW = currVar.getApp_ValueFormatStr().substring(findWEdit +
                        6);  //Find CTRLW=n
                    int findWEdit2 = ctrlW.indexOf(" ");
                    if (findWEdit2 > 0) {
                        ctrlW = ctrlW.substring(0, findWEdit2);
                    }  //Remove additional parms after it
                    CTRLW = (new Long(ctrlW)).intValue();   // Controls the number of characters in the entry box.
                }  // CTRLW

                int findRowsEdit = KB.getVarDefaultValueFormat().lastIndexOf("CTRLR=");
                if (findRowsEdit >= 0) {
                    ctrlR = KB.getVarDefaultValueFormat().substring(findRowsEdit +
                        6);  //Find CTRLR=n
                    int findRowsEdit2 = ctrlR.indexOf(" ");
                    if (findRowsEdit2 > 0) {
                        ctrlR = ctrlR.substring(0, findRowsEdit2);
                    }  //Remove additional parms after it
                    CTRLR = (new Long(ctrlR)).intValue();
                }
                // Same parse for the row count. The variable's format overrides the default, and
                // the last occurrence wins.
                findRowsEdit = currVar.getApp_ValueFormatStr().lastIndexOf("CTRLR=");
                if (findRowsEdit >= 0) {
                    ctrlR = currVar.getApp_ValueFormatStr().substring(findRowsEdit +
                        6);  //Find CTRLR=n
                    int findRowsEdit2 = ctrlR.indexOf(" ");
                    if (findRowsEdit2 > 0) {
                        ctrlR = ctrlR.substring(0, findRowsEdit2);
                    }  //Remove additional parms after it
                    CTRLR = (new Long(ctrlR)).intValue();
                } // CTRLR

                //Set Focus Start for this variable
                if (CTRLR == 1) {
                    TxtValue = new TextField(CTRLW);
                    // Case-insensitive, and only the variable's own value format is checked for
                    // PASSWORD, not the knowledge-base default.
                    if (currVar.getApp_ValueFormatStr().toUpperCase().indexOf(
                            "PASSWORD") > -1) {
                        TxtValue.setEchoChar('*');
                    }
                    if (setFocusTo == null) {
                        setFocusTo = TxtValue;
                    }
                    TxtValue.addKeyListener(this);

                    //Add edit entry
                    scrTextField[numTextField++] = TxtValue;
                    TxtValue.setName(currVar.getIndex() + ":");

                    findBColColor = findColor("BCOLOR=",
                                              KB.
                                              getVarDefaultValueFormat() + " " +
                                              currVar.getApp_ValueFormatStr());
                    if (findBColColor != null) { //Allow colours in variable
                        TxtValue.setBackground(findBColColor);
                    }
                    findCrntFColor = findColor("FCOLOR=",
                                               KB.
                                               getVarDefaultValueFormat() + " " +
                                               currVar.getApp_ValueFormatStr());
                    if (findCrntFColor != null) { //Allow colours in variable
                        TxtValue.setForeground(findCrntFColor);
                    }

                    if (DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked()) {
                        TxtValue.setText(GetAskedValues()[VarNum].getStrValue());
                    } else if (defaultValueText.length() > 0) {
                        TxtValue.setText(defaultValueText);
                    }
                } else {
                    //create text area for input if number of lines >= 2
                    TxtArea = new TextArea("", CTRLR, CTRLW,
                                           TextArea.SCROLLBARS_VERTICAL_ONLY);

                    if (setFocusTo == null) {
                        setFocusTo = TxtArea;
                    }
                    TxtArea.setEditable(true);

                    //Add edit entry
                    scrTextArea[numTextArea++] = TxtArea;
                    TxtArea.setName(currVar.getIndex() + ":");

                    if (DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked()) {
                        TxtArea.setText(GetAskedValues()[VarNum].getStrValue());
                    } else if (defaultValueText.length() > 0) {
                        TxtArea.setText(defaultValueText);
                    }
                }

                if (currVar.getApp_arrange() == 5) {
                    if (CTRLR == 1) {
                        pnlA.add(TxtValue);
                    } else {
                        pnlA.add(TxtArea);
                    }
                } else {
                    Panel dataEntryPanel = new Panel();
                    if ((currVar.getApp_AskWith() == 1) ||
                        (currVar.getApp_AskWith() == 2) ||
                        (currVar.getApp_AskWith() == 6)) {
                        applyPanelStyle(dataEntryPanel,
                                          KB.getVarDefaultValueFormat() + " " +
                                          currVar.getApp_ValueFormatStr());
                    }

                    scrPanel[numPanel++] = dataEntryPanel;

                    ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                    applyLayoutStyle(ASKLayout, KB.getVarDefaultValueFormat(),
                                      currVar.getApp_ValueFormatStr());
                    dataEntryPanel.setLayout(ASKLayout);

                    //Now add edit text to final location
                    if (CTRLR == 1) {
                        dataEntryPanel.add(TxtValue);
                    } else {
                        dataEntryPanel.add(TxtArea);
                    }
                    scrnPanel.add(dataEntryPanel);
                }
            }
            // end if edit (varialbe text box to enter string)
            else { //if list or choice box is required
                if (currVar.getApp_AskWith() == 3) {   //List Box
                    // If row count is > no of values. Rows := no of values

                    int newRows = 1;
                    // Shows at most as many rows as there are values. Rows 4 with 10 values shows
                    // 4, and with 3 values shows 3.
                    if (currVar.getApp_Rows() < currVar.getSLDLNumValues()) {
                        newRows = currVar.getApp_Rows();
                    } else {
                        newRows = currVar.getSLDLNumValues();
                    }

                    List lstQuestion = new List(newRows);

                    if (setFocusTo == null) {
                        setFocusTo = lstQuestion;
                    }

                    lstQuestion.addKeyListener(this);
                    lstQuestion.setMultipleMode(false);
                    if (((currVar.getVType() == Variable.STATICLIST) ||
                         (currVar.getVType() == Variable.DYNAMICLIST))
                        && (currVar.getNumberOfValues() != Variable.ONLYONE)) {
                        lstQuestion.setMultipleMode(true);
                    }

                    //Set Name
                    scrList[numList++] = lstQuestion;
                    lstQuestion.setName(currVar.getIndex() + ":");

                    findBColColor = findColor("BCOLOR=",
                                              KB.
                                              getVarDefaultValueFormat() + " " +
                                              currVar.getApp_ValueFormatStr());
                    if (findBColColor != null) { //Allow colours in variable
                        lstQuestion.setBackground(findBColColor);
                    }

                    findCrntFColor = findColor("FCOLOR=",
                                               KB.
                                               getVarDefaultValueFormat() + " " +
                                               currVar.getApp_ValueFormatStr());
                    if (findCrntFColor != null) { //Allow colours in variable
                        lstQuestion.setForeground(findCrntFColor);
                    }

                    for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                        lstQuestion.add(currVar.getValueTextToUse(scn));

                        if (DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked()) {
                            if (GetAskedValues()[VarNum].getSLDLdata(scn) == true) {
                                // List and Choice positions start at 0; value numbers start at 1.
                                lstQuestion.select(scn - 1); // Item is array from 0
                            }
                        } else if (scn == defaultValueNum) {
                            lstQuestion.select(scn - 1);     // Item is array from 0
                        }

                    }

                    if (currVar.getApp_arrange() == 5) {
                        pnlA.add(lstQuestion);
                    } else {
                        Panel dataEntryPanel = new Panel();

                        scrPanel[numPanel++] = dataEntryPanel;

                        ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                        applyLayoutStyle(ASKLayout, KB.getVarDefaultValueFormat(),
                                          currVar.getApp_ValueFormatStr());
                        dataEntryPanel.setLayout(ASKLayout);

                        dataEntryPanel.add(lstQuestion);
                        scrnPanel.add(dataEntryPanel);
                    }
                } else if (currVar.getApp_AskWith() == 4) { //Choice Box (Drop Down)
                    Choice dropMenu = new Choice();

                    if (setFocusTo == null) {
                        setFocusTo = dropMenu;
                    }

                    dropMenu.addKeyListener(this);

                    scrChc[numChc++] = dropMenu;
                    dropMenu.setName(currVar.getIndex() + ":");

                    //Find Colours for choices
                    findBColColor = findColor("BCOLOR=",
                                              KB.
                                              getVarDefaultValueFormat() + " " +
                                              currVar.getApp_ValueFormatStr());
                    if (findBColColor != null) {
                        dropMenu.setBackground(findBColColor);
                    }
                    findCrntFColor = findColor("FCOLOR=",
                                               KB.
                                               getVarDefaultValueFormat() + " " +
                                               currVar.getApp_ValueFormatStr());
                    if (findCrntFColor != null) {
                        dropMenu.setForeground(findCrntFColor);
                    }

                    for (int scn = 1; scn <= currVar.getSLDLNumValues(); scn++) {
                        dropMenu.add(currVar.getValueTextToUse(scn));
                        if (DispCurrentValue &&
                            GetAskedValues()[VarNum].getHasBeenAsked()) {
                            if (GetAskedValues()[VarNum].getSLDLdata(scn) == true) {
                                selCount++;
                                dropMenu.select(scn - 1); // Item is array from 0
                            }
                            // A Choice holds one selection, so with several asked values the last
                            // one stays selected and the trace repeats.
                            if (selCount > 1) {
                                ShowTrace(
                                    "ERROR: More than 1 value - Can not display with Drop Down List ");
                            }
                        }
                    }
                    // As with the list and check boxes, the default is used only when no asked
                    // value is shown.
                    if (defaultValueNum > 0 && !(DispCurrentValue && GetAskedValues()[VarNum].getHasBeenAsked())) {
                        dropMenu.select(defaultValueNum - 1);
                    }

                    if (currVar.getApp_arrange() == 5) {
                        pnlA.add(dropMenu);
                    } else {
                        Panel dataEntryPanel = new Panel();
                        scrPanel[numPanel++] = dataEntryPanel;

                        ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                        applyLayoutStyle(ASKLayout, KB.getVarDefaultValueFormat(),
                                          currVar.getApp_ValueFormatStr());
                        dataEntryPanel.setLayout(ASKLayout);

                        dataEntryPanel.add(dropMenu);
                        scrnPanel.add(dataEntryPanel);
                    }
                }
            }   // end Else for lst or combo box required - Dropdown or List.
        }   // End if not EDIT COMMAND (might have been choice or list)

    }


  public void BuildScrVARPanel(String command, String optionList, String format, String VarText, String VarLink, String VarSort, String dfltassign, Panel parentPanel, boolean JustSizes) {
    //Builds one row panel for each variable that matches command and optionList.
    //optionList filters the variables (DISPLAY, ASKED or an expression using # for the variable name),
    //format holds the layout and font options, VarText is IMAGE=, TEXT= or FILE=,
    //VarLink is DEFAULT or a quoted link, VarSort is ASCENDING or DESCENDING for confidence variables.
    //With JustSizes set nothing is built, the strings are only parsed.
    String linkTarget = "";
    int hasProperty = 0;
    String propertyName = "";
    JPGimage img = null;
    Panel rowPanel = new Panel();
    Panel filePanel = new Panel();
    Panel collectionPanel = new Panel();
    Panel itemPanel = new Panel();
    try
    {
      if (!JustSizes) {
        // The parent stacks rows vertically. It is only touched when panels are built.
        parentPanel.setLayout(new VerticalFlowLayout(0, 0, 0, true, true));
      }
      int firstVar;
      int lastVar;
      // A command in brackets names one variable. For "[Color.SHADE]" the property is "SHADE",
      // without the closing bracket. Any other command scans every variable from index 1 on.
      if (command.charAt(0) == '[') {
        Variable cmdVar = KB.FindVar(command, true, true);
        if (cmdVar == null) {
          ShowTrace("ERROR: Unknown variable in results: " + command);
          return;
        }
        firstVar = cmdVar.getIndex();
        lastVar = firstVar;
        int dot = command.indexOf('.');
        if (dot > 0) {
          hasProperty = 1;
          propertyName = command.substring(dot + 1, command.length() - 1);
        } else {
          hasProperty = 0;
        }
      } else {
        firstVar = 1;
        lastVar = KB.getVars().length - 1;
      }
      Variable[] vars = new Variable[1 + lastVar - firstVar];
      int varCount = 0;
      for (int v = firstVar; v <= lastVar; v++) {
        vars[varCount++] = KB.getVars()[v];
      }
      //1 = descending, 2 = ascending
      int sortOrder = 0;
      if (VarSort.length() > 0) {
        // "DECENDING" is accepted as well as "DESCENDING".
        if (VarSort.substring(0, 9).equalsIgnoreCase("ASCENDING")) {
          sortOrder = 2;
        } else if (VarSort.substring(0, 9).equalsIgnoreCase("DECENDING")
            || VarSort.substring(0, 10).equalsIgnoreCase("DESCENDING")) {
          sortOrder = 1;
        }
      }
      // For CONFIDENCE with a sort order, only confidence variables that already have a value are
      // kept. varCount can then be less than the array length, and only that many entries are
      // used.
      if (sortOrder > 0 && command.equalsIgnoreCase("CONFIDENCE")) {
        vars = new Variable[1 + lastVar - firstVar];
        varCount = 0;
        for (int v = firstVar; v <= lastVar; v++) {
          if (KB.getVars()[v].getVType() == Variable.CONFIDENCE && KB.getVars()[v].HasAValue(true)) {
            vars[varCount++] = KB.getVars()[v];
          }
        }
        sortByConfidence(vars, varCount, sortOrder);
      }
      for (int v = 0; v < varCount; v++) {
        String filter = optionList;
        String fmt = format;
        String text = VarText;
        String link = VarLink;
        int promptOnly;
        // PROMPT_ONLY shows the prompt instead of the value. The check is case-insensitive.
        if (fmt.toUpperCase().indexOf("PROMPT_ONLY") > -1) {
          promptOnly = 1;
        } else {
          promptOnly = 0;
        }
        Variable var = vars[v];
        // A command that is none of these type names applies no type filter. Every variable must
        // still have a value.
        if (var.HasAValue(false)
            && (!command.equalsIgnoreCase("CONFIDENCE") || var.getVType() == Variable.CONFIDENCE)
            && (!command.equalsIgnoreCase("COLLECTION") || var.getVType() == Variable.COLLECTION)
            && (!command.equalsIgnoreCase("STATIC_LIST") || var.getVType() == Variable.STATICLIST)
            && (!command.equalsIgnoreCase("DYNAMIC_LIST") || var.getVType() == Variable.DYNAMICLIST)
            && (!command.equalsIgnoreCase("CONTINUOUS") || var.getVType() == Variable.CONTINUOUS)
            && (!command.equalsIgnoreCase("NUMERIC")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.NUMERICVAL)
            && (!command.equalsIgnoreCase("STRING")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.STRINGVAL)
            && (!command.equalsIgnoreCase("DATE")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.DATEVAL)) {
          if (filter.length() > 0) {
            // The padding lets the 7- and 5-character prefix checks run on filters shorter than
            // the keywords.
            String padded = filter + "                    ";
            if (padded.substring(0, 7).equalsIgnoreCase("DISPLAY")) {
              if (!var.isDisplayWithResults()) {
                continue;
              }
            } else if (padded.substring(0, 5).equalsIgnoreCase("ASKED")) {
              if (!var.isRunValAsked()) {
                continue;
              }
            } else if (var.getVType() == Variable.CONTINUOUS
                && var.getCNType() == Variable.NUMERICVAL
                || var.getVType() == Variable.CONFIDENCE) {
              //the expression is enclosed by its first character
              String trimmed = padded.trim();
              char marker = trimmed.charAt(0);
              String expression = trimmed.substring(1);
              int end = expression.indexOf(marker);
              if (end > -1) {
                expression = expression.substring(0, end);
              }
              //replace each # outside of quotes with the variable's name
              boolean replaced = true;
              // Each pass replaces one # and restarts the scan, because the inserted name changes
              // the string's length and positions. A # between matching ", ' or ` quotes is never
              // replaced.
              while (replaced) {
                replaced = false;
                for (int c = 0; c < expression.length(); c++) {
                  if (expression.charAt(c) != '"' && expression.charAt(c) != '\'' && expression.charAt(c) != '`') {
                    if (expression.charAt(c) == '#') {
                      String before = expression.substring(0, c);
                      String after = expression.substring(c + 1);
                      expression = before + var.getName() + after;
                      replaced = true;
                      break;
                    }
                  } else {
                    char quote = expression.charAt(c);
                    c++;
                    // Skips to the matching closing quote. An unclosed quote skips the rest of the
                    // expression.
                    for (; c < expression.length() && expression.charAt(c) != quote; c++) {}
                  }
                }
              }
              Expr expr = new Expr(this);
              expr.setStr(expression, null);
              expr.Evaluate(false, false, false);
              // Only variables whose expression evaluates true are shown.
              if (!expr.isBValue()) {
                continue;
              }
            }
          }
          //0 = no link, 1 = variable's own link, 2 = quoted link
          int linkMode = 0;
          if (link.length() > 0) {
            if (link.substring(0, 7).equalsIgnoreCase("DEFAULT")) {
              linkMode = 1;
            } else {
              linkMode = 2;
              // The search starts at index 2, so "\"a.htm\"" gives "a.htm", while "\"\"" finds no
              // closing quote and is reported.
              int closeQuote = link.indexOf('"', 2);
              if (closeQuote > 0) {
                linkTarget = link.substring(1, closeQuote);
              } else {
                linkMode = 0;
                ShowTrace("ERROR: No closing quote on link : " + link);
              }
            }
          }
          if (!JustSizes) {
            Component label = new Label();
            if (linkMode == 2) {
              label.setName(linkTarget);
              label.addMouseListener(MouseEars);
            } else if (link.length() == 0 && var.getUseLink() > 0) {
              label.setName(var.getHREFLink());
              label.addMouseListener(MouseEars);
            }
            label.setFont(new Font("Sanserif", Font.PLAIN, 10));
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 10, 0);
            rowPanel = new Panel();
            applyPanelStyle(rowPanel, fmt);
            // Every built panel takes the next slot in scrPanel. An overflow throws and is caught
            // by the outer handler, which stops the build.
            scrPanel[numPanel++] = rowPanel;
            applyLabelStyle(label, fmt);
            applyLayoutStyle(layout, fmt, "");
            rowPanel.setLayout(layout);
          }
          if (text.length() > 0) {
            if (text.substring(0, 6).equalsIgnoreCase("IMAGE=")) {
              String rest = text.substring(6).trim();
              char marker = rest.charAt(0);
              String imageName = rest.substring(1);
              int end = imageName.indexOf(marker);
              if (end > -1) {
                imageName = imageName.substring(0, end);
              }
              if (!JustSizes) {
                try {
                  img = new JPGimage(imageName, true, this);
                } catch (Exception e) {
                  ShowTrace("ERROR: Can't find or add image " + imageName);
                  continue;
                }
                if (linkMode == 2) {
                  img.SetLink(linkTarget);
                  img.addMouseListener(MouseEars);
                } else if (linkMode == 1 && var.getUseLink() > 0) {
                  img.SetLink(var.getHREFLink());
                  img.addMouseListener(MouseEars);
                }
                rowPanel.add(img);
              }
            } else if (text.substring(0, 5).equalsIgnoreCase("TEXT=")) {
              String rest = text.substring(5).trim();
              char marker = rest.charAt(0);
              String body = rest.substring(1);
              int end = body.indexOf(marker);
              if (end > -1) {
                String shown = body.substring(0, end);
                if (!JustSizes) {
                  Panel textPanel = new Panel();
                  applyPanelStyle(textPanel, fmt);
                  scrPanel[numPanel++] = textPanel;
                  BuildComplexTEXTPanel(shown, fmt, link, appletWidth, -1, textPanel);
                  if (linkMode == 2) {
                    textPanel.setName(linkTarget);
                    textPanel.addMouseListener(MouseEars);
                  } else if (linkMode == 1 && var.getUseLink() > 0) {
                    textPanel.setName(var.getHREFLink());
                    textPanel.addMouseListener(MouseEars);
                  }
                  rowPanel.add(textPanel);
                } else {
                  // When only sizes are wanted, the same strings are parsed but no panel is built.
                  ParseStr(shown, false, 2);
                  ParseStr(fmt, false, 2);
                  ParseStr(link, false, 2);
                }
              }
            } else if (text.substring(0, 5).equalsIgnoreCase("FILE=")) {
              String rest = text.substring(5).trim();
              char marker = rest.charAt(0);
              String body = rest.substring(1);
              int end = body.indexOf(marker);
              if (end == -1) {
                ShowTrace("ERROR: No marking character around text: " + text);
              } else {
                String fileName = body.substring(0, end);
                try {
                  URL url;
                  // A name with a scheme such as https: is an address, one with a drive letter a
                  // local path. A name without ':' is resolved against baseURL.
                  if (fileName.regionMatches(true, 0, "HTTP:", 0, 5)) {
                    url = new URL(fileName);
                  } else if (fileName.indexOf(":") > 0) {
                    url = fileName.indexOf(":") > 1 ? new URL(fileName) : new File(fileName).toURI().toURL();
                  } else {
                    url = new URL(baseURL, fileName);
                  }
                  // The file is read even when only sizes are wanted, so that each line can still
                  // be parsed.
                  BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                  if (!JustSizes) {
                    VerticalFlowLayout layout = new VerticalFlowLayout(0, 0, 0, true, true);
                    filePanel = new Panel();
                    applyPanelStyle(filePanel, fmt);
                    scrPanel[numPanel++] = filePanel;
                    applyLayoutStyle(layout, fmt, "");
                    filePanel.setLayout(layout);
                  }
                  //one text panel for each line of the file
                  for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!JustSizes) {
                      Panel linePanel = new Panel();
                      applyPanelStyle(linePanel, fmt);
                      scrPanel[numPanel++] = linePanel;
                      BuildComplexTEXTPanel(line, fmt, link, appletWidth, -1, linePanel);
                      filePanel.add(linePanel);
                    } else {
                      ParseStr(line, false, 2);
                      ParseStr(fmt, false, 2);
                      ParseStr(link, false, 2);
                    }
                  }
                  reader.close();
                  if (!JustSizes) {
                    rowPanel.add(filePanel);
                  }
                } catch (IOException e) {
                  ShowTrace("ERROR: Not able to open file: " + text);
                } catch (SecurityException e) {
                  ShowTrace("ERROR: Security error prevented opening file: " + text);
                } catch (Exception e) {
                  ShowTrace("ERROR: Could not read file: " + text);
                }
              }
            } else if (fmt.length() > 0 && fmt.toUpperCase().indexOf("USEJPG") > -1) {
              if (!JustSizes) {
                try {
                  img = new JPGimage(var.getName(), true, this);
                } catch (Exception e) {
                  ShowTrace("ERROR: Can't find or add image " + var.getName());
                  continue;
                }
                if (linkMode == 2) {
                  img.SetLink(linkTarget);
                  img.addMouseListener(MouseEars);
                } else if (linkMode == 1 && var.getUseLink() > 0) {
                  img.SetLink(var.getHREFLink());
                  img.addMouseListener(MouseEars);
                }
                rowPanel.add(img);
                parentPanel.add(rowPanel);
              }
              continue;
            }
          } else if (hasProperty == 1 && !propertyName.toUpperCase().startsWith("TOP")) {
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              // The whole command, including its property, is the reference to the value.
              promptToUse = var.GetVariableValue(command, false, false, false, false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          } else if (dfltassign.length() > 0 && !propertyName.toUpperCase().startsWith("TOP")) {
            //the property to show is the first word of dfltassign
            int space = dfltassign.indexOf(' ');
            if (space == -1) {
              propertyName = dfltassign;
            } else {
              propertyName = dfltassign.substring(0, space);
            }
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              // For variable Color and dfltassign "SHADE 3" this asks for "[Color.SHADE]".
              promptToUse = var.GetVariableValue("[" + var.getName() + "." + propertyName + "]", false, false, false,
                  false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          } else {
            if (var.getVType() == Variable.COLLECTION) {
              if (!JustSizes) {
                collectionPanel = new Panel();
                scrPanel[numPanel++] = collectionPanel;
                VerticalFlowLayout layout = new VerticalFlowLayout(0, 0, 0, true, true);
                applyLayoutStyle(layout, fmt, "");
                collectionPanel.setLayout(layout);
              }
              String[] items = var.GetCollectionValues(propertyName);
              if (items != null) {
                int count = items.length;
                //TOPn limits the number of items shown
                int top = fmt.indexOf("TOP");
                // The TOP check is case-sensitive. "TOP5 BOLD" gives "5", and the count is capped
                // at the number of items. A non-numeric count throws and ends the whole build.
                if (top > -1) {
                  String number = fmt.substring(top + 3);
                  int space = number.indexOf(' ');
                  if (space > -1) {
                    number = number.substring(0, space);
                  }
                  count = Long.valueOf(number).intValue();
                  if (items.length < count) {
                    count = items.length;
                  }
                }
                for (int n = 0; n < count; n++) {
                  if (!JustSizes) {
                    itemPanel = new Panel();
                    scrPanel[numPanel++] = itemPanel;
                    collectionPanel.add(itemPanel);
                  }
                  //strip a leading #SORT=...# key
                  if (items[n].length() > 6 && items[n].substring(0, 6).equalsIgnoreCase("#SORT=")) {
                    int hash = items[n].indexOf('#', 5);
                    items[n] = items[n].substring(hash + 1);
                  }
                  if (!JustSizes) {
                    // Items are 20 pixels narrower than the applet width.
                    BuildComplexTEXTPanel(items[n], fmt, link, this.appletWidth - 20, -1, itemPanel);
                  } else {
                    ParseStr(items[n], false, 2);
                    ParseStr(fmt, false, 2);
                    ParseStr(link, false, 2);
                  }
                }
              }
              if (!JustSizes) {
                rowPanel.add(collectionPanel);
                parentPanel.add(rowPanel);
              }
              // The row was already added above, so the common add at the end is skipped.
              continue;
            }
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              promptToUse = var.GetVariableValue("[" + var.getName() + "]", false,
                  false, false, false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              // With no link given, the variable's own link is used.
              if (link.length() == 0) {
                link = var.getHREFLink();
              }
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          }
          if (!JustSizes) {
            parentPanel.add(rowPanel);
          }
        }
      }
    }
    catch (Exception ex1)
    {
      // Any exception ends the build for the remaining variables. Rows already added stay in
      // parentPanel.
      ShowTrace("ERROR:  Error building screen for command: " + command);
    }
  }


  /**
   * Run standalone, parameters come from system properties. As an applet, an absent parameter
   * gives def.
   */
  public String getParameter(String key, String def) {
    return isStandalone ? System.getProperty(key, def) :
        (getParameter(key) != null ? getParameter(key) : def);
  }


    //Initialize the applet
    public void init()
    {
        String smWidth = "";
	// A second init tears the runtime down through destroy instead of re-initialising, unless the
	// KB is running: then an external applet is handing data back through init.
	if (initCalled && !running) {
	    destroy ();
	    return;
	}
	initCalled = true;

if (running) {
   //An external applet has returned its data in its name
   ShowTrace ("External applet sending data back to GARVEZO");
   // The returned data arrives in this applet's name, so the name must be restored right after
   // reading it.
   GarvezoAcceptReturnData (getName());
   setName (origName); //Back to normal
   return;
}
        System.out.print("Exsys GARVEZO Runtime - " + JarVersionNumber + " \n");

        try { // Decide whether an uncompressed file should be used
              // instead of a compressed file
              // Method: if Microsoft VM with version 1.1, use uncompressed file.
          if ((System.getProperty("java.vendor")).indexOf("Microsoft") > -1) {
              // Only a java.version of exactly "1.1" counts; a missing property throws and is
              // ignored.
              if ((System.getProperty("java.version")).equalsIgnoreCase("1.1")) {
                  useUncompressedFile = true;
              }
          }
        }
        catch (Exception e) {} //Ignore - if null reference error

        try {  //(APPLET)
	    SysAC = getAppletContext();
        }
        catch (Exception e) {} //Running as stand-alone

	// Every field goes back to its declared default so a reused applet instance starts clean.
	StopExec = false;
	KBName = new String();
	KBBase = new String();
	appletWidth = 700;
	TraceAppFlag = new String();
	runningKBThread = null;
	StopExec = false;
	running = false;
	origName = "";
	UndoAtPt = 0;
	doUndo = true;
	DoTrace = false;
	displayMode = 0;
	traceApp = null;
	GarvezoApp = null;
	externAppToCall = null;
	borderLayout1 = new BorderLayout();
	pnlMain = new Panel();
	borderLayout2 = new BorderLayout();
	txtTrace = new TextArea();
	pnlTitleAuthor = new Panel();
	lblTitle = new Label();
	lblAuthor = new Label();
	lblOther = new Label();
	panel1 = new Panel();
	flowLayout1 = new FlowLayout();
	btnStart = new Button();
	gridLayout1 = new GridLayout();
	gridLayout2 = new GridLayout();
	scrlMain = new ScrollPane();
	pnlAskAll = new Panel();
	vflAskAll = new VerticalFlowLayout(0, 0, 0, true, true);
	defaultAddBack = true;
	defaultAddRestart = true;
	addBack = true;
	addRestart = true;
	addGarvezoLink = true;
	addOK = true;
	addOKNotLast = true;
	numRows = 0;
	pnlOKBtn = new Panel();
	OKPanel = new Panel();
	OptPanel = new Panel();
	flOKBtn = new FlowLayout();
	btnAskDataIn = new Button(); //The OK button
	btnUndo = new Button();
	btnRestart = new Button();
	btnResDone = new Button();
	UndoPanel = new Panel();
	RestartPanel = new Panel();
	OKbtnLabel = "   OK   ";
	BACKbtnLabel = " Back ";
	RESTARTbtnLabel = " Restart ";
	waitingForExtData = false;
	extReturnedData = "";
	otherAppCount = 0;
	numTraceAttempts = 0;
	if (!isStandalone)
	{
		GarvezoApp = getAppletContext().getApplet("GarvezoRuntime");

		KBBase = " ";
        try {
            KBBase = getParameter("KBBASE", " ");
         }
        catch (Exception e) {
           KBBase = " ";
        }

		if (KBBase.length() > 0) {
           //Convert spaces to %20
           KBBase = replace (KBBase, " ", "%20");
		}

        try {
           if (KBBase.length() == 0) {
              baseURL = getCodeBase();
           }
           else {
              // Only http:/ and file:/ prefixes count as absolute, in any case; any other value is
              // resolved against the code base.
              if (KBBase.toLowerCase().startsWith("http:/")) {
                 baseURL = new URL (KBBase);
              }
              else if (KBBase.toLowerCase().startsWith("file:/")) {
                 baseURL = new URL (KBBase);
              }
              else { //Relative to the code base
                 baseURL = new URL (getCodeBase(), KBBase);
              }
           }
           // KBBase takes the resolved form, so later users see a full URL.
           KBBase = baseURL.toString(); //Set the base URL from the object
        }
        catch (Exception e) {
           System.out.print("ERROR: Error setting KBBASE  : " + KBBase + "\n");
           // On a bad base the layout and KB start are skipped.
           return;
        }

        try {
          KBName = getParameter("KBNAME", "null");
          KBName = replace(KBName, " ", "%20");
          // A KB name "my kb+v2" becomes "my%20kb%20v2".
          KBName = replacePlusWithPercent (KBName);
        }
        catch (Exception e) {
           if (KBName.length() == 0) {
              System.out.print("ERROR: No KBNAME PARAM specified");
              return;
           }
        }
        if (useUncompressedFile) {
           // add 'u' suffix
           KBName += "u";
        }


		try {
			smWidth = getParameter("KBWIDTH", "700");
		}
		catch (Exception e) { }

		try {
			TraceAppFlag = getParameter("TraceApplet", "NO");
			}
		catch (Exception e) {
			}
		// KBWIDTH must be a whole number; any other text throws out of init.
		appletWidth = (new Long(smWidth)).intValue();
        ShowTrace("baseURL = " + baseURL.toString());
        if (getParameter("TRACE", "NO").equalsIgnoreCase("YES"))
              DoTrace = true;
           else
              DoTrace = false;
	}

	pnlMain.removeAll();
        try {
	  layoutMainPanel();
            }
        catch (Exception e) {e.printStackTrace();}
	// Standalone, main starts the KB once it has the KB name from the command line.
	if (!isStandalone)
	    myStart();
    }


    private String replacePlusWithPercent (String s) {
       // loop through every plus and replace with %20
       String plus = "+";
       // Each pass rescans from the start; this ends because the replacement holds no plus. A
       // string without a plus, or an empty one, comes back unchanged.
       int i = s.indexOf(plus.charAt(0));
       while (i > -1) {
           String first = s.substring(0, i);
           String last = s.substring(i + 1);
           s = first + "%20" + last;
           i = s.indexOf(plus.charAt(0));
       }
       return s;
    }


    //Component initialization
    private void layoutMainPanel() throws Exception  {
        // Width follows KBWIDTH or the 700 default; height is fixed at 502.
        setSize(new Dimension(appletWidth, 502));
        setLayout(borderLayout1);
        pnlMain.setLayout(borderLayout2);
        add(pnlMain, BorderLayout.CENTER);
        if (DoTrace) {
           txtTrace.setFont(new Font("Dialog", 0, 10));
           txtTrace.setText("Trace");

           // The trace area exists only when tracing was on at layout time.
           this.add(txtTrace, BorderLayout.SOUTH);
        }
        pnlMain.add(scrlMain, BorderLayout.CENTER);
        pnlAskAll.setLayout(vflAskAll);
        scrlMain.add(pnlAskAll, null);
	scrlMain.doLayout();
        doLayout();
    }


    //Get Applet information
    public String getAppletInfo()
    {
        return "Applet Information";
    }


    //Get parameter info
    public String[][] getParameterInfo()
    {
        String pinfo[][] =
        {
        {"KBNAME", "String", "Name of KB"},
        {"MAXBTN", "int", "Max Number of buttons"},
        };
        return pinfo;
    }


public void API_ShowTrace (String msg) {
    ShowTrace (msg);
}



   public void ShowTrace(String lastTrace) {
    if (traceToJavaConsole) {
       System.out.print(lastTrace + '\n');
    }

    if (EmulateServlet) {
       // This test is case-sensitive, while the error test below ignores case.
       if (lastTrace.startsWith("ERROR:")) {
    	  System.out.print(lastTrace + '\n');
       }
    }
    try {
           // If KB is not yet built the exception is ignored and tracing carries on.
           if (!KB.getShowTrace()) return;
        }
        catch (Exception ex) {
        }
       try {
           if (!isStandalone) {
              if (traceApp != null) {
                   ((TraceApp)traceApp).processTraceMsg(lastTrace);
              }
              else {
                 if (TraceAppFlag.equals("YES")) {
                      // The trace applet is looked up by name only while the TraceApplet parameter
                      // is YES; a non-TraceApp result is dropped so the next call looks again.
                      traceApp = SysAC.getApplet("GarvezoTrace");
                      if (traceApp != null) {
                          if (traceApp instanceof TraceApp) {
                              ((TraceApp)traceApp).processTraceMsg(lastTrace);
                          }
                          else {
                              traceApp = null;
                          }
                      }
                 }
              }
           }
           else {
              if (traceToJavaConsole) {
                 System.out.print(lastTrace + '\n');
              }
           }

           boolean isErrorStartingLine =
           lastTrace.regionMatches(true, 0, "ERROR:", 0, 6);
          if (DoTrace) {
             txtTrace.append(lastTrace + "\n");
             boolean isWarning = lastTrace.regionMatches(true, 0, "WARNING:", 0, 8);
             if (isErrorStartingLine || isWarning)
                 txtTrace.setForeground(Color.red);
          }
          if (isErrorStartingLine) {
             if (!isStandalone)
                 showStatus(lastTrace);
             Label lblErr = new Label("ERROR DETECTED - " +
                             "Check TRACE File");
             pnlMain.add(lblErr, BorderLayout.NORTH);
             pnlMain.doLayout();
             int loopi = 0;
             displayMode = 2;
             ShowScreen(2, "TEXT \"" +
                           lastTrace + "  - CHECK TRACE " +
                           "\" " +
                     "FORMAT:  SIZE=14 " +
                     "STYLE=Bold " +
                     "FCOLOR=255,0,0 " +
                     "BCOLOR=255,255,255", false, false, false);
             //Keep the message up for up to 8 seconds or until it is dismissed
             while ((displayMode == 2) && (loopi<8))  {
             	try {
               		Thread.sleep(1000L);
               		loopi++;
            		}
             	catch (InterruptedException e){}
         	  }
             pnlMain.remove(lblErr);
             pnlMain.doLayout();
          }
          }

           catch (Exception ex) {
           }
    }


 public static void main(String[] args)
    {
	int numCmdLineArgs = 0;
	Runtime runtime = new Runtime();
	runtime.SATempDir = System.getProperty("java.io.tmpdir");

	try {
             // Running past the end of args throws, and the catch below ends the scan, so at most
             // 30 arguments are examined.
             for (int i=0; i<30; i++) {
                 if (args[i] == null) break;
                 if (args[i].startsWith("EmulateServlet-")) {
                 	runtime.EmulateServlet = true;
                 	// The file is the first argument joined to the text after the 15-character
                 	// "EmulateServlet-" prefix.
                 	runtime.EmulateServletFile = args[0].trim() +
                 	   args[i].substring(15).trim();
                 	args[i] = "";
             	}
                if (args[i].startsWith("GARVEZOBrowser-")) {
                 	// The text after the 15-character "GARVEZOBrowser-" prefix replaces the default
                 	// browser program.
                 	runtime.GarvezoBrowserProgram = args[i].substring(15).trim();
                 	args[i] = "";
             	}

             	// Blanked EmulateServlet- and GARVEZOBrowser- arguments still count, so they shift
             	// which argument counts are treated as the KB directory and name.
             	numCmdLineArgs++;
             }
        }
        catch (Exception e) {

        }
        // Set before init, so the applet-parameter block there is skipped.
        runtime.isStandalone = true;
        runtime.DoTrace = true;
	Frame frame = new Frame();
	frame.setTitle("Applet Frame");
	frame.add(runtime, BorderLayout.CENTER);
	runtime.init();
	runtime.displayMode = 0;
	runtime.appletWidth = runtime.getWidth();
        if (numCmdLineArgs > 1) {   //First arg is the KB directory, second the KB name
           // The first argument is taken as a local directory path.
           runtime.KBBase = "file:///" + args[0];
           runtime.KBName = args[1];
           runtime.cmdLineArgs = new String [args.length];
           for (int i=2; i < args.length; i++) {
   	       // Index 0 of cmdLineArgs stays null and the third argument onward lands from index 1,
   	       // so args {dir, kb, x, y} give {null, x, y, null}.
   	       runtime.cmdLineArgs[i-1] = args [i];
           }
        }
        else if (numCmdLineArgs == 1) {

           runtime.KBBase = "file:///";
           runtime.KBName = args[0];
        }
        else {
           System.out.print("No CVR file specified to run" +  "\n");
           return;
        }

	// Matching ignores case; DoTrace is already true from above either way.
	for (int i = 0; i < numCmdLineArgs; i++)
   	   if ((args[i].toUpperCase()).equalsIgnoreCase("TRACE"))
      		runtime.DoTrace = true;

        try {
	   runtime.baseURL = new URL(runtime.KBBase);
        }
        catch (MalformedURLException mfue) {
        }
        frame.setSize(700, 520);
        //center the frame on the screen
        Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
        // A 1280x1024 screen with the 700x520 frame puts it at (290, 252).
        frame.setLocation((sSize.width - frame.getSize().width)/2,
                            (sSize.height - frame.getSize().height)/2);

	frame.setVisible(true);
	// myStart starts a new KB thread only when this is null; standalone, init has started none.
	runtime.runningKBThread = null;

     	runtime.myStart();
    }


    public void myStart()	{
        Date now = new Date();
        Long tmp = new Long(now.getTime());
	// Two random factors below 10,000,000 give a product below 10^14, offset by the current time
	// in milliseconds.
	this.randNum = (long) (java.lang.Math.random() * 10000000 *
						(java.lang.Math.random() * 10000000)) + tmp.longValue();
        // A new Custom object is made on every call, even when the KB thread is already running.
        this.cus = new Custom (this);
     	// At most one KB thread is started; a later call only marks the runtime as running.
     	if (runningKBThread == null) { //Start KB running
	 displayMode = 0;
	 MouseEars = this;
	 displayMode = 0;
	 running = true;
         origName = this.getName();
         KB = new KBFile(Runtime.this);
	 runningKBThread = new ExecKBThread(KBName, KB, this);
	 runningKBThread.start();
        }
        else
	    running = true;
    }

    public void start () {
    }


    public void stop()
    {
    }

    public void destroy () {
       traceApp = null;
	   TraceAppFlag = "NO";
       running = false;
       doUndo = true;
       waitingForExtData = false;
   	   this.displayMode = this.displayMode++;
   	   if (runningKBThread != null) {
   	   	StopExec = true;
   	   	// This blocks until runningKBThread is set to null elsewhere after StopExec is seen.
   	   	while (runningKBThread != null) { //Wait for the KB thread to end
   	   		try {wait(10L);}
   	   		catch (Exception e) {}
   	   	}
       }
    }


	public void checkOtherApps () {
	String sval = "";
	MouseEars = this;
	displayMode = 0;
        // One trace lookup attempt is recorded before the lookup.
        numTraceAttempts = 1;
	if (!isStandalone) {
	    traceApp = getAppletContext().getApplet ("GarvezoTrace");
	    if (traceApp != null) {
	       if (!(traceApp instanceof TraceApp)) {
	         traceApp = null;
	       }
	    }
	}

	}


    public void DispError (String msg) {
	ShowTrace (msg);
    }


    void btnStart_actionPerformed(ActionEvent e) {
       pnlAskAll.removeAll();
       pnlAskAll.doLayout();
       // Mode 1 is set after the question panel is cleared.
       displayMode = 1;
    }


    public void TitleScreen() {
        // A KB with its own title commands shows them; otherwise the title and author are shown as
        // two TEXT items separated by a tab.
        if (KB.getNumTitleCmds() > 0) {
           ShowScreen(0, "", true, true, true);
        }
        else {
           String title =  "TEXT \" " + KB.getKBTitle() + " \" \t";
           String author = "TEXT \" " + KB.getKBAuthor() + " \" ";
           ShowScreen(2, title + author, true, true, true);
        }
    }


    public String API_GetValue(String varName) {
        String stringValue =
                KB.FindVar(varName,true,true).GetStringValueOfVar(varName, false, "", "");
        return stringValue;
    }


    public void API_AssignValue(String varName, String value) {
           KB.FindVar(varName,true,true).AssignVal(value,0,true);
    }


    public void API_DoCmd(String dcCmd) {
        RunNode runNode = new RunNode(this);
        runNode.setText(dcCmd);
        // The command runs as a single node with the fixed key "0000".
        runNode.setKey("0000");
        runNode.DoCmdNode();
    }


    public void API_AskVar(String dcCmd) {
        AskVar(dcCmd);
    }


    public void AskVar(String askStr) {

        boolean usedCurrent = false;

        int inNum;
        Variable Q = null, dQ;

        Q = KB.FindVar(askStr, true, true);

        if (Q == null) {
            ShowTrace("ERROR: Unknown variable: " + askStr);
            return;
        }

        // The clear state is reset before every ask so the checkbox logic below starts with it
        // off.
        Q.setApp_LastClearState(0);

        if (EmulateServlet) {

            try {

                // The form is rebuilt, shown and read again until the returned data marks Q as
                // asked.
                while (!usedCurrent) {

                    if (!buildHTMLForm(Q, (EmulateServletFile + ".html"), "", true)) {
                        return;
                    }

                    RunNode doRun = new RunNode(this);

                    UndoInAsk = true;
                    firstScr = false;

                    if (!doUndo) {
                        inMetablock = false;
                    } // end if doUndo

                    // !WAIT makes the external browser call block. This ensures the .dat file is
                    // complete before ReadData reads it.
                    doRun.DoEXTERNCmd("EXTERN  \"" + GarvezoBrowserProgram + "\" file://" + EmulateServletFile + ".html "
                            + " EmulateServlet-\"" + EmulateServletFile + ".dat" + "\" !WAIT");

                    ReadData(EmulateServletFile + ".dat", 1, null);

                    usedCurrent = Q.isRunValAsked();

                    displayMode = 0;

                    // A snapshot is taken only when doUndo is false. ReadData sets doUndo to true
                    // on ~UNDO or ~RESTART lines. Slots are reused as a ring: with 10 slots, point
                    // 12 writes slot 2.
                    if (!doUndo) {

                        // Add the current state to the Undo set
                        UndoAtPt++;
                        KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc], true, true);

                    } // end if doUndo

                } // end while
            } // end try

            catch (Exception e) {
                ShowTrace("ERROR: Error building or reading data from HTML file - " + e.toString());
                return;
            }

            return;

        } // end if emulate servlet

        else {

            // The footer is a tab-separated command list, in this order: header commands, Q's
            // before-commands, "ASK [Q]", Q's after-commands, then the same pattern for each
            // also-ask variable, then footer commands.
            String footer = "";

            if (KB.getVarHeaderCmds().length > 0) {

                for (int yy = 0; yy < KB.getVarHeaderCmds().length; yy++) {
                    footer = footer + KB.getVarHeaderCmds()[yy] + "\t";
                }

            } // end if DISPLAY cmds on entry

            if (Q.getNumDispCmdBefore() > 0) {

                for (int yy = 0; yy < Q.getNumDispCmdBefore(); yy++) {
                    footer = footer + Q.getDispCmdBefore()[yy] + "\t";
                }

            } // end if DISPLAY cmds

            // Add the ASK line
            footer = footer + "ASK [" + Q.getName() + "]" + "\t";

            if (Q.getNumDispCmdAfter() > 0) {

                for (int yy = 0; yy < Q.getNumDispCmdAfter(); yy++) {
                    footer = footer + Q.getDispCmdAfter()[yy] + "\t";
                }

            } // end if DISPLAY cmds

            // Also-ask entries are numbered from 1 through getNumAlsoAsk() inclusive.
            for (inNum = 1; inNum <= Q.getNumAlsoAsk(); inNum++) {

                dQ = KB.FindVar(Q.getAlsoAsk()[inNum], true, true);

                if (dQ != null) {

                    dQ.checkVarExtSources();

                    if (dQ.getVType() == dQ.DYNAMICLIST) {

                        // A dynamic list is fetched only when it has no values yet, so a list
                        // filled earlier is kept.
                        if (dQ.getSLDLNumValues() == 0) {

                            dQ.setDLValueList();

                        } // end if list is empty, get data for it

                    } // end if DL

                    // Variables that already have an asked value are left off the screen.
                    if (!dQ.isRunValAsked()) {

                        if (dQ.getNumDispCmdBefore() > 0) {

                            for (int yy = 0; yy < dQ.getNumDispCmdBefore(); yy++) {
                                footer = footer + dQ.getDispCmdBefore()[yy] + "\t";
                            }

                        } // end if DISPLAY cmds

                        footer = footer + "ASK [" + Q.getAlsoAsk()[inNum] + "] " + "\t";

                        if (dQ.getNumDispCmdAfter() > 0) {

                            for (int yy = 0; yy < dQ.getNumDispCmdAfter(); yy++) {
                                footer = footer + dQ.getDispCmdAfter()[yy] + "\t";
                            }

                        } // end if DISPLAY cmds

                    } // end if not already asked

                } // end if var found

            } // end also asks part of current Q

            if (KB.getVarFooterCmds().length > 0) {

                for (int yy = 0; yy < KB.getVarFooterCmds().length; yy++) {
                    footer = footer + KB.getVarFooterCmds()[yy] + "\t";
                }

            } // end if DISPLAY cmds on exit

            // Mode 3 keeps the polling loop below running until the screen is answered.
            displayMode = 3;
            ShowScreen(2, footer, true, false, true);
        }

        // Only the on-screen branch reaches this loop, because the servlet branch returns earlier.
        // The loop polls every 100 ms until something outside this method changes displayMode from
        // 3, or until StopExec is set.
        while (displayMode == 3 && !StopExec) {

            try {

                Thread.sleep(100);
                // This keeps randNum below 100999. For example, 123456 becomes 23456 plus a random
                // 0..999.
                randNum = randNum % 100000 + (long) (Math.random() * 1000);

                // Figure out valid answers for clear settings
                if (numCbx > 0) {

                    int yPos = 0;
                    String yStr, zStr;
                    int posa = 0, posb = 0, yVal = 0, zVal = 0, zNum = 0;
                    boolean alreadyFound = false;

                    for (yPos = 0; yPos < numCbx; yPos++) {

                        // Checkbox names have the form "var:value", for example "4:3". The number
                        // before the colon indexes KB.getVars(), and the number after it is the
                        // value number.
                        yStr = scrCbx[yPos].getName();
                        posa = yStr.indexOf(':');

                        if (posa > -1) {

                            yVal = new Long(yStr.substring(0, posa)).intValue();
                            posb = new Long(yStr.substring(posa + 1)).intValue();

                            // Only the checkbox whose value number equals the variable's value
                            // count is handled here, and only for variables with LastClearsOthers
                            // set to 1.
                            if (KB.getVars()[yVal].getApp_LastClearsOthers() == 1
                                    && posb == KB.getVars()[yVal].getSLDLNumValues()) {

                                if (scrCbx[yPos].getState()) {

                                    // Look for another checked value of the same variable
                                    alreadyFound = false;

                                    // Another checked box of the same variable with a different
                                    // value number means the clears-others box is not the only
                                    // selection.
                                    for (int zPos = 0; zPos < numCbx; zPos++) {

                                        zStr = scrCbx[zPos].getName();
                                        posa = zStr.indexOf(':');

                                        if (posa > -1) {

                                            zVal = new Long(zStr.substring(0, posa)).intValue();
                                            zNum = new Long(zStr.substring(posa + 1)).intValue();

                                            if (scrCbx[zPos].getState() && yVal == zVal && posb != zNum) {
                                                alreadyFound = true;
                                                break;
                                            }

                                        } // end if is a valid Y:Z

                                    } // end checkbox loop

                                    // The clears-others box is the only checked value of this
                                    // variable, so its state is just recorded as on.
                                    if (!alreadyFound) {

                                        KB.getVars()[yVal].setApp_LastClearState(1);

                                    } else if (KB.getVars()[yVal].getApp_LastClearState() == 1) // Already on, so toggle
                                    {

                                        KB.getVars()[yVal].setApp_LastClearState(0);
                                        scrCbx[yPos].setState(false); // uncheck current

                                    } // end if toggle required

                                    // Just Turn on State
                                    else if (KB.getVars()[yVal].getApp_LastClearState() == 0) {

                                        // A Clears_other got turned on, so turn off the other values
                                        KB.getVars()[yVal].setApp_LastClearState(1);

                                        for (int tPos = 0; tPos < numCbx; tPos++) {

                                            zStr = scrCbx[tPos].getName();
                                            posa = zStr.indexOf(':');

                                            if (posa > -1) {

                                                zVal = new Long(zStr.substring(0, posa)).intValue();
                                                zNum = new Long(zStr.substring(posa + 1)).intValue();

                                                if (yVal == zVal) {

                                                    if (posb != zNum) {
                                                        scrCbx[tPos].setState(false);
                                                    } // end if a different checkbox with same var

                                                } // end if in same var

                                            } // end if is a valid Y:Z

                                        } // end checkbox drop loop

                                    } // end if turn on a clear

                                } // end if checked

                            } // end if CLEARS_OTHER data

                        } // end if valid Y:Z

                    } // end checkbox loop

                } // end if cbx screen

            } // end try

            catch (Exception ee) {
            }

        } // End while asking

    }


    // ******** Data file reading ********

    String dropQuote(String inVal) {

        if (inVal.trim().length() == 0) {
            return inVal;
        }

        String sVal = inVal;

        // Drop any enclosing " ", if they were present
        if (sVal.charAt(0) == '\"') {
            sVal = sVal.substring(1);
        }

        if (sVal.charAt(sVal.length() - 1) == '\"') {
            sVal = sVal.substring(0, sVal.length() - 1);
        }

        return sVal;

    }


    /**
     * This returns 1 if at least one "[name]" record was read, and 0 otherwise, including on
     * errors. A reader passed in is used and closed directly. Otherwise the file named in
     * partialCmd, with an optional leading READ, is opened through the KB.
     */
    int ReadData(String partialCmd, int thisWay, BufferedReader dataReader) {

        Variable locVar;
        BufferedReader inInput;
        String tStr, datastring, valueName, valueVal, dfile = "";
        int above, posn;
        boolean undoableDataFound = false;

        if (dataReader != null) {
            inInput = dataReader;
        } else {

            if (partialCmd.substring(0, 4).equalsIgnoreCase("READ")) {
                tStr = partialCmd.substring(4);
            } else {
                tStr = partialCmd;
            }

            dfile = dropQuote(tStr.trim());

            ShowTrace("Reading data from file " + dfile);

            // May be a real file or apparent file when data in .kb
            inInput = KB.findDataSource(dfile);

            if (inInput != null) {
            } // Found the file
            else {
                ShowTrace("ERROR: Could not execute READ command: " + dfile + "\n");
                return 0;
            }

        }

        try {

            for (tStr = inInput.readLine(); tStr != null; tStr = inInput.readLine()) {

                // Lines shorter than 3 characters, counted after trimming, are skipped.
                if (tStr.trim().length() >= 3) {

                    if (tStr.trim().substring(0, 3).equalsIgnoreCase("END")) {
                        return (undoableDataFound) ? 1 : 0;
                    }

                    // ~UNDO and ~RESTART end reading, so any lines after them are ignored.
                    if (tStr.trim().toUpperCase().startsWith("~UNDO")) {
                        doUndo = true;
                        break;
                    } else if (tStr.trim().toUpperCase().startsWith("~RESTART")) {
                        // Kill setting and start over
                        KB.initAskedData();
                        KB.clearHow();
                        UndoAtPt = 0;
                        doUndo = true;
                        KB.setSysDefaultBackground(KB.getOrigSysDefBackground());
                        firstScr = true;
                        break;
                    }

                    // Remove opening and closing blank chars
                    datastring = tStr.trim();

                    // See if format is legal
                    above = datastring.indexOf(']');
                    // Records look like "[name] value" or "[name]=value". For example, "[Color]
                    // =red" gives the name Color and the value red.
                    posn = datastring.indexOf('[');

                    if (above > -1 && posn > -1) {

                        ShowTrace("Data read from file " + dfile + " : " + datastring);

                        undoableDataFound = true;

                        // Split up record
                        valueName = datastring.substring(posn + 1, above);
                        valueVal = datastring.substring(above + 1).trim(); // Var values

                        // A lone "=" becomes a single space. That space fails the length check
                        // below, so "[X] =" assigns nothing but still counts as data found.
                        if (valueVal.equalsIgnoreCase("=")) {
                            valueVal = " ";
                        } else if (valueVal.startsWith("=")) {
                            valueVal = valueVal.substring(1);
                        }

                        // Get the data values and push them in
                        if (valueVal.trim().length() > 0) {

                            locVar = KB.FindVar(valueName, true, true);

                            if (locVar != null) {

                                // Drop a further leading =
                                if (valueVal.charAt(0) == '=') {
                                    // A second "=" is dropped as well, so "[X]==5" assigns 5.
                                    valueVal = valueVal.substring(1).trim();
                                }

                                // Put in the quotes if string and they aren't there
                                if (locVar.getVType() == locVar.CONTINUOUS) {
                                    if (locVar.getCNType() == locVar.STRINGVAL) {

                                        // String values are quoted before assignment, so red
                                        // becomes "red".
                                        if (valueVal.trim().charAt(0) != '\"') {
                                            valueVal = "\"" + valueVal + "\"";
                                        }

                                    } // end if string variable
                                } // end if continuous variable

                                if (valueVal.trim().length() > 0) {
                                    KB.AssignVar(valueName, valueVal, true, false, thisWay);
                                }

                            } // end if found the variable

                        } // end if valid data was returned

                    } // end if legal data format

                    else {
                        ShowTrace("Syntax error in input data to READ: " + datastring);
                    }

                } // end if not a blank or short line

            } // end while more data

            if (dataReader == null) {
                KB.closeDataSource(dfile);
            } else {
                inInput.close();
            }

            return (undoableDataFound) ? 1 : 0;

        } // end try

        catch (IOException eIO) {
            ShowTrace("ERROR:  Error reading data file ");
            return 0;
        }

    } // end ReadData


    // ********************************************************** SaveReport **************************************************

    public void DoSaveReportCmd(String newReport) {

        Variable dq = null;
        String dStr = "", reportCodeString;
        URL con = null;
        URLConnection reportConn = null;
        BufferedReader dd;
        Long randomN = new Long(0);
        int followLoop;
        int TorF = 0;

        // The first 10 characters are skipped as the command word. The rest is expected to start
        // with "[var]", which names the variable that receives the result.
        String reportCmd = newReport.substring(10).trim();

        int firstUrlPos = reportCmd.indexOf("]");

        // First we get the variable name
        String firstUrlString = reportCmd.substring(1, firstUrlPos);
        Variable tq = KB.FindVar(firstUrlString, false, true);

        if (tq == null) {
            ShowTrace("ERROR: Illegal variable name in SaveReport command: " + firstUrlString);

            return;
        }

        dStr = reportCmd.substring(firstUrlPos + 1).trim();

        // A second bracketed name, the collection holding the report lines, is required. Without
        // it, the command falls through to the syntax error below.
        if (dStr.startsWith("[")) {

            firstUrlPos = dStr.indexOf("]");

            if (firstUrlPos > 0) {
                firstUrlString = dStr.substring(1, firstUrlPos);

                dq = KB.FindVar(firstUrlString, false, true);

                if (dq == null) {
                    ShowTrace("ERROR: Illegal Collection variable name in SaveReport command: " + firstUrlString);
                    return;
                }

                dStr = dStr.substring(firstUrlPos + 1).trim();
            } // end if confirmed in KB

            // Get server data

            String trimmedPart;
            int posi;

            firstUrlString = "";
            trimmedPart = dStr.trim();

            posi = trimmedPart.indexOf("CGI=");

            if (posi > -1) {
                TorF = 0;
                firstUrlString = trimmedPart.substring(posi + 5, trimmedPart.length() - 1).trim();
            } // end if CGI

            else {

                posi = trimmedPart.indexOf("SERVLET=");

                if (posi > -1) {
                    TorF = 1;
                    // This uses the same rule as CGI: "SERVLET=" plus one character is skipped and
                    // the last character is dropped.
                    firstUrlString = trimmedPart.substring(posi + 9, trimmedPart.length() - 1).trim();
                }

            } // end if not CGI

            if (!isStandalone && firstUrlString.length() == 0) {
                ShowTrace("ERROR: Syntax error in SaveReport command: No CGI or SERVLET path");
                return;
            }

            // In standalone mode the report goes to a temporary file, for example
            // C:/windows/temp/GarvezoRpt23456 plus fileExtension. The file name is stored in the
            // result variable. The first line is written with WRITE_NEW and the others with WRITE.
            if (isStandalone) {

                randNum = randNum % 100000 + (long) (Math.random() * 1000);
                randomN = new Long(randNum);

                String filename = new File(SATempDir, "GarvezoRpt" + randomN.toString() + fileExtension).getPath();

                // Save report to temp directory
                tq.AssignVal(filename, 7, false);

                String acStr = "";

                if (dq.getRunCOLnumInList() > 0) {

                    WriteVar(ParseStr("WRITE_NEW " + filename + ", " + dq.getRunCOLValueCol()[0], false, 2), true);

                    for (int posAt = 1; posAt < dq.getRunCOLnumInList(); posAt++) {

                        acStr = ParseStr("WRITE " + filename + ", " + dq.getRunCOLValueCol()[posAt], false, 2);
                        WriteVar(acStr, true);

                    }

                }

                return;

            } // end if standalone

            try {

                // TorF is 0 for CGI and 1 for SERVLET.
                if (TorF == 0) {

                    if (!UsePERL) {
                        con = new URL(firstUrlString + SaveReportName);
                    } else {
                        con = new URL(firstUrlString);
                    }

                } // end if cgi-bin
                else {
                    con = new URL(firstUrlString);
                }

            }

            catch (MalformedURLException eURL) {
                if (TorF == 0) {
                    ShowTrace("ERROR:  Invalid URL for SaveReport: " + firstUrlString + SaveReportName + " : "
                            + eURL.toString());
                } else {
                    ShowTrace("ERROR:  Invalid URL for SaveReport: " + firstUrlString + " : " + eURL.toString());
                }
                return;
            }

            try {

                reportConn = con.openConnection();
                reportConn.setUseCaches(false);
                reportConn.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(reportConn.getOutputStream());

                // The body is form-encoded, in this order: op=SAVE, code1, IP, URL, TIME, report,
                // then the GARVEZO_END=GARVEZO_END terminator.
                out.write("op=SAVE&");

                // code1 is the current randNum. The same value is stored in the result variable
                // together with the server's reply.
                randomN = new Long(randNum);

                out.write("code1=" + randomN.toString() + "&");

                String paramVal = "";

                // Get IP address
                posi = trimmedPart.indexOf("IP=");

                if (posi > -1) {
                    // IP and TIME values run up to the first space.
                    paramVal = trimmedPart.substring(posi + 3).trim();
                    posi = paramVal.indexOf(' ');
                    if (posi > 0) {
                        paramVal = paramVal.substring(0, posi);
                    }
                }

                out.write("IP=" + paramVal + "&");

                posi = trimmedPart.indexOf("URL=");
                paramVal = "";

                if (posi > -1) {
                    paramVal = trimmedPart.substring(posi + 4).trim();
                    if (paramVal.charAt(0) == '"') // use string within quotes
                    {
                        // A quoted URL value is taken between the opening quote and the next
                        // quote, so URL="a b" gives a b.
                        posi = paramVal.indexOf('"', 2);
                        if (posi > 0) {
                            paramVal = paramVal.substring(1, posi);
                        }
                    }
                }

                out.write("URL=" + paramVal + "&");

                posi = trimmedPart.indexOf("TIME=");
                paramVal = "";

                if (posi > -1) {
                    paramVal = trimmedPart.substring(posi + 5).trim();
                    posi = paramVal.indexOf(' ');
                    if (posi > 0) {
                        paramVal = paramVal.substring(0, posi);
                    }
                }

                out.write("TIME=" + paramVal + "&");

                if (dq != null) {

                    String enc, rStr = "";

                    for (followLoop = 0; followLoop < dq.getRunCOLnumInList(); followLoop++) {

                        // Each report line is parsed and given a trailing newline before encoding,
                        // so lines arrive separated by an encoded newline.
                        enc = URLEncoder
                                .encode(ParseStr(dq.getRunCOLValueCol()[followLoop] + "\n", false, 2));
                        rStr = rStr + enc;

                    } // end report lines loop

                    out.write("report=" + rStr + "&");

                } // end if report variable

                out.write("GARVEZO_END=GARVEZO_END");

                out.flush();
                out.close();

            } // end try

            catch (Exception e33) {
                ShowTrace("ERROR:  Error writing data for SaveReport: " + newReport + " : " + e33.toString());
            }

            try {

                dd = new BufferedReader(new InputStreamReader(reportConn.getInputStream()));

                reportCodeString = dd.readLine();

                // If the reply starts with a Content-type header, the header lines up to the first
                // blank line are skipped. The line after that is the report ID.
                if (reportCodeString.length() > 13 && reportCodeString.substring(0, 13).equalsIgnoreCase("Content-type:")) {

                    for (reportCodeString = dd.readLine().trim(); reportCodeString.length() > 0; reportCodeString = dd
                            .readLine().trim());

                    reportCodeString = dd.readLine();

                } // end if got header before report ID, ignore

                // The result variable is set to a query string, for example
                // "code1=23456&code2=<id>".
                tq.AssignVal("code1=" + randomN.toString() + "&code2=" + reportCodeString, 7, true);
                dd.close();

            } // end try

            catch (Exception edd) { // an empty reply gives a null line
                ShowTrace("ERROR:  Error reading ID from SaveReport: " + newReport + " : " + edd.toString());
                System.out.print("ERROR:  Error reading ID from SaveReport: " + newReport + " : " + edd.toString()
                        + " \n");
            }

        } // end if collection variable given

        else {
            ShowTrace("ERROR: Syntax error in SaveReport command ");

        }

    }



   public void DoDisplayReportCmd(String txtline) {

      String ci = ""; //extra command info
		int destFlag = 0; //0=CGI, 1=Servlet
      
      try {
         // The line must read DisplayReport [name] .... A missing "]" throws, and the outer catch
         // reports it as a syntax error.
         String cmd = txtline.substring("DisplayReport".length()).trim();  //Drop the command name
         int p = cmd.indexOf("]");  //Find end of variable name
         String vname = cmd.substring(1, p);  //Extract the vname
         Variable var = KB.FindVar(vname, false, true);  //Find this var object in the database
         if (var == null) {  //Check for illegal variable name
            ShowTrace("ERROR: Illegal variable name in DisplayReport command: " + vname);
            return;
         }
         ci = cmd.substring(p + 1).trim();
         
         //Get the CGI or SERVLET= termination 
         String sca = "";  //Servlet or CGI
         // Keys match in any case, and CGI= is checked first. Everything after the key is taken as
         // the path, so the key must come last.
         p = ci.toUpperCase().indexOf("CGI=");
         if (p > -1){
   			destFlag = 0;  //CGI
   			// Offset 5 skips "CGI=" and one more character, and length()-1 drops the last one. For
   			// ci opts CGI="/cgi/" this gives /cgi/ and leaves ci as "opts".
   			sca = dropQuote(ci.substring(p + 5, ci.length()-1).trim());
   		   ci = ci.substring(0, p).trim();
      		} 
   	else {
   	      p = ci.toUpperCase().indexOf("SERVLET=");
   	   	if (p > -1){
      			destFlag = 1;  //Servlet
      			// Offset 9 likewise skips "SERVLET=" and one more character.
      			sca = dropQuote(ci.substring(p + 9, ci.length()-1).trim());
      		   ci = ci.substring(0, p).trim();
      		   }
         }
         
         //Next, ensure that a CGI or Servlet path has been specified
         if (( isStandalone == false) && (sca.length() == 0)) {
            ShowTrace("ERROR: Syntax error in DisplayReport command: No CGI or SERVLET path");
            return;
         } 
         
         if (isStandalone == true){
            try {                        
               String browser = KB.getBrowserToUse();
               String reportArg = var.getRunCONTStringValue();
               ci =  browser  +  " " + reportArg;  //Browser command line
               // The browser setting is split on whitespace, but the report value is added as one
               // element, so spaces in it do not split it.
               StringTokenizer st = new StringTokenizer(browser);
               String[] cmdArray = new String[st.countTokens() + 1];
               int n = 0;
               while (st.hasMoreTokens())
                  cmdArray[n++] = st.nextToken();
               cmdArray[n] = reportArg;
               java.lang.Runtime.getRuntime().exec(cmdArray);
              	// This blocks the calling thread for five seconds. An interrupt lands in the catch
              	// and is reported as an execution error.
              	Thread.sleep(5000); // Wait 5 secs to let browser start    
            } catch (Exception e) {
               ShowTrace("ERROR: Error executing " + ci);
               System.out.print("ERROR: Error executing " + ci + " \n");
            }
         } else { //Not standalone
            //Issue the GET call 
            String callStr;
            if (UsePERL == false){
               // CGI calls append GarvezoJName to the path; servlet calls use the path itself as
               // the endpoint.
               if (destFlag == 0)   //CGI
                  callStr = sca + GarvezoJName + "?op=DISPLAY&" + var.getRunCONTStringValue(); //URL for JAVA
               else  //Servlet
                  callStr = sca + "?op=DISPLAY&" + var.getRunCONTStringValue(); //URL for JAVA
            }
            else { //use PERL
               callStr = sca+"?op=DISPLAY&" + var.getRunCONTStringValue(); //URL for PERL
               ci = ""; //No extra command info if using Perl
            }
      
            if (ci.length() > 0)
               callStr = callStr + ", " + ci;
            dispHTMLPage(callStr);
         }
      } catch (Exception ex){
         ShowTrace("ERROR: Syntax error in DisplayReport command: " + txtline);
         System.out.print("ERROR: Syntax error in DisplayReport command: " + txtline);
      }
   }


   public void DoDeleteReportCmd(String txtline) {
      try {
         
         // The name is cut together with one following space, so a bare "DeleteReport" ends in the
         // syntax error trace.
         String cmd = txtline.substring("DeleteReport ".length()).trim();  //Drop the command name
         int p = cmd.indexOf("]");  //Find end of variable name
         String vname = cmd.substring(1, p);  //Extract the vname
        
         Variable var = KB.FindVar(vname, false, true);  //Find this var object in the database
         if (var == null) {  //Check for illegal variable name
            ShowTrace("ERROR: Illegal variable name in DeleteReport command: " + vname);
            return;
         }
         cmd = cmd.substring(p + 1).trim();
 
         //First, if running standalone, delete the report
         if (isStandalone == true){
            try {                          
               // The file name is the variable's value, the path SAVEREPORT wrote the report to.
               // File.delete returns false on failure, so a missing file gives no message.
               new File(var.getRunCONTStringValue()).delete(); //Get name of file to delete 
            } catch (Exception e) {
               ShowTrace("ERROR: Error executing " + cmd);
            }
         } else { //Application is not running standalone 
             		//Look for CGI= or SERVLET= termination 
   			int destFlag = 0;  //Destination: 0=CGI, 1=Servlet
                String sca = "";  //Servlet or CGI address/URL
                
          // Here the keys are case-sensitive and the path does not go through dropQuote. Offsets 5
          // and 9 and the final character are handled as in DoDisplayReportCmd.
          p = cmd.indexOf("CGI=");
   			if (p > -1){
      			destFlag = 0;  //CGI
      			sca = cmd.substring(p + 5, cmd.length()-1).trim();
      		} 
      		else {
   	      		p = cmd.indexOf("SERVLET=");
   	   		if (p > -1){
      			  destFlag = 1;  //Servlet
      			  sca = cmd.substring(p + 9, cmd.length()-1).trim();
      			}
      }
   			
   	 //Ensure that a CGI or Servlet path has been specified
            if (sca.length() == 0){
                  ShowTrace("ERROR: Syntax error in DeleteReport command: No CGI or SERVLET path");
                  return;
            } 
            
             //Issue the GET call 
                String callStr;
               // The five leading spaces are consumed by doCGIcmd, which cuts three characters and
               // then trims. Without them the start of sca would be lost.
               if (UsePERL == false){
                 if (destFlag == 0)   //CGI  
                   callStr = "     " + sca + GarvezoJName + "?deleteReport&" + var.getRunCONTStringValue(); //URL for JAVA
                else //Servlet
                   callStr = "     " + sca + "?op=DELETE&" + var.getRunCONTStringValue(); //URL for JAVA
              }
                
            else { //use PERL
               callStr = "     " + sca+"?op=DELETE&" + var.getRunCONTStringValue(); //URL for PERL
            }               
                
            doCGIcmd(callStr, true);  // true =  deletereport 
         }
      } catch (Exception ex){
         ShowTrace("ERROR: Syntax error in DeleteReport command: " + txtline);
      
      }
   }


   /**
    * Sends the call after dropping its first three characters. A leading "POST " turns the query
    * into a POST body: "POST /cgi/x?a=1&b=2" goes to /cgi/x with body a=1&b=2. The reply goes to
    * ReadData.
    */
   public void doCGIcmd(String str, boolean delRep){
      //str holds the CGI call      
      URL urlI = null;  //Page to call
      boolean usePOST = false;
      String POSTstr = "";
      URLConnection urlCon = null;  //Connection to the CGI page for POST
      
      str = str.substring(3).trim();
      str = ParseStr(str, true, 2);
      str = ParseStr(str, true, 1);
      // The padding keeps substring(0,5) in range for short call strings. For POST calls the trim
      // below removes it again.
      str = str + "         ";  // So check for "POST" below is ok 
      ShowTrace("Calling CGI " + str);
      if (str.substring(0,5).equalsIgnoreCase("POST ")){  // Call to CGI is to post info to CGI
         usePOST = true;
         str = str.substring(5).trim();
         int p = str.indexOf(63);  //  ?
         if (p > -1){
            POSTstr = str.substring(p + 1).trim();
            str = str.substring(0, p);
         }
      }
      
      try {
         // Only a case-insensitive "HTTP:" prefix takes this branch; every other string is
         // resolved against baseURL.
         if (str.toUpperCase().startsWith("HTTP:")){  //Direct, absolute address
            urlI = new URL(str);
         } 
         else { //Relative address
            urlI = new URL(baseURL, str);
         } 
      } catch (MalformedURLException e){
         ShowTrace("ERROR:  Invalid URL: " + str);
         return;
      }
      
      if (usePOST == true) {
         try {
               urlCon = urlI.openConnection();
               urlCon.setUseCaches(false);
               // setDoOutput must come before getOutputStream. The body must be written and closed
               // before getInputStream reads the reply.
               urlCon.setDoOutput(true);
                
                //Send info to the POST URL:        
              OutputStreamWriter wr = new OutputStreamWriter(urlCon.getOutputStream());
              wr.write(POSTstr);
              wr.write("\r\n");
              wr.flush();    
              wr.close();
         } catch (Exception ee){
            ShowTrace ("ERROR:  Error POSTing data: " + str + " : " + ee.toString());
         }
      }
      try {        
          
         BufferedReader srCnt = null;
          
         if (usePOST == false)
               srCnt = new BufferedReader(new InputStreamReader(urlI.openStream()));
         else //Used when POSTing
            srCnt = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
         ReadData("", 1, srCnt);  //1 Read data from the specified CGI        
      } catch (IOException ee){
         ShowTrace ("ERROR: CGI call - data not returned: " + str + " :" + ee.toString());
      }
   }

   
   
   
   void btnAskDataIn_actionPerformed(ActionEvent e, String vList) {
      int indx, indx2, cnt = 0, lastIndx = -1;
      Long L;
      // Each rejected variable adds "n:", giving for example ":3:12:". Lookups search for ":n:",
      // so variable 1 never matches inside ":12:". Duplicates do no harm because only presence is
      // tested.
      String overMaxVarList = ":";
      
      btnAskDataIn.removeActionListener(OKActListener);
      btnAskDataIn.removeKeyListener(this);
      
      //Look for multiple values on a variable that only accepts one (exceeding its max number limit)
      if (numCbx > 0) {
         for (int j = 0; j < numCbx; j++)
            if (scrCbx[j].getState() == true) {
               String n = scrCbx[j].getName(); //Format is vnumber:valuenumber etc
               indx2 = n.indexOf(":");
               
               if (indx2 > 0) {
                  L = new Long(n.substring(0, indx2));
                  // The count resets whenever the variable number changes. It relies on all
                  // checkboxes of one variable being adjacent in scrCbx.
                  if ((L.intValue()) != lastIndx) {
                     lastIndx = L.intValue();
                     cnt = 0;
                     
                  }
                  cnt++;
                  if (((this.KB.getVars())[lastIndx].getVType())
                              == Variable.STATICLIST || (this.KB.getVars())[lastIndx].getVType() == Variable.DYNAMICLIST){
                     if (this.KB.getVars()[lastIndx].getNumberOfValues() != Variable.ANYNUMBER) { //Don't check if no limit on num values
                        // Only list variables are limited. ONLYONE rejects a second checked value,
                        // SPECIFICLIMIT rejects more than getMaxNumberOfValues, and ANYNUMBER is
                        // never checked.
                        if ((this.KB.getVars()[lastIndx].getNumberOfValues() == Variable.ONLYONE
                                    && cnt > 1)
                                    || (this.KB.getVars()[lastIndx].getNumberOfValues() == Variable.SPECIFICLIMIT
                                          && cnt > this.KB.getVars()[lastIndx].getMaxNumberOfValues()))
                        {
                           
                           overMaxVarList = overMaxVarList + lastIndx + ":";
                           
                        }
                     }
                  }
               }
            }
      }
      
      // Assign checked values, skipping variables that exceed their max number of values
      if (numCbx > 0) {
         // All checked values of a listed variable are dropped, not just the ones past the limit.
         for (int j = 0; j < numCbx; j++)
            if (scrCbx[j].getState() == true) {  //Only record if the box is checked
               String n = scrCbx[j].getName(); //Format is vnumber:valuenumber etc
               indx = n.indexOf(58);     // 58 == :
               if (indx > 0) {
                  // The substring keeps the colon, so a box named "12:3" is looked up as ":12:".
                  if (overMaxVarList.indexOf(":" + n.substring(0, indx + 1)) == -1) {
                     KB.AssignInputData(scrCbx[j].getName());
                  }
               }
            }
      }

      if (numList > 0) {
         for (int j = 0; j < numList; j++)
            if (scrList[j].getSelectedIndexes().length > 0) {  //Only record if something is selected
               String n = scrList[j].getName(); //Format is vnumber: without the value selected
               L = new Long(n.substring(0, n.length() - 1)); //Get String and drop ":" from end
               int v = L.intValue();
               int nn = scrList[j].getSelectedIndexes().length;
               if (((this.KB.getVars())[v].getVType()) == Variable.STATICLIST
                           || (this.KB.getVars())[v].getVType() == Variable.DYNAMICLIST) {
                  
                  if (this.KB.getVars()[v].getNumberOfValues() != Variable.ANYNUMBER) { //Don't check if no limit on num values
                     if ((this.KB.getVars()[v].getNumberOfValues() == Variable.ONLYONE
                                 && nn > 1)
                                 || (this.KB.getVars()[v].getNumberOfValues() == Variable.SPECIFICLIMIT
                                       && nn > this.KB.getVars()[v].getMaxNumberOfValues()))
                     {
                        overMaxVarList = overMaxVarList + v + ":";
                     }
                  }
               }
               
            }
      }
      
      if (numList > 0) {
         for (int j = 0; j < numList; j++)
            for (int k = 0; k < scrList[j].getSelectedIndexes().length; k++) {
               // Selected indexes are 0-based and value numbers 1-based, so the first item of list
               // "5:" is assigned as "5:1".
               String n = scrList[j].getName()
                           + ((scrList[j].getSelectedIndexes())[k]
                           + 1);
               indx = n.indexOf(58);     // 58 == :
               if (indx > 0) {
                  if (overMaxVarList.indexOf(":" + n.substring(0, indx + 1)) == -1) {
                     KB.AssignInputData(n);
                  }
               }
            }
      } 
      
      // Choice var:value#
      if (numChc > 0) {
         for (int j = 0; j < numChc; j++) {
            // Every Choice is assigned, with no limit or blank check. A Choice with nothing
            // selected reports -1, which gives value number 0.
            String n = scrChc[j].getName()
                  + ((scrChc[j].getSelectedIndex())
                  + 1);
              KB.AssignInputData(n);
         }
      }

      if (numTextField > 0) {
         for (int j = 0; j < numTextField; j++)
            if (scrTextField[j].getText().length() > 0) {  //Only take the entry if it's not blank
               String n = scrTextField[j].getName()
                           + (scrTextField[j].getText());
               KB.AssignInputData(n);
            }
      }   

      if (numTextArea > 0) {
         for (int j = 0; j < numTextArea; j++)
            if (scrTextArea[j].getText().length() > 0) {  //Only take the entry if it's not blank
               String n = scrTextArea[j].getName()
                           + (scrTextArea[j].getText());
               KB.AssignInputData(n);
            }
      }
      // vList is assigned after all on-screen controls.
      if (vList.length() > 0) {
         KB.AssignInputData(vList);
      }
      
      pnlAskAll.removeAll();
      pnlAskAll.doLayout();
      
      displayMode++;
   }


   void btnUndo_actionPerformed(ActionEvent e) {
      btnUndo.removeKeyListener(this);
      pnlAskAll.removeAll();
      pnlOKBtn.remove(btnUndo);
      pnlAskAll.doLayout();
      doUndo = true;
      displayMode++;
   }


   /**
    * Clears asked data, how-set info, undo state and background before advancing displayMode last.
    */
   public void btnRestart_actionPerformed(ActionEvent e) {

      btnRestart.removeKeyListener(this);
      KB.initAskedData();
      pnlAskAll.removeAll();
      pnlOKBtn.removeAll();
      pnlAskAll.doLayout();
		KB.clearHow();

   // Clear any undo info
   UndoAtPt = 0;
   doUndo = true;
      KB.setSysDefaultBackground(KB.getOrigSysDefBackground());  // Restore original background
      
      displayMode++;
   }


   //Defined for MouseListener
   public void mousePressed(MouseEvent e) { }

   
   public void mouseClicked(MouseEvent e) {
      int clicks;
   
      clicks = 1;
   }

   
   /**
    * Sources are matched by exact class name, so subclasses of Label are ignored. Images named
    * with the image map marker resolve to hot spots; anything else opens its link.
    */
   public void mouseReleased(MouseEvent event) {
      JPGimage src = null;
      String callTxt = "";  // Link that a clicked hot spot displays
      boolean assignVarAndRerun = false;
      String linkattr = "", vname = "", vvalue = "";
      
      Object b = event.getSource();
      String tp = b.getClass().getName();
      String nm;  // Link of the clicked label or image
      String mapTxt;  // Image name, padded for the image map check

      if (b.getClass().getName().equalsIgnoreCase("java.awt.Label")) {
         Label src2;
         src2 = (Label)b;
         nm = src2.getName();
      }
      else {
         if (b.getClass().getName().equalsIgnoreCase("Garvezo.JPGimage")) {
            src = (JPGimage)b;   // Image was clicked on.  Find out link
            nm = src.GetLink();
         }
         else {
            return;
         }
      }
      if (src != null) {
         // The padding keeps substring(1,19) and substring(19) in range. The label's padding never
         // matches the marker, so labels always take the link branch.
         mapTxt = src.getName() + "                                                ";
      }
      else {  // Label was clicked
         mapTxt = "                            ";
      }
      // The 18 characters after the first are compared with the marker. The trimmed text from
      // index 19 on must parse as the variable number.
      if (mapTxt.substring(1, 19).equalsIgnoreCase("GARVEZO IMAGE MAP:")) { // User is doing an image map
         String vn = mapTxt.substring(19).trim();  // Get the variable number
         Long vnLong = new Long(vn);
         int vnum = vnLong.intValue();

         Variable v = KB.getVars()[vnum];   // Point to the variable needed

         // Hot spots are numbered 1 to getHScount inclusive. Every spot containing the click acts,
         // so overlapping spots all assign values or open links.
         for (int sr = 1; sr <= (v.getHScount()); sr++) {
            if ((v.getHS()[sr].getX1() <= event.getX()) && (v.getHS()[sr].getX2() >= event.getX())
                        && (v.getHS()[sr].getY1() <= event.getY())
                        && (v.getHS()[sr].getY2() >= event.getY()) )
            {
		         // VoL 0=value; 1=link

               if ((v.getHS()[sr].getValueOrLink()) == 0) {   // User picked a value from hot spot for the variable
                  // Without a colon in the link, vname and vvalue keep their previous contents.
                  linkattr = v.getHS()[sr].getLink();
                  int p1 = linkattr.indexOf(":");
                  if (p1 > 0) {
                     vname = linkattr.substring(0, p1).trim();
                     vvalue = linkattr.substring(p1 + 1).trim();
                  }
                  
                  // Relative position of the click within the hot spot
                  Double xp = new Double((double)(event.getX() - v.getHS()[sr].getX1())
                              / ((double)(v.getHS()[sr].getX2() - v.getHS()[sr].getX1()))); 

                  // yp runs from Y2 toward Y1, and the hit test needs Y1 <= Y2, so yp is 0 at the
                  // bottom edge and 1 at the top, while xp is 0 at the left. For a spot from
                  // (10,20) to (110,220), a click at (60,170) gives xp 0.5 and yp 0.25. A
                  // zero-width or zero-height spot gives NaN.
                  Double yp = new Double((double)(event.getY() - v.getHS()[sr].getY2())
                              / (double)(v.getHS()[sr].getY1() - v.getHS()[sr].getY2()));
                                    
                  Variable v1 = KB.FindVar(vname, false, true);

                  boolean doSub = false;

                  // Variables that can save the X and Y pixel coords
                  if ((v1.getVType() == Variable.CONFIDENCE)
                        || 
                              ((v1.getVType() == Variable.CONTINUOUS) && (v1
                                    .getCNType() == Variable.NUMERICVAL)))
                  {

                     doSub = true;
                  }

                  // Do global variable name substitutions of value (X and Y) 
                  if (doSub == true) {
                     // Every X, in either case and any position, becomes the bracketed fraction,
                     // so "X*100" with xp 0.5 becomes "(0.5)*100". Each pass removes one X. The
                     // inserted text, a decimal or NaN, holds no X or Y, so both loops end.
                     int p = vvalue.toUpperCase().indexOf('X');
                     while (p > -1){
                        vvalue = vvalue.substring(0, p)
                                    + "("
                                    + xp.toString()
                                    + ")"
                                    + vvalue.substring(p + 1);
                        p = vvalue.toUpperCase().indexOf('X');
                     }
                     
                     p = vvalue.toUpperCase().indexOf('Y');
                     while (p > -1){
                        vvalue = vvalue.substring(0, p)
                                    + "("
                                    + yp.toString()
                                    + ")"
                                    + vvalue.substring(p + 1);
                        p = vvalue.toUpperCase().indexOf('Y');
                     }
                                          
                  }

                  KB.AssignVar(vname, vvalue, true, false, 0);

                  assignVarAndRerun = true;
               }
               
               else {   // Hot spot is a link: display it
                  callTxt = v.getHS()[sr].getLink();
                  
                  new DispPage(getAppletContext(), callTxt, this).start();
               }
            }
         }

         // The rerun goes through the OK handler, so current control entries are assigned too and
         // displayMode advances.
         if (assignVarAndRerun == true){
           btnAskDataIn_actionPerformed(null, "");
         }
      } else {  //Not an image map: display the link

         if (isStandalone == false){  //When running in Applet,
            new DispPage(getAppletContext(), dropQuote(nm), this).start(); // a LINK: "page" name keeps its quotes
         } else {  //When running as stand-alone application, don't display Web pages
            ShowTrace("WARNING: Links can not be displayed when running standalone");
         }
      }
   }

   
   public void mouseEntered(MouseEvent event) {
      Object src = event.getSource();
      // Entering and exiting both swap the colors, so they must come in pairs; a missed exit
      // leaves the label reversed.
      if ((src.getClass().getName().equalsIgnoreCase("java.awt.Label"))) {
         Label l = (Label)src;

         //Highlight by reversing fore and background colors
         Color bgcolor = l.getBackground();
         Color fgcolor = l.getForeground();
         l.setForeground(bgcolor);
         l.setBackground(fgcolor);
      } else {
         return;
      }
   }

   
   public void mouseExited(MouseEvent event) {
      Object src = event.getSource();
      if (src.getClass().getName().equalsIgnoreCase("java.awt.Label")) {
         Label l = (Label)src;

         //Unhighlight by reversing fore and background colors
         Color bgcolor = l.getBackground();
         Color fgcolor = l.getForeground();
         l.setForeground(bgcolor);
         l.setBackground(fgcolor);
      } else {
         return;

      }
   }


   public void DispResults(String ftxt) {
      String s2;
      String vName = "";

      s2 = ParseStr(ftxt, false, 2);                 
      // These prefix tests need at least 7 characters, and a DISPLAY line needs at least 12.
      if (s2.substring(0, 7).equalsIgnoreCase("DISPLAY")){
         // vName runs from after the first double quote to just before the last character, so
         // DISPLAY "Result" gives Result. With no quote it stays empty.
         int q = s2.indexOf('"');
         if (q > 0){
            String quoted = s2.substring(q).trim();
            vName = quoted.substring(1, quoted.length() - 1).trim(); //vName is filename or variable name
         }
         if (s2.substring(0, 12).equalsIgnoreCase("DISPLAY_HTML")){
            dispHTMLPage(vName);
            // Only this branch resets displayMode; the others leave it unchanged.
            displayMode = 0;  //Indicate that we're done with regular processing
            
            return;
         }
         else {
            ShowScreen(3, vName, true, false, true);  // Display results for one var.
         }
      }
      
      else { //Not a DISPLAY command, so therefore a Result command
         
              
            if (KB.getNumResultCmds() > 0){
               ShowScreen(1, "", true, false, true); //Display results on the screen
            }
            else {  //Display all variables
               ShowScreen(2, "VARIABLE", true, false, true);
            }

         
         if (DoTrace == true) {
            ShowTrace("\nHow Variable Values Were Set: \n");
            for (int i = 1; i < KB.getVars().length; i++) {
               if (KB.getVars()[i].HasAValue(true)) {  // True is to look at default vals too
                  ShowTrace("[" + KB.getVars()[i].getName()
                              + "]   :   "
                              + KB.getVars()[i].GetStringValueOfVar(KB.getVars()[i].getName(), false, "", ""));
                  ShowTrace(KB.getVars()[i].HowValWasSet());
                  ShowTrace("-------------------\n");
               }
            }
         }
      }
   }


    public void dispHTMLPage(String pageData) {
        if (this.isStandalone) {
            ShowTrace("ERROR: DISPLAY_HTML can not be used when run as an application: " + pageData);
        } else {
            ShowTrace("In DISPLAY_HTML for " + pageData);
            // Errors are only traced; nothing is thrown to the caller.
            pageData = dropQuote(this.ParseStr(pageData, false, 2));

            try {
                DispPage dispPage = new DispPage(this.getAppletContext(), pageData, this);
                dispPage.start();
            } catch (Exception e) {
                this.ShowTrace("ERROR: Not able to display URL: " + pageData + "  :" + e);
            }

        }
    }


    void btnAskResDone_actionPerformed(ActionEvent e) {
        this.pnlAskAll.removeAll();
        this.pnlAskAll.doLayout();
        // Raising displayMode is what releases the polling loop in DoTITLECmd, so the panel is
        // cleared first.
        ++this.displayMode;
    }


    public AskedData[] GetAskedValues() {
        return this.AskedValues;
    }


    /**
     * Stable insertion sort of the first VarCnt entries by CalcConfValue(): direction 1 sorts high
     * to low, 2 low to high, and any other value keeps the input order. VarCnt must be at least 1,
     * or the first store throws. Example: values 3,5,4 with direction 1 give 5,4,3.
     */
    private void sortByConfidence(Variable[] SortedVars, int VarCnt, int direction) {
        Variable[] LimitedVars = new Variable[VarCnt];
        int LimVarCnt = 0;
        LimitedVars[LimVarCnt++] = SortedVars[0];

        for (int j = 1; j < VarCnt; ++j) {
            Variable ScrnVar = SortedVars[j];
            boolean Inserted = false;

            for (int i = 0; i < LimVarCnt; ++i) {
                // The strict comparison places an equal value after the ones already placed, so
                // ties keep their original order.
                if (direction == 1 && ScrnVar.CalcConfValue() > LimitedVars[i].CalcConfValue() || direction == 2 && ScrnVar.CalcConfValue() < LimitedVars[i].CalcConfValue()) {
                    // LimVarCnt is always below VarCnt here, so the shift into slot LimVarCnt
                    // stays inside the array.
                    for (int k = LimVarCnt; k >= i + 1; --k) {
                        LimitedVars[k] = LimitedVars[k - 1];
                    }

                    LimitedVars[i] = ScrnVar;
                    Inserted = true;
                    break;
                }
            }

            if (!Inserted) {
                LimitedVars[LimVarCnt] = ScrnVar;
            }

            ++LimVarCnt;
        }

        for (int i = 0; i < VarCnt; ++i) {
            SortedVars[i] = LimitedVars[i];
        }

    }


    /**
     * Applies the system default, then the KB default, then Format, so Format is applied last. A
     * null panel is left untouched.
     */
    private void applyPanelStyle(Panel ScrnPanel, String Format) {
        if (ScrnPanel != null) {
            this.applyPanelFormat(ScrnPanel, this.KB.getSysDefaultFormat());
            this.applyPanelFormat(ScrnPanel, this.KB.getKBDefaultFormat());
            ScrnPanel.setBackground(this.KB.getSysDefaultBackground());
            if (Format != null) {
                this.applyPanelFormat(ScrnPanel, Format);
            }

        }
    }


    /**
     * attrib must be upper case because it is searched in the upper-cased value. Example:
     * "FCOLOR=" in "size=12 fcolor=0,0,255 bold" yields blue. Null, empty or absent gives null.
     */
    private Color findColor(String attrib, String curAttrVal) {
        if (curAttrVal == null) {
            return null;
        } else if (curAttrVal.length() == 0) {
            return null;
        } else {
            int i = curAttrVal.toUpperCase().lastIndexOf(attrib);
            if (i > -1) {
                String x = curAttrVal.substring(i + attrib.length()).trim();
                int j = x.indexOf(' ');
                if (j > -1) {
                    x = x.substring(0, j).trim();
                }

                return this.MakeJavaColor(x);
            } else {
                return null;
            }
        }
    }


    private void applyPanelFormat(Panel ScrnPanel, String Format) {
        if (Format != null) {
            if (Format.length() == 0) {
                return;
            }

            String fval = "";
            int i = Format.toUpperCase().lastIndexOf("BCOLOR=");
            if (i > -1) {
                fval = Format.substring(i + 7).trim();
                int j = fval.indexOf(' ');
                if (j > -1) {
                    fval = fval.substring(0, j).trim();
                }

                ScrnPanel.setBackground(this.MakeJavaColor(fval));
            }

        }
    }


    private void applyLabelStyle(Component ScrnComponent, String Format) {
        this.applyLabelFormat(ScrnComponent, this.KB.getSysDefaultFormat());
        this.applyLabelFormat(ScrnComponent, this.KB.getKBDefaultFormat());
        ScrnComponent.setBackground(this.KB.getSysDefaultBackground());
        this.applyLabelFormat(ScrnComponent, Format);
    }


    /**
     * Flags are only cleared here, so a later format without NOBACK, NORESTART, LASTSCREEN or
     * NOCORVIDLINK does not turn them back on. Keywords match anywhere in the string, in any case.
     */
    private void applyLabelFormat(Component ScrnComponent, String Format) {
        Font curFont = null;
        if (Format.length() == 0) {
            return;
        }

        if (Format.toUpperCase().indexOf("NOBACK") > -1) {
            this.addBack = false;
        }

        if (Format.toUpperCase().indexOf("NORESTART") > -1) {
            this.addRestart = false;
        }

        if (Format.toUpperCase().indexOf("LASTSCREEN") > -1) {
            this.addOK = false;
        }

        if (Format.toUpperCase().lastIndexOf("NOCORVIDLINK") > -1) {
            this.addGarvezoLink = false;
        }

        String fval = "";

        int i;
        int j;
        String x;
        Font oldFont;
        // lastIndexOf makes the last occurrence of a key win. A value runs up to the next space,
        // so a color such as "255, 0, 0" containing spaces is cut short.
        i = Format.toUpperCase().lastIndexOf("BCOLOR=");
        if (i > -1) {
            fval = Format.substring(i + 7).trim();
            j = fval.indexOf(' ');
            if (j > -1) {
                fval = fval.substring(0, j).trim();
            }

            ScrnComponent.setBackground(this.MakeJavaColor(fval));
        }

        j = Format.toUpperCase().lastIndexOf("FCOLOR=");
        if (j > -1) {
            x = Format.substring(j + 7).trim();
            i = x.indexOf(' ');
            if (i > -1) {
                x = x.substring(0, i).trim();
            }

            ScrnComponent.setForeground(this.MakeJavaColor(x));
        }

        i = Format.toUpperCase().lastIndexOf("SIZE=");
        if (i > -1) {
            x = Format.substring(i + 5).trim();
            j = x.indexOf(' ');
            if (j > -1) {
                x = x.substring(0, j).trim();
            }

            // A SIZE value that is not an integer throws NumberFormatException out of this method.
            Long num = new Long(x);
            oldFont = ScrnComponent.getFont();
            curFont = new Font(oldFont.getName(), oldFont.getStyle(), num.intValue());
            ScrnComponent.setFont(curFont);
        }

        i = Format.toUpperCase().lastIndexOf("STYLE=");
        if (i > -1) {
            // Padding with spaces keeps the fixed-length substrings from throwing on short values.
            // BOLD&ITALIC is tested before BOLD because BOLD is its prefix.
            x = Format.substring(i + 6).trim() + "                            ";
            oldFont = ScrnComponent.getFont();
            if (x.substring(0, 11).toUpperCase().equalsIgnoreCase("BOLD&ITALIC")) {
                curFont = new Font(oldFont.getName(), Font.BOLD | Font.ITALIC, oldFont.getSize());
            } else if (x.substring(0, 4).toUpperCase().equalsIgnoreCase("BOLD")) {
                curFont = new Font(oldFont.getName(), Font.BOLD, oldFont.getSize());
            } else if (x.substring(0, 6).toUpperCase().equalsIgnoreCase("ITALIC")) {
                curFont = new Font(oldFont.getName(), Font.ITALIC, oldFont.getSize());
            } else if (x.substring(0, 5).toUpperCase().equalsIgnoreCase("PLAIN")) {
                curFont = new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize());
            } else {
                this.ShowTrace("ERROR: Invalid format command " + Format);
            }

            ScrnComponent.setFont(curFont);
        }

        j = Format.toUpperCase().lastIndexOf("NAME=");
        if (j > -1) {
            x = Format.substring(j + 5).trim();
            i = x.indexOf(' ');
            if (i > -1) {
                x = x.substring(0, i).trim();
            }

            oldFont = ScrnComponent.getFont();
            ScrnComponent.setFont(new Font(x, oldFont.getStyle(), oldFont.getSize()));
        }
    }


    /**
     * Takes "R,G,B" integers, for example "255,128,0" for orange. With no comma the result is
     * black. With one comma only R is set. Parts are not trimmed, so a space beside a comma throws
     * NumberFormatException. Values outside 0-255 make the Color constructor throw.
     */
    public Color MakeJavaColor(String x) {
        int R = 0;
        int G = 0;
        int B = 0;
        Long num = null;

        int i = x.indexOf(',');
        if (i > -1) {
            num = new Long(x.substring(0, i));
            String tg = x.substring(i + 1);
            R = num.intValue();
            int j = tg.indexOf(',');
            if (j > -1) {
                num = new Long(tg.substring(0, j));
                String tb = tg.substring(j + 1);
                G = num.intValue();
                // the blue value takes the whole rest of the string
                B = new Long(tb).intValue();
            }
        }

        return new Color(R, G, B);
    }


    /**
     * Later formats override earlier ones. Both format arguments must be non-null.
     */
    private void applyLayoutStyle(FlowLayout ScrnLayout, String PrimaryFormat, String SecondaryFormat) {
        this.applyLayoutFormat(ScrnLayout, this.KB.getSysDefaultFormat());
        this.applyLayoutFormat(ScrnLayout, this.KB.getKBDefaultFormat());
        if (PrimaryFormat.length() > 0) {
            this.applyLayoutFormat(ScrnLayout, PrimaryFormat);
        }

        if (SecondaryFormat.length() > 0) {
            this.applyLayoutFormat(ScrnLayout, SecondaryFormat);
        }

    }


    private void applyLayoutFormat(FlowLayout ScrnLayout, String Format) {
        if (Format.length() == 0) {
            return;
        }

        String fval = "";
        int i = Format.toUpperCase().lastIndexOf("POSITION=");
        if (i > -1) {
            fval = Format.substring(i + 9).trim();
            int j = fval.indexOf(' ');
            if (j > -1) {
                fval = fval.substring(0, j).trim();
            }

            String x = fval + "                            ";
            if (x.substring(0, 6).toUpperCase().equalsIgnoreCase("CENTER")) {
                ScrnLayout.setAlignment(FlowLayout.CENTER);
            } else if (x.substring(0, 4).toUpperCase().equalsIgnoreCase("LEFT")) {
                ScrnLayout.setAlignment(FlowLayout.LEFT);
            } else if (x.substring(0, 5).toUpperCase().equalsIgnoreCase("RIGHT")) {
                ScrnLayout.setAlignment(FlowLayout.RIGHT);
            } else {
                this.ShowTrace("ERROR: Invalid format command " + Format);
            }
        }

        fval = "";
        i = Format.toUpperCase().lastIndexOf("INDENT=");
        if (i > -1) {
            fval = Format.substring(i + 7).trim();
            i = fval.indexOf(' ');
            if (i > -1) {
                fval = fval.substring(0, i).trim();
            }

            // INDENT becomes the horizontal gap in pixels. A non-integer value throws.
            ScrnLayout.setHgap((new Long(fval)).intValue());
        }
    }


    /**
     * Works only as an application. The first five characters are skipped. A following _NEW, in
     * any case, overwrites the file; otherwise the text is appended. The file name ends at the
     * first comma, so it cannot contain one. Text starting with '[' is a variable reference unless
     * FixedText is set. An unknown variable writes nothing.
     */
    public void WriteVar(String writeStmt, boolean FixedText) {
        BufferedWriter bw = null;
        String TxtToDisplay = "";
        if (!this.isStandalone) {
            this.ShowTrace("ERROR: Can't execute WRITE command from browser");
        } else {
            String x = writeStmt.substring(5);
            boolean appendVal;
            if (x.substring(0, 4).equalsIgnoreCase("_NEW")) {
                appendVal = false;
                x = x.substring(4).trim();
            } else {
                appendVal = true;
            }

            int i = x.indexOf(',');
            if (i == -1) {
                this.ShowTrace("ERROR: Invalid WRITE format: " + x);
            } else {
                String fileName = x.substring(0, i).trim();
                x = x.substring(i + 1).trim();
                if (x.length() > 0) {
                    if (x.trim().charAt(0) == '[' && !FixedText) {
                        Variable NVar = this.KB.FindVar(x, true, true);
                        if (NVar == null) {
                            return;
                        }

                        TxtToDisplay = NVar.GetStringValueOfVar(x, false, "", "");
                    } else {
                        TxtToDisplay = this.dropQuote(x);
                    }
                } else {
                    TxtToDisplay = "";
                }

                try {
                    bw = new BufferedWriter(new FileWriter(fileName, appendVal));
                } catch (Exception e) {
                    this.ShowTrace("ERROR: Error writing file: " + fileName + "  " + e.toString());
                    return;
                }

                try {
                    if (TxtToDisplay.length() > 0) {
                        bw.write(TxtToDisplay);
                        bw.newLine();
                    } else {
                        // Empty text still writes a blank line.
                        bw.newLine();
                    }

                    // close() flushes the buffered text to the file.
                    bw.close();
                } catch (Exception e) {
                    this.ShowTrace("ERROR: Error sending data to file: " + fileName);
                }
            }
        }
    }


    public void DoTITLECmd(String cmd) {
        String TitleFile = "";
        // Everything after SERVLET= is the template name. The command text is cut before it.
        int j = cmd.toUpperCase().indexOf("SERVLET=");
        if (j > -1) {
            TitleFile = cmd.substring(j + 8).trim();
            cmd = cmd.substring(0, j);
        }

        String x;
        if (this.EmulateServlet) {
            try {
                if (j == -1) {
                    this.ShowTrace("ERROR: Running in servlet mode, but no servlet screen specified in TITLE : " + cmd);
                    return;
                }

                // Servlet emulation writes the page to <EmulateServletFile>.html, runs the
                // external program with !WAIT, then reads the answers back.
                x = this.EmulateServletFile + ".html";

                if (!this.buildHTMLForm(null, x, TitleFile, false)) {
                    return;
                }

                this.firstScr = false;
                RunNode rn = new RunNode(this);
                if (!this.doUndo) {
                    boolean saveState = false;
                    this.inMetablock = false;
                    if (saveState) {
                        ++this.UndoAtPt;
                        this.KB.copyState(this.UndoSet[this.UndoAtPt % this.UndoMaxAlloc], true, true);
                    }
                }

                // the external browser program shows the page and writes the answers to the .dat file
                x = "EXTERN  \"" + this.GarvezoBrowserProgram + "\" " + this.EmulateServletFile + ".html EmulateServlet-" + this.EmulateServletFile + ".dat !WAIT";
                rn.DoEXTERNCmd(x);
                this.ReadData(this.EmulateServletFile + ".dat", 1, null);
                this.displayMode = 0;
                if (!this.doUndo) {
                    // UndoSet is used as a ring. With UndoMaxAlloc 10, point 12 goes to slot 2,
                    // replacing the oldest saved state.
                    ++this.UndoAtPt;
                    this.KB.copyState(this.UndoSet[this.UndoAtPt % this.UndoMaxAlloc], true, true);
                }
            } catch (Exception e) {
                this.ShowTrace("ERROR: Error building or displaying TITLE screen - " + e.toString());
            }
        } else {
            this.displayMode = 0;

            this.TitleScreen();

            // Busy-waits on the calling thread, checking every 10 ms, until another thread moves
            // displayMode off 0 or sets StopExec. An interrupt is swallowed, so only those two
            // fields end the wait.
            while(this.displayMode == 0 && !this.StopExec) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    ;
                }
            }

        }
    }


    /**
     * extReturnedData is set before the waiting flag is cleared, so a waiter that sees the flag
     * drop finds the data.
     */
    public void GarvezoAcceptReturnData(String ExtReturnedData) {
        this.ShowTrace("External applet returned: " + ExtReturnedData);
        this.extReturnedData = ExtReturnedData;
        this.waitingForExtData = false;
    }


    public void keyTyped(KeyEvent event) {
    }


    public void keyReleased(KeyEvent event) {
        // Enter on a focused control acts like a click. Any other component goes to the data-input
        // handler with its own name.
        if (event.getKeyChar() == '\n') {
            if (event.getSource() == this.btnAskDataIn) {
                this.btnAskDataIn_actionPerformed(null, "");
            } else if (event.getSource() == this.btnUndo) {
                this.btnUndo_actionPerformed(null);
            } else if (event.getSource() == this.btnRestart) {
                this.btnRestart_actionPerformed(null);
            } else {
                this.btnAskDataIn_actionPerformed(null, ((Component)event.getSource()).getName());
            }
        }

    }


    public void keyPressed(KeyEvent event) {
    }


    /**
     * Template choice: the Servlet argument when ScrnVar is null, otherwise the variable's own
     * template, then DefaultServletTemplate, then the built-in default file. Returns false if the
     * template cannot be read or the page cannot be written. The output file is always
     * overwritten.
     */
    public boolean buildHTMLForm(Variable ScrnVar, String NewHTMLFileName, String Servlet, boolean doingTitle) {
        String TemplateStr = "";
        this.varsAskedInScrn = "";
        String Tmplt;
        if (ScrnVar == null) {
            Tmplt = Servlet;
        } else {
            if (ScrnVar.getServletTemplate().length() > 0) {
                Tmplt = ScrnVar.getServletTemplate();
            } else if (this.DefaultServletTemplate.length() > 0) {
                Tmplt = this.DefaultServletTemplate;
            } else {
                Tmplt = "GARVEZO_Question_Default.html";
            }
        }

        URL tmplURL;
        InputStream is = null;
        InputStreamReader r;
        BufferedReader brr;
        String InTxt;
        try {
            if (Tmplt.regionMatches(true, 0, "HTTP:", 0, 5)) {
                tmplURL = new URL(Tmplt);
            } else if (Tmplt.regionMatches(true, 0, "FILE:", 0, 5)) {
                tmplURL = new URL(Tmplt);
            } else if (Tmplt.trim().charAt(1) == ':') {
                tmplURL = new URL("FILE:/" + Tmplt);
            } else {
                tmplURL = new URL(this.baseURL, Tmplt);
            }

            URLConnection tmplConn = tmplURL.openConnection();
            // Caching is off so a template edited between screens is read again.
            tmplConn.setUseCaches(false);
            is = tmplConn.getInputStream();
            r = new InputStreamReader(is);
            brr = new BufferedReader(r);
            InTxt = brr.readLine().trim();
        } catch (Exception e) {
            this.ShowTrace("ERROR: Error reading template file " + Tmplt + "  :" + e.toString());
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ee) {
            }
            return false;
        }

        try {
            String sep = System.getProperty("line.separator");
            TemplateStr = InTxt;

            // the loop ends when readLine() returns null and trim() throws
            while (InTxt != null) {
                InTxt = brr.readLine().trim() + sep;
                if (InTxt.length() > 0) {
                    TemplateStr = TemplateStr + InTxt;
                }
            }
        } catch (Exception e) {
        }

        try {
            if (brr != null) {
                brr.close();
            }

            if (r != null) {
                r.close();
            }

            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            this.ShowTrace("Error closing template file " + Tmplt + "  :" + e.toString());
        }

        this.TmpltRetStr = "";
        // TmpltRetStr is cleared here and read after this call as the page text.
        this.fillScreen(ScrnVar, TemplateStr, false, doingTitle, -1, -1, " ");
        if (this.EmulateServlet) {
            // The link base keeps the text from the last '/' (or '\' or ':') on, slash included.
            // Example: file "/c:/kb/q.html" gives "/q.html".
            String scrnFName = tmplURL.getProtocol() + "://+" + tmplURL.getFile();
            int lastslashloc = scrnFName.lastIndexOf("/");
            if (lastslashloc <= 0) {
                lastslashloc = scrnFName.lastIndexOf("\\");
            }

            if (lastslashloc <= 0) {
                lastslashloc = scrnFName.lastIndexOf(":");
            }

            if (lastslashloc > 0) {
                scrnFName = scrnFName.substring(lastslashloc);
            }

            this.TmpltRetStr = this.replace(this.TmpltRetStr, "GARVEZO_LINK_BASE", scrnFName);
        }

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(NewHTMLFileName, false));
            bw.write(this.TmpltRetStr);
            bw.newLine();
            bw.close();
            return true;
        } catch (Exception e) {
            this.ShowTrace("ERROR: Error writing temporary HTML file: " + NewHTMLFileName);
            return false;
        }
    }


	private void fillScreen(Variable vAsk, String htmlTemplate, boolean ignoreLabels, boolean addValues, int startAt, int endAt, String askStringSofar) {
		int k=0;
		int h= 0;
		Variable nextVs = vAsk;
		String nextString = "";
		String nextLString = "";

		int m = 0;
		int j=1;
		String askString = "";
		
		boolean ansGiven = false;
		String varName = "";
		
		// Names are bracketed so a name never matches as part of a longer one.
		if (vAsk == null) varName = ""; else {varName = vAsk.getName(); vAsk.FindVarNumber();
			// scan and make sure we don't repeat ask on a variable when same variable appears in a "Continuous" or "Also Ask" question
			if (varsAskedInScrn.indexOf("[" + varName + "]") > -1) return;
			varsAskedInScrn = varsAskedInScrn + "  [" + varName + "]";
		}
		// Names are kept space-delimited so the " name " lookup below matches whole names only;
		// the FOR_EACH calls start the chain as " ".
		askStringSofar = askStringSofar + varName + " ";
		String[] vars = split(htmlTemplate, "<!--");
		int st;
		// -1 for both bounds means the whole template; otherwise both bounds are inclusive piece
		// indexes.
		if (startAt == -1) st = 0; else st = startAt;

		int ed;
		if (endAt == -1) ed = vars.length -1 ; else ed = endAt;
		for (int i= st; i <= ed ; i++){
			String origVar = vars[i];
			String line = ReplaceVarParams(origVar, vAsk,-1,addValues);

			// set once the GARVEZO_ASK block of this variable has been written
			boolean askWritten = false;
			// if <!-- GARVEZO_CMD command --> then execute command then rebuild the line from the original
			if (!ignoreLabels && (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD"))) {
				int iStartOfCmd = line.toUpperCase().indexOf("GARVEZO_CMD");
				int iEndOfCmd = line.indexOf("-->");
				if (iEndOfCmd > 0) {
					API_DoCmd(line.substring(iStartOfCmd+11,iEndOfCmd).trim());
					// The command may change values, so the piece is filled again from its
					// unreplaced text.
					line = ReplaceVarParams(origVar, vAsk,-1,addValues);
				}
			}
			if (!ignoreLabels && (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))) {
				int j2 = findIfEnd(i, vars, null, line);
				// findIfEnd returns the piece to resume at; one is subtracted because the loop
				// increments.
				if (j2 != i) {i = j2 - 1; continue; }
			}
			
			if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) ) {
				int j3 = i + 1; 
				if (vAsk != null ) {
	  				if (vAsk.getVType() == Variable.STATICLIST || vAsk.getVType() == Variable.DYNAMICLIST )
	              	for (int kk = 0; kk < vAsk.getSLDLNumValues(); kk++)  {
	              		// List values are numbered from 1 and collection items from 0; -1 means no
	              		// value index. Each call renders the block again, and only the last
	              		// returned index is kept.
	              		j3 = repeatBlock(i, vars, vAsk, kk + 1, true, vars[i]);
					}
	                else if (vAsk.getVType() == Variable.COLLECTION )
	                    for (int kk = 0; kk < vAsk.getRunCOLnumInList(); kk++)  {
	                		j3 = repeatBlock(i, vars, vAsk, kk, true, vars[i]);
	                	}
	              	else {
	            		j3 = repeatBlock(i, vars, vAsk, -1, true, vars[i]);
	              	}
	            }
				line = "         ";
				// repeatBlock returns the index just before REPEAT_END, so the loop increment
				// lands on REPEAT_END itself. If vAsk is null, j3 stays i + 1.
				i = j3;
			}
			boolean showAsk = false;
			if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK")) ) {
    			//VARIABLE, STATIC_LIST, DYNAMIC_LIST, CONTINUOUS, NUMERIC, STRING, DATE or a StringLike expression on the name
			    int iStartOfCmd = vars[i].toUpperCase().indexOf("GARVEZO_ASK");
			    int iEndOfCmd = vars[i].indexOf("-->");
                if (iEndOfCmd == -1) {ShowTrace("ERROR: No closing --> found for GARVEZO_ASK ");break;}
			    // Only the first matching ASK block is used on each call; later ones are skipped
			    // up to their ASK_END.
			    if (!ansGiven) {
                	if (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("VARIABLE")) showAsk = true;
                    	else if ( (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("STATIC_LIST") || line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("STATIC LIST")) && vAsk.getVType()==Variable.STATICLIST) showAsk = true;
                    	else if ( (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("DYNAMIC_LIST") || line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("DYNAMIC LIST"))&& vAsk.getVType()==Variable.DYNAMICLIST) showAsk = true;
						else if (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("CONTINUOUS") && vAsk.getVType()==Variable.CONTINUOUS) showAsk = true;
						else if ( (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("NUMERIC") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.NUMERICVAL))) showAsk = true;
						else if ( (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("STRING") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.STRINGVAL))) showAsk = true;
						else if ( (line.substring(iStartOfCmd+11,iEndOfCmd).trim().equalsIgnoreCase("DATE") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.DATEVAL))) showAsk = true;
						else { 
							StrLike Like = new StrLike();
							Like.setStr(line.substring(iStartOfCmd+11,iEndOfCmd).trim(),"[" + vAsk.getName() + "]");
							if (Like.isLike()) showAsk = true;
						}
                } else showAsk = false;
                if (!showAsk) {
                
                	// If not then search for ASK_END and set i to just before it
					line = "      ";
					// Stop one before ASK_END so it is read next; with no ASK_END, i is left
					// unchanged and the following pieces are handled one by one.
					for (int j2 = i + 1; j2 < vars.length; j2++) {if (vars[j2].substring(4).trim().toUpperCase().startsWith("ASK_END"))  {i = j2-1;break; }}
				}
                else 
                if (showAsk) {
                	// collectAsk has already written this ASK piece, so the line is blanked to
                	// avoid writing it twice. i is set one before the returned ASK_END so ASK_END
                	// is the next piece.
                	int j2 = collectAsk(i,vars,vAsk, line);
                	i = j2 - 1;
                	line = "        ";
                    ansGiven = true;
                    askWritten = true;
                    // if there are any "also ask" after ask then ask variable
                    // note that we do not check if "also ask" have AFTER VALUE restriction
                    if (vAsk.getNumAlsoAsk() > 0) {
                    	// Each "also ask" variable renders into an emptied buffer, and its text is
                    	// added to the saved output, so this screen's text is kept and the asked
                    	// text follows it.
                    	String oldTmpltRetStr = this.TmpltRetStr;
						Variable v1;
						for (int ijj = 1; ijj <= vAsk.getNumAlsoAsk(); ijj++) {
							v1 = KB.FindVar(vAsk.getAlsoAsk()[ijj],true,true);
							if (v1 != null) {
								v1.checkVarExtSources();
								if (v1.getVType() == Variable.DYNAMICLIST && v1.getSLDLNumValues() ==0) v1.setDLValueList();
								// The space-delimited chain of names on this call path stops
								// mutual "also ask" links from recursing forever, and a variable
								// already asked is never asked twice.
								if (!v1.isRunValAsked() && askStringSofar.indexOf(" " + v1.getName() + " ") < 0) {
									this.TmpltRetStr = "";
									// With ignoreLabels true, CMD, IF and FOR_EACH are not run,
									// and only text written by collectAsk for the variable reaches
									// the output.
									fillScreen(v1,htmlTemplate,true,true,-1,-1,askStringSofar);
									oldTmpltRetStr = oldTmpltRetStr + this.TmpltRetStr;
								}
							}
						}
						this.TmpltRetStr = oldTmpltRetStr;
					}
				}
			}
            
// Process the FOR_EACH commands
			if ( !ignoreLabels && line.substring(4).trim().toUpperCase().startsWith("FOR_EACH") ) {
				// optional command to process all variable types.
				// "conf_ascending", "conf_descending", "Variable" (includes Collections),
				// "Static list", "Dynamic list", "Continuous", "Numeric", "String",
				//	"Collection", Confidence and "Input" (if value was input/asked) or any StringLike expression
				// returns all variables that pass that test
				
				
				// look for end
				int iStack = i; int oCStack = -1;
				// The first EACH_END after this piece closes the block.
				for (int j2 = i + 1; j2 < vars.length; j2++) {if (vars[j2].substring(4).trim().toUpperCase().startsWith("EACH_END")) {oCStack = j2; break;} }
				int iStartOfCmd = line.indexOf("FOR_EACH");
				int iEndOfCmd = line.indexOf("-->");
				String ieType = "";
				if (iStartOfCmd > 0 && iEndOfCmd > 0) ieType = line.substring(iStartOfCmd+8,iEndOfCmd).trim();
				// A range was given, so this is the per-variable pass over the block: the FOR_EACH
				// piece is only written out.
				if (startAt != -1) {
					
						// inside a FOR_EACH block the line is only written out
						if (!ignoreLabels || (ignoreLabels && askWritten))
						{
							String xPar = stripComment(line);
							if (xPar.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + xPar;
						}
					
						continue;
				} else {
					Variable nextV;
					if (ieType.equalsIgnoreCase("CONFIDENCE_DECENDING") || ieType.equalsIgnoreCase("CONFIDENCE_ASCENDING")) {
						// first sort var
						int sorttype;
						// 2 sorts ascending and 1 descending.
						if (ieType.equalsIgnoreCase("CONFIDENCE_ASCENDING")) sorttype = 2; else sorttype= 1;
						Variable nextVars[] = new Variable[KB.getVars().length + 1];
						int ij = 0;
						for (int iV= 1; iV < KB.getVars().length; iV++) { 
							if (KB.getVars()[iV].getVType() == Variable.CONFIDENCE && KB.getVars()[iV].HasAValue(true)) nextVars[ij++] = KB.getVars()[iV];}
						if (ij > 0) {
							sortByConfidence(nextVars, ij, sorttype);
							for (int iV= 0; iV < ij; iV++) {
								// Each variable renders the pieces from the FOR_EACH piece up to
								// the one before EACH_END.
								fillScreen(nextVars[iV], htmlTemplate,ignoreLabels,addValues,iStack,oCStack-1," ");
							}
						}
					} else for (int h1 = 1; h1 < KB.getVars().length; h1++) {
							nextV = KB.getVars()[h1];
							boolean typeMatches = false;
							if (ieType.equalsIgnoreCase("VARIABLE")) typeMatches = true;
							else if ((ieType.equalsIgnoreCase("STATIC_LIST") || ieType.equalsIgnoreCase("STATIC LIST"))&& nextV.getVType()==Variable.STATICLIST) typeMatches = true;
							else if ((ieType.equalsIgnoreCase("DYNAMIC_LIST") || ieType.equalsIgnoreCase("DYNAMIC LIST")) && nextV.getVType()==Variable.DYNAMICLIST) typeMatches = true;
							else if (ieType.equalsIgnoreCase("CONTINUOUS") && nextV.getVType()==Variable.CONTINUOUS) typeMatches = true;
							else if (ieType.equalsIgnoreCase("NUMERIC") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.NUMERICVAL)) typeMatches = true;
							else if (ieType.equalsIgnoreCase("STRING") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.STRINGVAL)) typeMatches = true;
                            else if (ieType.equalsIgnoreCase("DATE") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.DATEVAL)) typeMatches = true;
							else if (ieType.equalsIgnoreCase("COLLECTION") && nextV.getVType()==Variable.COLLECTION) typeMatches = true;
                            else if (ieType.equalsIgnoreCase("CONFIDENCE") && nextV.getVType()==Variable.CONFIDENCE) typeMatches = true;
							else if (ieType.equalsIgnoreCase("INPUT") && nextV.isRunValAsked()  && !nextV.isUseInitialize() && !nextV.isNeverAsk()) typeMatches = true;
							else { StrLike Like = new StrLike();
							Like.setStr(ieType,"[" + nextV.getName() + "]");
							if (Like.isLike()) typeMatches = true;
						}
						if (typeMatches && nextV.HasAValue(true) )  fillScreen(nextV, htmlTemplate,ignoreLabels,addValues,iStack,oCStack-1," ");
					}
				}
				// Resume so EACH_END is the next piece read; with no EACH_END, the template ends
				// here.
				i = (oCStack == -1) ? vars.length: oCStack - 1;
				line = "        ";
			}
			//Parse each VARIABLE in template
			String oStr = ParseStr(line, false, 2);

			if (!ignoreLabels || (ignoreLabels && askWritten) ) {
        		String x = stripComment(oStr);
        		if (x.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + x;
			}
			
		}
		// With no undo point, the ~UNDO control is marked disabled.
		if (UndoAtPt <= 0) { TmpltRetStr = replace(TmpltRetStr,"\"~UNDO\"","\"~UNDO\" disabled "); }
    // on the first screen disable restart
    if (firstScr) TmpltRetStr = replace(TmpltRetStr,"\"~RESTART\"","\"~RESTART\" disabled ");
	}

    
    private int collectAsk(int iStart, String[] vars, Variable vAsk, String currLine) {
		int k=0;
		int h= 0;
		String oStr = "";
		int q = 0;
		String oClose = "";
		
		String vAskDefAns = "";
		if (vAsk == null) vAskDefAns = ""; else {vAskDefAns = vAsk.getName(); vAsk.FindVarNumber();

			if (vAsk.getDefaultValue().length() > 0 && vAsk.getVType() == Variable.CONTINUOUS) vAskDefAns = vAsk.getDefaultValue();
		}
		int iStartOfCmd = 0;
		int iEndOfCmd = 0;
        String line = "";
		int whichDLValue = 1;
		try {
			int iStartApp = 0;

			for (k = iStart; k < vars.length; k++) { 
				if (k == iStart) line = currLine; else line = vars[k];
				
				// A nested ASK ends collection; the caller resumes just after the outer ASK piece.
				if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK"))&& k != iStart) {
					ShowTrace("ERROR: GARVEZO_ASK command found within another GARVEZO_ASK ");
					return iStart + 1;
				}
				
				if ( (line.substring(4).trim().toUpperCase().startsWith("ASK_END")) ) {
					return k;
				}
				
				if ( line.substring(4).trim().toUpperCase().startsWith("VALUE ") ) {
					iStartOfCmd = line.toUpperCase().indexOf("VALUE ");
					iEndOfCmd = line.indexOf("-->");
					
					// if this VALUE number is greater than the num of values then skip to the next VALUE, ASK_END or GARVEZO_ASK
					try {if 	(iEndOfCmd >0) { whichDLValue = new Long( line.substring(iStartOfCmd+5,iEndOfCmd).trim()).intValue();
						// The value number is past the variable's value count, so pieces up to the
						// next VALUE, ASK_END or GARVEZO_ASK are dropped.
						if (whichDLValue > vAsk.getSLDLNumValues()) {
								// jump to next VALUE
								for (int l= k + 1; l < vars.length; l++) { if (vars[l].length() > 5) if 
									(vars[l].substring(4).trim().toUpperCase().startsWith("VALUE ") || vars[l].substring(4).trim().toUpperCase().startsWith("ASK_END") || vars[l].substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK") ) {k = l - 1; break;}}
										continue;
							}
						}
					} catch (Exception e) {}
				}

				
				if ( (vars[k].substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) ) {
					int j = k+1; 
	  				for (int c = 1; c <= vAsk.getSLDLNumValues(); c++) {
	  					j = repeatBlock(k, vars, vAsk, c, true, line);
	  				}
	                line = "         ";
	                k = j;
				}
	
				
				String oStr2 = ReplaceVarParams(line,vAsk,whichDLValue,true);
				
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) ) {
					iStartOfCmd = oStr2.toUpperCase().indexOf("GARVEZO_CMD");
					iEndOfCmd = oStr2.indexOf("-->");
					if (iEndOfCmd > 0) {
						API_DoCmd(oStr2.substring(iStartOfCmd+11,iEndOfCmd).trim());
						oStr2 = ReplaceVarParams(line,vAsk,whichDLValue,true);
					}
				}
				
				// process GARVEZO_IF
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))  ) {
					int j2 = findIfEnd(k, vars, vAsk, oStr2);
					if (j2 != k) {k = j2 - 1; continue; }
				}

				// drop a leading comment tag from the line
				String xPar = stripComment(oStr2);
				if (xPar.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + xPar;
			}
		} catch (Exception e) {
			ShowTrace("ERROR: Error building HTML screen for [" + vAsk.getName() + "]");
		}
		
		return iStart + 1;
		
	}

    
    // return the text after a leading <!-- ... --> tag, trimmed
    private String stripComment(String ret) {
	if (ret.trim().startsWith("<!--")) {
	    int i = ret.indexOf("-->");
	    if (i > 0) {
		// For "<!-- X -->abc" this gives "abc"; a tag with nothing after it gives "".
		if (i + 3 < ret.length()) return ret.substring(i + 3).trim();
		return "";
	    }
	}
	return ret.trim();
    }

    
    private int repeatBlock(int iStart, String[] vars, Variable vAsk, int oValueNum, boolean addValues, String currLine) {
		int k=0;
		int h= 0;
		int eStack = 0;
		
		int iStartOfCmd = 0;
		String oString = "";
		int iEndOfCmd = 0;
		String fixedLine = "";
        String line = "";
		String vAskDefAns = "";
		if (vAsk == null) vAskDefAns = ""; else {vAskDefAns = vAsk.getName(); vAsk.FindVarNumber();

			if (vAsk.getDefaultValue().length() > 0 ) {
				if (vAsk.getVType() ==Variable.STATICLIST || vAsk.getVType() ==Variable.DYNAMICLIST) {
					if (vAsk.FindValueNumArray(vAsk.getDefaultValue()) != null) {
					    int defValueNum = vAsk.FindValueNumArray(vAsk.getDefaultValue())[0];
					}
				} else vAskDefAns = vAsk.getDefaultValue();
			}
		}
		
		k = iStart + 1;
		try {
			for (k = iStart; k < vars.length; k++) { 
				if (k == iStart) line = currLine; else line = vars[k];
				// Returns the piece before REPEAT_END, so the caller's loop increment moves onto
				// REPEAT_END.
				if ( (line.substring(4).trim().toUpperCase().startsWith("REPEAT_END")) ) 
					return k - 1;
				
				String oStr2 = ReplaceVarParams(line,vAsk,oValueNum,addValues);
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) ) {
					iStartOfCmd = oStr2.toUpperCase().indexOf("GARVEZO_CMD");
					iEndOfCmd = oStr2.indexOf("-->");
					if (iEndOfCmd > 0) {
						API_DoCmd(oStr2.substring(iStartOfCmd+11,iEndOfCmd).trim());
						oStr2 = ReplaceVarParams(line,vAsk,oValueNum,addValues);
					}
				}
			
				// Process the GARVEZO_IF stmt
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))) {
					int j2 = findIfEnd(k, vars, vAsk, oStr2);
					if (j2 > k  ) {k = j2 - 1; continue; }
				}
			
				// Unlike the other paths, repeated pieces are appended with no separating space
				// and without stripComment, so their comment tags stay in the output.
				this.TmpltRetStr = this.TmpltRetStr + oStr2;
			}
		} catch (Exception e) {
			ShowTrace("ERROR:  Error handling GARVEZO_REPEAT for [" + vAsk.getName() + "]");
		}
		// Without REPEAT_END this is vars.length, which ends the caller's loop, or the index where
		// an exception stopped the block.
		return k;
		
	}


// Returns the line to continue from: the GARVEZO_IF line when its expression is true,
// otherwise the matching END_IF/IF_END line
private int findIfEnd(int startIndex, String[] page, Variable var, String line0) {
  try {
    for (int z=startIndex; z<page.length; z++) {
      String line = (z == startIndex) ? line0 : page[z];


      // substring(4) skips the leading "<!--" that split() leaves on each piece, so only comments
      // that begin with GARVEZO_IF count.
      if (line.length() > 5 && line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {

        int l=line.toUpperCase().indexOf("GARVEZO_IF");
        int epi=line.indexOf("-->");
        if (epi<0)  {ShowTrace("ERROR: No closing --> found for GARVEZO_IF"); return startIndex+1;}

        String expr=line.substring(l+10, epi).trim();
        boolean haveVarValue=false;
        if (expr.indexOf("[.")>-1)  {
          haveVarValue=true;
        }
        if (expr.toUpperCase().indexOf("VARIABLE_VALUE_")>-1)  {
          haveVarValue=true;
        }

        // An expression that reads a value through "[." or VARIABLE_VALUE_ cannot be judged yet,
        // so its block is always kept.
        if (haveVarValue == true) {
          expr="1>0";
        }

        // An expression naming the variable whose screen is being built is forced false, so the
        // screen does not depend on itself.
        if (var != null) {
          if (expr.toUpperCase().indexOf("["+var.getName().toUpperCase()) > -1) {
            ShowTrace("Warning: Recursive call.  [" + var.getName() + "] used in GARVEZO_IF to build screen for [" + var.getName() + "]");
            expr="0>1";
          }
        }

        Expr ei = new Expr(this);
        ei.setStr(expr, null);


        ei.Evaluate(true, false, true);
        if (ei.isBValue()) {
          return z;
        } else {
          // The level counts nesting, so an inner GARVEZO_IF needs its own END_IF or IF_END before
          // the outer block can close.
          int level=1;
          for (int dd=z+1; dd<page.length; dd++) {
           if (page[dd].length() > 5) {
            if (page[dd].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
              level++;
            } else {
              if (page[dd].substring(4).trim().toUpperCase().startsWith("END_IF") || page[dd].substring(4).trim().toUpperCase().startsWith("IF_END")) {

                String line2 = page[dd];

                int r = line2.indexOf("-->");

                level--;

              }

            }

            if (level == 0) {
              return dd;
            }
           }

          }

        }
      }
    }
  }
  catch (Exception e) {ShowTrace("ERROR: Error handling GARVEZO_IF");}
  // Reached when no GARVEZO_IF is found, its end is never found, or an exception occurs.
  return page.length;
}

  // Removes the blocks of GARVEZO_IF comments whose expression is false
  private String applyIfBlocks(String page, String varName) {
    try {
      // Each piece after the first starts with "<!--", so a GARVEZO_IF or END_IF comment always
      // opens its piece.
      String[] lines=split(ParseStr(page,false,2), "<!--");
    for (int y=0;y<lines.length;y++) {
      String line=lines[y];
      if (line.length() > 5 && line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {

        int l=line.toUpperCase().indexOf("GARVEZO_IF");
        int epi=line.indexOf("-->");
        if (epi<0)  {ShowTrace("ERROR: No closing --> found for GARVEZO_IF"); return page;}

        String expr=line.substring(l+10, epi).trim();
        boolean haveVarValue=false;
        if (expr.indexOf("[.")>-1)  {
          haveVarValue=true;
        }
        if (expr.toUpperCase().indexOf("VARIABLE_VALUE_")>-1)  {
          haveVarValue=true;
        }

        if (haveVarValue == true) {
          expr="1>0";
        }

        if (varName.length()>0) {
          if (expr.toUpperCase().indexOf("["+varName.toUpperCase()) > -1) {
            ShowTrace("Warning: Recursive call.  [" + varName + "] used in GARVEZO_IF to build screen for [" + varName + "]");
            expr="0>1";
          }
        }

        Expr ei = new Expr(this);
        ei.setStr(expr, null);


        ei.Evaluate(true, false, true);
        if (ei.isBValue()) {
          // Kept block: only the GARVEZO_IF comment is dropped. Its END_IF piece is left untouched
          // and stays in the output as an HTML comment.
          line=line.substring(epi+3);
          lines[y]=line;
        } else {
          line="";
          lines[y]=line;

          int level=1;

          for (int dd=y+1; dd<lines.length; dd++) {
            if (lines[dd].length() > 5) {
              if (lines[dd].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
                level++;
              } else if ((lines[dd].substring(4).trim().toUpperCase().startsWith("END_IF") || lines[dd].substring(4).trim().toUpperCase().startsWith("IF_END"))) {

                line = lines[dd];

                int r = line.indexOf("-->");
                if (r > 0) {
                  // Text after the END_IF comment belongs to the page again, so only the comment
                  // itself is removed.
                  lines[dd] = line.substring(r + 3).trim();
                }

                level--;
              }

              if (level <= 0) {
                // The outer loop resumes after the END_IF, so nothing inside the removed block is
                // evaluated.
                y=dd;
                break; // END IF found - stop loop
              } else {
                 lines[dd]="";
              }
            } else if (level>0) {
              lines[dd]="";
            }

          }
        }
      }


    }

    page="";
    for (int y=0; y<lines.length; y++) {
      page+=lines[y];
    }
    }


    catch (Exception e) {ShowTrace("ERROR: Error handling GARVEZO_IF");}
    return page;
  }

  /**
   * Case-insensitive split that keeps the delimiter at the start of every piece but the first. For
   * example, "a<!--b<!--c" gives "a", "<!--b" and "<!--c". A source that starts with the delimiter
   * gives an empty first piece.
   */
  public String [] split(String source, String findValue) {
    String [] newArray=null;
    int nextMatch=0;
    int previousMatch=0;
    int totalMatches=1;
    int f=source.toUpperCase().indexOf(findValue.toUpperCase());

    if (f==-1) { String [] newArray3=new String[1]; newArray3[0]=source; return newArray3;}
    while (f>-1) {
      f=source.toUpperCase().indexOf(findValue.toUpperCase(),f+1);
      totalMatches++;
    }
    String [] newArray2=new String[totalMatches];



    previousMatch=0;
    nextMatch=0;
    f=source.toUpperCase().indexOf(findValue.toUpperCase());
    newArray2[nextMatch]=source.substring(previousMatch,f);
    while (f>-1) {
      nextMatch++;
      previousMatch=f;
      f=source.toUpperCase().indexOf(findValue.toUpperCase(),previousMatch+1);
      if (f>-1) {
        newArray2[nextMatch]=source.substring(previousMatch,f);
      } else {
        newArray2[nextMatch]=source.substring(previousMatch);
      }
    }
    return newArray2;
}


  // Case-insensitive replacement of every occurrence of findValue
  public String replace(String source, String findValue, String replaceValue) {
    int findLength=findValue.length();
    replaceValue.length();
    if (findLength<1) return source;
    String result="";
    for (int x=0; x<source.length(); x++) {
      if (source.length() >= x+findLength) {
        if (source.substring(x, x+findLength).equalsIgnoreCase(findValue)) {
          result+=replaceValue;
          x=x+findLength-1;
        } else {
          result+=source.substring(x, x+1);
        }
      } else {
        result+=source.substring(x, x+1);
      }
    }
    return result;
  }


  // Fills the variable's placeholders in a screen template; returns the template unchanged on error
  public String ReplaceVarParams(String page, Variable var, int valueNum, boolean markValues) {
    String defaultValue="";
    int useDefault=0;
    try {
      String source=page;
      String result;
      if (garvezo_server_value.toUpperCase().startsWith("HTTP://")) {
        result=replace(source, "GARVEZO_SERVLET", garvezo_server_value+"?");
      } else {
        result=replace(source, "GARVEZO_SERVLET", "http://link ?");
      }
      if (!EmulateServlet) {
        result=replace(result, "GARVEZO_LINK_BASE", garvezo_link_base_value);
      }
      // forms are always sent with GET
      if (result.toUpperCase().indexOf("<FORM") > 0) {
        // Only these three spacings of METHOD="post" are rewritten.
        result=replace(replace(replace(result, "METHOD=\"post\"", "METHOD=\"get\""), "METHOD= \"post\"",
            "METHOD=\"get\""), "METHOD = \"post\"", "METHOD=\"get\"");
      }
      if (var != null) {
        int varNum=var.FindVarNumber();
        if (var.getDefaultValue().length() > 0 && var.getVType() == Variable.CONTINUOUS) {
          defaultValue=var.getDefaultValue();
          useDefault=1;
        }
        String temp=replace(result, "VARIABLE_NAME", var.getName());
        String prefix="";
        if (temp.toUpperCase().indexOf("GARVEZO_REPLACE_") > 0) {
          // GARVEZO_REPLACE_10 first, so that GARVEZO_REPLACE_1 does not match its start
          temp=replace(temp, "GARVEZO_REPLACE_10", var.getSrvReplaceToUse(10));
          temp=replace(temp, "GARVEZO_REPLACE_1", var.getSrvReplaceToUse(1));
          temp=replace(temp, "GARVEZO_REPLACE_2", var.getSrvReplaceToUse(2));
          temp=replace(temp, "GARVEZO_REPLACE_3", var.getSrvReplaceToUse(3));
          temp=replace(temp, "GARVEZO_REPLACE_4", var.getSrvReplaceToUse(4));
          temp=replace(temp, "GARVEZO_REPLACE_5", var.getSrvReplaceToUse(5));
          temp=replace(temp, "GARVEZO_REPLACE_6", var.getSrvReplaceToUse(6));
          temp=replace(temp, "GARVEZO_REPLACE_7", var.getSrvReplaceToUse(7));
          temp=replace(temp, "GARVEZO_REPLACE_8", var.getSrvReplaceToUse(8));
          temp=replace(temp, "GARVEZO_REPLACE_9", var.getSrvReplaceToUse(9));
        }
        if (var.getUseLink() == 0) {
          temp=replace(temp, "VARIABLE_PROMPT", prefix+var.getPromptToUse());
        } else {
          temp=replace(temp, "VARIABLE_PROMPT",
              prefix+"<A HREF=\""+var.getHREFLink()+"\">"+var.getPromptToUse()+"</A>");
        }
        // The first "[." is checked for a "]" less than 25 characters on, but when it passes,
        // every "[." in the template is qualified. For example, "[.VALUE]" becomes "[name.VALUE]".
        int dot=temp.indexOf("[.");
        if (dot > 0) {
          int close=temp.indexOf("]", dot);
          if (close > 0 && close-dot < 25) {
            temp=replace(temp, "[.", "["+var.getName()+".");
          }
        }
        if (var.getVType() != Variable.STATICLIST && var.getVType() != Variable.DYNAMICLIST) {
          if (var.getVType() == Variable.COLLECTION && valueNum != -1 && valueNum < var.getRunCOLnumInList()) {
            temp=replace(replace(temp, "VARIABLE_VALUE_TEXT",
                var.dropSort(var.getRunCOLValueCol()[valueNum])), "VARIABLE_VALUE_NUM",
                new Long(valueNum).toString());
            if (temp.indexOf("VARIABLE_VALUE_SORT") > -1) {
              String colValue=var.getRunCOLValueCol()[valueNum];
              if (colValue.startsWith("#SORT=")) {
                // The search starts past the "#" at index 0, so this finds the closing "#". For
                // example, "#SORT=3#apple" gives "3".
                int end=colValue.indexOf("#", 4);
                if (end > 0) {
                  temp=replace(temp, "VARIABLE_VALUE_SORT", colValue.substring(6, end));
                }
              }
            }
          }
        } else if (valueNum != -1 && valueNum <= var.getSLDLNumValues()) {
          String altText;
          // Alternative text is used only when values are marked. It replaces the value text when
          // flagged to; otherwise it fills VALUE_EXTRA_TEXT.
          if (markValues) {
            altText=var.getSLValues()[valueNum].getSrvAltValueText();
          } else {
            altText="";
          }
          if (altText.length() > 0 && var.getSLValues()[valueNum].getSrvUseAltTextInstead()) {
            temp=replace(temp, "VARIABLE_VALUE_TEXT", altText);
          } else {
            temp=replace(temp, "VARIABLE_VALUE_TEXT", var.getValueTextToUse(valueNum));
          }
          if (altText.length() > 0 && !var.getSLValues()[valueNum].getSrvUseAltTextInstead()) {
            temp=replace(temp, "VALUE_EXTRA_TEXT", altText);
          }
          temp=replace(temp, "VARIABLE_VALUE_NUM", new Long(valueNum).toString());
          if (var.getVType() == Variable.STATICLIST) {
            temp=replace(temp, "VARIABLE_VALUE_SHORT", var.getSLValues()[valueNum].getShortText());
          }
        }
        result=ParseStr(temp, false, 2);
        if (markValues) {
          if (var.getVType() != Variable.STATICLIST && var.getVType() != Variable.DYNAMICLIST) {
            if (var.getVType() == Variable.CONTINUOUS) {
              int inputStart=result.toUpperCase().indexOf("<INPUT");
              int inputEnd;
              if (inputStart > -1) {
                inputEnd=result.indexOf(">", inputStart+5);
              } else {
                inputEnd=-1;
              }
              if (useDefault == 1) {
                int namePos=result.toUpperCase().indexOf("NAME=");
                if (namePos > inputStart && namePos < inputEnd) {
                  result=replace(result, "NAME=", "VALUE=\""+defaultValue+"\" NAME=");
                } else {
                  int namePos2=result.toUpperCase().indexOf("NAME =");
                  if (namePos2 > inputStart && namePos2 < inputEnd) {
                    result=replace(result, "NAME =", "VALUE=\""+defaultValue+"\" NAME =");
                  }
                }
              }
            }
          } else if (valueNum > 0 && valueNum <= var.getSLDLNumValues()) {
            int selected=0;
            var.getSLValues()[valueNum].getShortText();
            var.getDefaultValue();
            // Once the variable has been asked and DispCurrentValue is set, the earlier answer
            // decides the selection. Otherwise the short text is matched case-insensitively
            // against the default value.
            if (DispCurrentValue && GetAskedValues()[varNum].getHasBeenAsked()) {
              if (GetAskedValues()[varNum].getSLDLdata(valueNum)) {
                selected=1;
              }
            } else if (var.getSLValues()[valueNum].getShortText().equalsIgnoreCase(var.getDefaultValue())) {
              selected=1;
            }
            int inputStart=result.toUpperCase().indexOf("<INPUT");
            int inputEnd;
            if (inputStart > -1) {
              inputEnd=result.indexOf(">", inputStart+5);
            } else {
              inputEnd=-1;
            }
            if (selected == 1) {
              int valuePos=result.toUpperCase().indexOf("VALUE=");
              // The mark goes in only when the first VALUE= lies inside the first <INPUT ...> tag.
              // replace() then rewrites every VALUE= in the result, not just that one.
              if (valuePos > inputStart && valuePos < inputEnd) {
                // Both words are inserted so that a checkbox, a radio button and a list option
                // each see their own selection attribute.
                result=replace(result, "VALUE=", "checked selected VALUE=");
              } else {
                int valuePos2=result.toUpperCase().indexOf("VALUE =");
                if (valuePos2 > inputStart && valuePos2 < inputEnd) {
                  result=replace(result, "VALUE =", "checked selected VALUE =");
                }
              }
            }
            if (var.getNumberOfValues() == Variable.ONLYONE) {
              // A variable that allows only one value gets radio buttons, so the browser lets the
              // user choose just one.
              result=replace(result, "\"checkbox\"", "\"radio\"");
            }
          }
        }
      }
      return result;
    }
    catch (Exception e) {
      // On any exception the caller gets the unfilled template rather than a partly filled one.
      return page;
    }
  }


}
