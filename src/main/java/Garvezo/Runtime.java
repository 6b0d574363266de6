package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * <p>Executes Expert Systems written in Garvezo code.  Can be run as a stand-alone
 * applet, or embedded in another Java or HTML application using a subroutine (or
 * macro) call.  Functionality includes client/server architecture so systems can
 * access databases, execute programs, etc. on a remote HTTP server.</p>
 */
public class Runtime extends Applet implements MouseListener,KeyListener {

	/** A String representing the current version of the garvezo.jar file. */
	String JarVersionNumber = "Garvezo Ver. 3.0.0";

	/** A boolean flag indicating whether the applet is stand alone, or called by another java program. */
	boolean isStandalone = false;
	/** A String representing the filename of the knowledge base to be executed. */
	String KBName = new String();
	/** a String representing the base name (everything leading up to the last '/' of the
	 *  filename of the knowledge base to be executed) */
	String KBBase = new String();
	/** An integer representing the default width in pixels of the applet. */
	int appletWidth = 700;

	/** a String indicating a comma seperated list of variables whose values are to be traced with the java console */
	String TraceAppFlag = new String();
	/** A string representing the filename of the report that displays after execution. */
	String SaveReportName = "/GarvezoReport.exe";
	/** A string representing the URL used to call the garvezo applet. */
	String GarvezoJName = "/GarvezoReport.exe";
	/** A string used to hold a temporary directory on the system for creating temporary files. */
	String SATempDir = "C:/windows/temp/";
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
	 */
	Component setFocusTo = null;
	/** an ExecKBThread used to run the system as a thread separate form the calling object. */
	ExecKBThread runningKBThread = null;
	/**  A flag used to indicate whether we should stop executing a knowledge base */
	boolean StopExec;
	long randNum = 0;

	boolean doLookAhead = false;
	boolean EmulateServlet = false;
	/** A string representing the name used to identify the servlet (only valid if 'EmulateServlet" parameter = "true" */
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
	/** a flag which tells whether to save state information. */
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
	MouseListener MouseEars;
	/** a URL representing where the base of this expert system is located.  Used to
	 * locate the knowledge base, as well as other resource files (images, etc.)
	 */
	URL baseURL;
	/** Number of available buttons (added by user) */
	int MaxBtn;

	/** A variable representing the knowledge base in memory */
	public KBFile KB;

	/** A boolean flag which determines whether trace information should be printed. */
	public boolean DoTrace = false;
	/** a flag to determine what information to display to the user. */
	public int displayMode = 0;
	/** An applet used to display trace information. */
	public Applet traceApp = null;
	/** a representation of this applet used to access applet information */
	public Applet GarvezoApp = null;
	/** an applet which can be called by the executing expert system to retrieve or return values */
	public Applet externAppToCall = null;
	/** ActionListener used to catch button presses */
	public ActionListener OKActListener;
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
	Panel pnlAskAll = new Panel();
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
	boolean addOK = true;
	boolean addOKNotLast = true;
	boolean useUncompressedFile = false;

	Panel scrPanel[];
	int numPanel;
	GridLayout scrGridLO[];
	int numGrid;
	VerticalFlowLayout scrVFlow[];
	int numVFlow;
	Label scrLable[];
	int numLabel;
	Checkbox scrCbx[];
	int numCbx;
	List scrList[];
	int numList;
	Choice scrChc[];
	int numChc;
	FlowLayout scrFlow[];
	int numFlow;
	TextField scrTextField[];
	int numTextField;
	TextArea scrTextArea[];
	int numTextArea;
	int numRows;

	boolean btnInOneLine = false;

	Panel pnlOKBtn = new Panel();
	Panel OKPanel = new Panel();
	Panel OptPanel = new Panel();
	FlowLayout flOKBtn = new FlowLayout();
	Button btnAskDataIn = new Button();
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
		String cmdLine[] = new String[1];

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
			_$3436(pnlAskAll, null);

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
				if (inputStr.substring(0, 5).equalsIgnoreCase("HTTP:")) {
					fileURL = new URL(inputStr);
				} else if (inputStr.indexOf(":") > 0) {
					fileURL = new URL("file:\\" + inputStr);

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
					_$3436(pnlUseMe, null);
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
					_$3436(pnlUseMe, null);
					// A BACKGROUND on the first line also recolours the whole ask panel, not just
					// its own row.
					if (curLine == 0) {
						_$3436(pnlAskAll, null);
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
						// Unlike BUTTONS:, these flags are case-sensitive. They are only found
						// when they are not the first text after FORMAT:.
						if (formatStr.indexOf("NoBack") > 0) {
							addBack = false;
						}
						if (formatStr.indexOf("NoRestart") > 0) {
							addRestart = false;
						}
						if (formatStr.indexOf("NoGarvezoLink") > 0) {
							addGarvezoLink = false;
						}
						if (formatStr.indexOf("LastScreen") > 0) {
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

							_$3777(tstr, formatStr, linkStr, pnlUseMe);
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
							if (tstr.substring(0, 5).equalsIgnoreCase("HTTP:")) {
								fileURL = new URL(tstr);
							} else if (tstr.indexOf(":") > 0) {
								fileURL = new URL("file:\\" + tstr);
							} else {
								fileURL = new URL(baseURL, tstr);
							}
							BufferedReader fileIn = new BufferedReader(new InputStreamReader(fileURL.openStream()));

							// each line of the file gets its own panel inside a vertical panel
							VerticalFlowLayout vflFile = new VerticalFlowLayout(0, 0, 0, true, true);
							Panel pnlFile = new Panel();
							_$3436(pnlFile, formatStr);
							scrPanel[numPanel++] = pnlFile;
							_$3794(vflFile, formatStr, "");
							pnlFile.setLayout(vflFile);
							for (String currentLine = fileIn.readLine(); currentLine != null; currentLine = fileIn.readLine()) {
								Panel pnlFileLine = new Panel();
								_$3436(pnlFileLine, formatStr);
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
							_$3864(tstr, formatStr, linkStr, pnlUseMe, true);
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
			_$3898(pnlOKBtn, OKbtnLabel, BACKbtnLabel,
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
}
