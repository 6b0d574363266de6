package Garvezo;

import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Applet runtime that asks the user for variable values, reads data files into the knowledge base
 * and saves reports. Asking uses either an on-screen form or an HTML form opened in an external
 * browser program.
 */
public class Runtime extends Applet implements MouseListener, KeyListener {

    // ******** UNDO ********
    int UndoAtPt = 0;
    int UndoMaxAlloc = -1;
    boolean UndoInAsk = false;
    boolean doUndo = true;
    boolean inMetablock = false;

    // ******** Button/Textbox variables ********

    // Current display mode
    public int displayMode = 0;
    Checkbox scrCbx[];
    int numCbx;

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
                        if (false != false) {
                            UndoAtPt++;
                            KB.copyState(UndoSet[UndoAtPt % UndoMaxAlloc], true, true);
                        } // end if undoset ...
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

    // ******** Undo states ********
    KBFile UndoSet[];

    // Support for HTML interface emulating servlet environment
    boolean EmulateServlet = false;
    /**
     * This is a base name without an extension. ".html" and ".dat" are appended to it.
     */
    String EmulateServletFile = "";

    // ******** Variables for standalone ********
    boolean isStandalone = false;
    /**
     * This is appended to the CGI path only when UsePERL is false.
     */
    String SaveReportName = "/GarvezoReport.exe";
    String SATempDir = "C:/windows/temp/";
    String GarvezoBrowserProgram = "GARVEZOBrowser.exe";

    // ******** Screen display variables ********

    boolean firstScr = true, UsePERL = false;
    String fileExtension = "";

    // ******** Diagnostic variable ********
    boolean StopExec = false;

    long randNum = 0;

    // ******** Knowledgebases ********
    public KBFile KB;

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
    int ReadData(String partialCmd, int thisWay, BufferedReader actualMeLive) {

        Variable locVar;
        BufferedReader inInput;
        String tStr, datastring, valueName, valueVal, dfile = "";
        int above, posn;
        boolean undoableDataFound = false;

        if (actualMeLive != null) {
            inInput = actualMeLive;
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

                // Lines shorter than 3 characters, counted before trimming, are skipped.
                if (tStr.length() >= 3) {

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

            if (actualMeLive == null) {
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
        URLConnection deferToSourceForThis = null;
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
        if (dStr.charAt(0) == '[') {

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

                String filename = SATempDir + "GarvezoRpt" + randomN.toString() + fileExtension;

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
            }

            try {

                deferToSourceForThis = con.openConnection();
                deferToSourceForThis.setUseCaches(false);
                deferToSourceForThis.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(deferToSourceForThis.getOutputStream());

                // The body is form-encoded, in this order: op=SAVE, code1, IP, URL, TIME, report,
                // then the GARVEZO_END=GARVEZO_END terminator.
                out.write("op=SAVE&");

                // code1 is the current randNum. The same value is stored in the result variable
                // together with the server's reply.
                randomN = new Long(randNum);

                out.write("code1=" + randomN.toString() + "&");

                String threVal = "";

                // Get IP address
                posi = trimmedPart.indexOf("IP=");

                if (posi > -1) {
                    // IP and TIME values run up to the first space.
                    threVal = trimmedPart.substring(posi + 3).trim();
                    posi = threVal.indexOf(' ');
                    if (posi > 0) {
                        threVal = threVal.substring(0, posi);
                    }
                }

                out.write("IP=" + threVal + "&");

                posi = trimmedPart.indexOf("URL=");
                threVal = "";

                if (posi > -1) {
                    threVal = trimmedPart.substring(posi + 4).trim();
                    if (threVal.charAt(0) == '"') // use string within quotes
                    {
                        // A quoted URL value is taken between the opening quote and the next
                        // quote, so URL="a b" gives a b.
                        posi = threVal.indexOf('"', 2);
                        if (posi > 0) {
                            threVal = threVal.substring(1, posi);
                        }
                    }
                }

                out.write("URL=" + threVal + "&");

                posi = trimmedPart.indexOf("TIME=");
                threVal = "";

                if (posi > -1) {
                    threVal = trimmedPart.substring(posi + 5).trim();
                    posi = threVal.indexOf(' ');
                    if (posi > 0) {
                        threVal = threVal.substring(0, posi);
                    }
                }

                out.write("TIME=" + threVal + "&");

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

                dd = new BufferedReader(new InputStreamReader(deferToSourceForThis.getInputStream()));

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

            catch (IOException edd) {
                ShowTrace("ERROR:  Error reading ID from SaveReport: " + newReport + " : " + edd.toString());
                System.out.print("ERROR:  Error reading ID from SaveReport: " + newReport + " : " + edd.toString()
                        + " \n");
            }

        } // end if collection variable given

        else {
            ShowTrace("ERROR: Syntax error in SaveReport command ");

        }

    }

}
