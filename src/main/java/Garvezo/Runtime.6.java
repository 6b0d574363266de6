package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * The Applet/Application that runs a GARVEZO knowledge base.
 */
public class Runtime extends Applet implements MouseListener, KeyListener
{
String JarVersionNumber = "Garvezo Ver. 3.0.0";
boolean isStandalone = false;
String KBName = new String();	//KB file name (without extension)
String KBBase = new String();	//The URL Base of the KB
int appletWidth = 700;
String TraceAppFlag = new String();
String SATempDir = "C:/windows/temp/"; //Temp directory (set in main)
String GarvezoBrowserProgram = "GARVEZOBrowser.exe";
boolean initCalled = false;
AppletContext SysAC = null;
public Custom cus;

String [] cmdLineArgs;

ExecKBThread runningKBThread = null; //The thread that executes the KB separately
		// from the applet
boolean StopExec; //Kill the KB thread
long randNum = 0L;
boolean EmulateServlet = false;
String EmulateServletFile = "";
boolean running = false;
String origName = "";
int UndoAtPt = 0;
boolean doUndo = true;

MouseListener MouseEars;
URL baseURL;

public KBFile KB; //The parsed KB file

public boolean DoTrace = false;
public int displayMode = 0; //2 = error message is being displayed

public Applet traceApp = null; //The second applet on this page that shows the trace
public Applet GarvezoApp = null;
public Applet externAppToCall = null;

BorderLayout borderLayout1 = new BorderLayout();
Panel pnlMain = new Panel();
BorderLayout borderLayout2 = new BorderLayout();
TextArea txtTrace = new TextArea();
Panel pnlTitleAuthor = new Panel();
Label lblTitle = new Label();
Label lblAuthor = new Label();
Label lblOther = new Label();
Panel panel1 = new Panel();
FlowLayout flowLayout1 = new FlowLayout();
Button btnStart = new Button();
GridLayout gridLayout1 = new GridLayout();
GridLayout gridLayout2 = new GridLayout();
ScrollPane scrlMain = new ScrollPane();
Panel pnlAskAll = new Panel();
VerticalFlowLayout vflAskAll = new VerticalFlowLayout(0, 0, 0, true, true);
boolean defaultAddBack = true;
boolean defaultAddRestart = true;
boolean addBack = true;
boolean addRestart = true;
boolean addGarvezoLink = true;
boolean addOK = true;
boolean addOKNotLast = true;
boolean useUncompressedFile = false;
int numRows;
Panel pnlOKBtn = new Panel();
Panel OKPanel = new Panel();
Panel OptPanel = new Panel();
FlowLayout flOKBtn = new FlowLayout();
Button btnAskDataIn = new Button(); //The OK button
Button btnUndo = new Button();
Button btnRestart = new Button();
Button btnResDone = new Button();
Panel UndoPanel = new Panel();
Panel RestartPanel = new Panel();
String OKbtnLabel = "   OK   ";
String BACKbtnLabel = " Back ";
String RESTARTbtnLabel = " Restart ";
boolean traceToJavaConsole = false;
boolean waitingForExtData;
public String extReturnedData;
int otherAppCount = 0;
int numTraceAttempts = 0;

    //Initialize the applet
    public void init()
    {
        String smWidth = "";
	// A second init tears the runtime down through destroy instead of re-initialising.
	if (initCalled) {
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
        if (1 > 15 && 2 > 15)
           scrlMain.setBounds(0, 0, 1, 2);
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
                 	// The text after the 14-character "GARVEZOBrowser-" prefix replaces the default
                 	// browser program.
                 	runtime.GarvezoBrowserProgram = args[i].substring(14).trim();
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
           String cmdArg0 = args[0];
           // The first argument is taken as a local directory path.
           runtime.KBBase = "file:///" + cmdArg0;
           String cmdArg1 = args[1];
           runtime.KBName = cmdArg1;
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
	// myStart starts a new KB thread only when this is null, so clearing it makes the command-line
	// KBName run.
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
}
