/*
 * Loads a knowledge base from a URL and holds its variables, command blocks, title and display
 * settings, and command lists, writing many run settings straight into the shared Runtime object.
 * readKB reads a first entry as zip data, or falls back to plain text if that fails, then reads a
 * version line and an encoded header line, then settings, variables, blocks and command lists in a
 * fixed line order. It then checks a checksum over the loaded content and builds undo snapshots
 * and per-variable asked-data from the result. Later methods such as FindVar, RunCmdBlock, InitKb
 * and copyState dereference vars and blocks, so they assume readKB has already succeeded.
 * Separately, up to 20 named data-source readers are kept open for reuse until closeDataSource
 * releases them.
 */
package Garvezo;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

/**
 *  This class maintains a knowledge base and provides access functions to the variables and the elements of the knowledge base.
 */
public class KBFile implements Serializable {
    /**
     * Allocates the 20 data-source slots. showTrace starts true and stays so until readKB replaces
     * it with the value read from the file.
     */
    public KBFile(Runtime AGarvezo) {
        runtime = AGarvezo;
        openSourceNames = new String[20];
        openReaders = new BufferedReader[20];
        // An empty name marks a free slot; both data-source methods compare these names with
        // equalsIgnoreCase, so every slot must hold a non-null string.
        for (int i = 0; i < 20; i++)
            openSourceNames[i] = "";
        showTrace = true;
    }

    void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        is.defaultReadObject();
    }

    void writeObject(ObjectOutputStream os) throws IOException {
        os.defaultWriteObject();
    }

    /**
     *  Returns an array containing the variables in this knowledge base.
     */
    public Variable[] getVars() {
        // Returns the live array, whose slot 0 is unused; it is null before readKB runs and after
        // a checksum mismatch.
        return vars;
    }

    /**
     *  Returns an array containing the command blocks in this knowledge base.
     */
    public Block[] getBlk() {
        // Same layout as getVars: slot 0 is unused, and the array is null until a successful
        // readKB.
        return blocks;
    }

    /**
     *  Obtains a new, or previously opened, reader for the given file to read data from.
     */
    public BufferedReader findDataSource(String iFilename) {
        int i, pt;
        URL aURL = null;
        // A name already open, matched case-insensitively, returns its existing reader, so
        // repeated reads continue from the current position rather than starting the file again.
        for (i = 0; i < 20; i++)
            if (openSourceNames[i].equalsIgnoreCase(iFilename))
                return openReaders[i];
        // Takes the first free slot; pt stays -1 only when all 20 slots hold names.
        pt = -1;
        for (i = 0; i < 20; i++)
            if (openSourceNames[i].length() == 0) {
                pt = i;
                break;
            }
        if (pt == -1) {
            runtime.ShowTrace("ERROR:  Too many READ files open");
            return null;
        }
        try {
            // Names with an http: or file: prefix are used as full URLs. A second character ':' is
            // treated as a drive path, e.g. "C:\data.txt" becomes "FILE:/C:\data.txt". Anything
            // else is resolved against runtime.baseURL.
            if (iFilename.regionMatches(true, 0, "HTTP:", 0, 5)) {
                aURL = new URL(iFilename);
            } else {
                if (iFilename.regionMatches(true, 0, "FILE:", 0, 5)) {
                    aURL = new URL(iFilename);
                } else {
                    if (iFilename.trim().charAt(1) == ':')
                        aURL = new URL("FILE:/" + iFilename);
                    else
                        aURL = new URL(runtime.baseURL, iFilename);
                }
            }
        } catch (MalformedURLException e) {
            // With aURL null, the openStream call below throws, and that exception is reported by
            // the second catch.
            aURL = null;
        }
        try {
            aURL.openStream().close(); // Open once to cause an error if it fails.
            // This second stream is the one kept; the reader stored in the slot owns it until
            // closeDataSource closes it.
            InputStreamReader sReader = new InputStreamReader(aURL.openStream());
            BufferedReader bReader = new BufferedReader(sReader);
            openReaders[pt] = bReader;
        } catch (Exception e) {
            runtime.ShowTrace("ERROR:  Could not open file to READ from: " + iFilename);
            return null;
        }
        // The name is recorded only after a successful open, so a failed open leaves the slot
        // free.
        openSourceNames[pt] = iFilename;
        return openReaders[pt];
    }

    /**
     *  CloseDataSource is the companion to FindDataSource which closes a previously opened data source file.
     */
    public void closeDataSource(String iFilename) {
        int i;
        // If close throws, the slot keeps its name and the loop goes on checking later slots; on
        // success the slot is freed and the search stops.
        for (i = 0; i < 20; i++)
            if (openSourceNames[i].equalsIgnoreCase(iFilename)) {
                try {
                    openReaders[i].close();
                    openSourceNames[i] = "";
                    return;
                } catch (Exception e) {
                }
            }
    }

    /**
     *  Returns an array of Strings which are the commands for displaying result messages.
     */
    public String[] getResultCmds() {
        return resultCmds;
    }

    /**
     *  Returns an array of Strings which are the commands for displaying variable header messages.
     */
    public String[] getVarHeaderCmds() {
        return varHeaderCmds;
    }

    /**
     *  Returns an array of Strings which are the commands for displaying variable footer messages.
     */
    public String[] getVarFooterCmds() {
        return varFooterCmds;
    }

    /**
     *  Returns a String representing the default format for variable prompts.
     */
    public String getVarDefaultPromptFormat() {
        // Returns the prompt format read from the file's last-but-one line.
        return varDefaultPromptFormat;
    }

    /**
     *  Returns a String representing the default format for variable values.
     */
    public String getVarDefaultValueFormat() {
        return varDefaultValueFormat;
    }

    /**
     *  Return the number of commands in the Result command block.
     */
    public int getNumResultCmds() {
        // After readKB this equals the length of resultCmds.
        return numResultCmds;
    }

    /**
     *  Returns an array of Strings which are the commands for displaying the title.
     */
    public String[] getTitleCmds() {
        return titleCmds;
    }

    /**
     *  Return the number of commands in the Title command block.
     */
    public int getNumTitleCmds() {
        return numTitleCmds;
    }

    /**
     *  Returns the name of the command block to start processing.
     */
    public String getStartingCmdBlock() {
        return startingCmdBlock;
    }

    /**
     *  Returns the knowledge base title.
     */
    public String getKBTitle() {
        return kbTitle;
    }

    /**
     *  Returns the knowledge base Author.
     */
    public String getKBAuthor() {
        return kbAuthor;
    }

    /**
     *  Returns the knowledge base Other-info.
     */
    public String getKBOther() {
        return kbOther;
    }

    /**
     *  Returns the name of the web browser to use.
     */
    public String getBrowserToUse() {
        return browserToUse;
    }

    /**
     *  Indicates whether the trace information is to be shown.
     */
    public boolean getShowTrace() {
        return showTrace;
    }

    /**
     *  Returns the name of the JPG file to show on the title screen.
     */
    public String getKBTitleJPG() {
        return kbTitleJPG;
    }

    /**
     *  Returns true if the text tile should be on the title screen.
     */
    public boolean isDisplayTitle() {
        return displayTitle;
    }

    /**
     *  Returns where in the run we're at.
     */
    public int getWhereInRun() {
        return whereInRun;
    }

    /**
     *  Sets where in the run we're at.
     */
    public void setWhereInRun(int iVal) {
        // The value is only stored here; no method in this class reads it back.
        whereInRun = iVal;
    }

    /**
     *  Returns the color of the background
     */
    public Color getSysDefaultBackground() {
        return sysDefaultBackground;
    }

    /**
     *  Sets the default background color.
     */
    public void setSysDefaultBackground(Color iColor) {
        sysDefaultBackground = iColor;
    }

    /**
     *  Returns the original default background color.
     */
    public Color getOrigSysDefBackground() {
        // readKB sets this to the same colour as sysDefaultBackground, so the colour as loaded
        // stays available after setSysDefaultBackground changes the current one.
        return origSysDefBackground;
    }

    /**
     *  Sets the original default background color.
     */
    public void setOrigSysDefBackground(Color iColor) {
        origSysDefBackground = iColor;
    }

    /**
     *  Returns the sysDefaultFormat.
     */
    public String getSysDefaultFormat() {
        return sysDefaultFormat;
    }

    /**
     *  Sets the sysDefaultFormat.
     */
    public void setSysDefaultFormat(String iFormat) {
        sysDefaultFormat = iFormat;
    }

    /**
     *  Returns the kbDefaultFormat .
     */
    public String getKBDefaultFormat() {
        return kbDefaultFormat;
    }

    /**
     *  Sets the kbDefaultFormat.
     */
    public void setKBDefaultFormat(String iFormat) {
        kbDefaultFormat = iFormat;
    }

    /**
     * Reads the whole knowledge base from the named URL. Any failure is reported through
     * System.out and runtime.ShowTrace rather than thrown, except for errors while closing the
     * streams.
     */
    public void readKB(String iURLName) throws IOException {
        int i, j;
        String tmpStr, content = "";
        StringTokenizer tknzr;
        URL aURL = null;
        String tmpURLName, aIPName;
        Long aLong, tmpLong;
        InputStream inputStream = null;
        InputStreamReader dataStream = null;
        BufferedReader in = null;
        boolean servText = true;
        ZipInputStream zin = null;
        int pt;
        String complnStr = "";
        aIPName = "";

        // An empty name returns at once, leaving vars and blocks null.
        if (iURLName.length() == 0)
            return;
        // Spaces are encoded before building the URL, e.g. "my kb.cvr" becomes "my%20kb.cvr".
        tmpURLName = runtime.replace(iURLName, " ", "%20");
        try {
            tmpLong = new Long(runtime.appletWidth);
            if (tmpURLName.toLowerCase().startsWith("http:")) {
                aURL = new URL(tmpURLName);
            } else {
                if (tmpURLName.toLowerCase().startsWith("file:"))
                    aURL = new URL(tmpURLName);
                else {
                    if (tmpURLName.trim().charAt(1) == ':')
                        aURL = new URL(("FILE://").concat(String.valueOf((tmpURLName))));
                    else {
                        String aStr;
                        aStr = runtime.baseURL.toString();
                        aStr = (aStr).concat(String.valueOf((tmpURLName)));
                        // For paths containing spaces, a Java 1.4.0 runtime only prints a message,
                        // while 1.1 or 1.2 runtimes turn %20 back into spaces for file: URLs.
                        if (aStr.indexOf(" ") > -1 || aStr.indexOf("%20") > -1)
                            if (System.getProperty("java.version").startsWith("1.4.0"))
                                System.out.print("ERROR:  Java v1.4.0 can not open local files if the path to the file has a space.  Change your path or filename to not have spaces or obtain Java 1.4.1 from java.sun.com .");
                            else if (System.getProperty("java.version").startsWith("1.1") || System.getProperty("java.version").startsWith("1.2"))
                                if (aStr.startsWith("file:"))
                                    aStr = runtime.replace(aStr, "%20", " ");
                        aURL = new URL(aStr);
                    }
                }
            }
            URLConnection urlc = aURL.openConnection();
            aIPName = aURL.getHost();
            // Caching is turned off so each load fetches the current file.
            urlc.setUseCaches(false);
            inputStream = urlc.getInputStream();
            // First attempt: treat the stream as zip data and read its first entry, whose first
            // line is the version string. Any exception, including readLine returning null, falls
            // back to reading the URL as plain text.
            zin = new ZipInputStream(inputStream);
            zin.getNextEntry();
            dataStream = new InputStreamReader(zin);
            in = new BufferedReader(dataStream);
            content = in.readLine().trim();
        } catch (Exception e) {
            try {
                // servText false marks the plain-text path and stops the later zin.close call.
                servText = false;
                in = new BufferedReader(new InputStreamReader(aURL.openStream()));
                content = in.readLine();
            } catch (Exception e1) {
                // If the fallback also fails, content stays "" and in may be null; the next
                // in.readLine then throws and the outer catch ends the load.
                System.out.print("Error reading KB file: " + e1.toString() + "\n");
                runtime.ShowTrace("Error reading KB file " + e1.toString() + "\n");
            }
        }
        try {
            if (content.length() > 0) {
                // The version line must equal runtime.JarVersionNumber exactly. A mismatch is only
                // reported, and loading continues.
                if (!runtime.JarVersionNumber.equals(content)) {
                    tmpStr = "ExsysGarvezo.jar version does NOT match GARVEZO creation program version.";
                    tmpStr = tmpStr + "  Move latest JAR file to server or rebuild CVR file with latest GARVEZO.EXE.";
                    System.out.print(tmpStr + "\n");
                    runtime.ShowTrace("ERROR: " + tmpStr);
                }
            } else {
                tmpStr = "Error reading KB file";
                System.out.print(tmpStr + "\n");
                runtime.ShowTrace("ERROR: " + tmpStr);
            }
            runtime.ShowTrace(content);

            // The second line is the encoded header. checkHeader both validates it and fills
            // runtime's registration, expiry, IP-limit and checksum fields.
            content = in.readLine().trim();
            if (!checkHeader(content)) {
                content = "Data mismatch error reading KB file";
                System.out.print(("ERROR: ").concat(String.valueOf((content.concat(String.valueOf(("\n")))))));
                runtime.ShowTrace(("ERROR: ").concat(String.valueOf((content))));
                // The division by zero throws an ArithmeticException, which the outer catch turns
                // into an aborted load.
                j = 1 / 0;
            }
            if (runtime.limitToSingleIP) {
                try {
                    tmpStr = aIPName;
                    runtime.ShowTrace(("IP Restricted:  Host IP =").concat(String.valueOf((tmpStr))));
                    pt = 0;
                    if (tmpStr.length() < 7)
                        pt = 1;
                    else {
                        tknzr = new StringTokenizer(tmpStr, ".");
                        if (tknzr.countTokens() != 4)
                            pt = 1;
                        else {
                            aLong = new Long(tknzr.nextToken());
                            tmpLong = new Long(runtime.IPLimtStr1);
                            runtime.ShowTrace(("IP Value 1 =").concat(String.valueOf((tmpLong.toString()))));
                            if (aLong.intValue() != tmpLong.intValue())
                                pt = 1;
                            aLong = new Long(tknzr.nextToken());
                            tmpLong = new Long(runtime.IPLimtStr2);
                            runtime.ShowTrace(("IP Value 2 =").concat(String.valueOf((tmpLong.toString()))));
                            if (aLong.intValue() != tmpLong.intValue())
                                pt = 1;
                            aLong = new Long(tknzr.nextToken());
                            tmpLong = new Long(runtime.IPLimtStr3);
                            runtime.ShowTrace(("IP Value 3 =").concat(String.valueOf((tmpLong.toString()))));
                            if (aLong.intValue() != tmpLong.intValue())
                                pt = 1;
                            aLong = new Long(tknzr.nextToken());
                            tmpLong = new Long(runtime.IPLimtStr4);
                            runtime.ShowTrace(("IP Value 4 =").concat(String.valueOf((tmpLong.toString()))));
                            if (aLong.intValue() != tmpLong.intValue())
                                pt = 1;
                        }
                    }
                } catch (Exception e) {
                    pt = 1;
                }
                if (pt == 1) {
                    content = "ERROR:  System can not be run locally";
                    System.out.print(content);
                    runtime.ShowTrace(content);
                    // Returns before reading anything else, so vars and blocks stay as they were.
                    return;
                }
            }
            // Each advanceProgress call shows the next spinner character and returns the state for
            // the following call.
            progressState = advanceProgress(progressState);
            // From here on, each field takes exactly one line, in order. A missing line makes
            // readLine return null, trim then throws, and the outer catch stops the load, keeping
            // whatever fields were already read.
            kbTitle = in.readLine().trim();
            kbAuthor = in.readLine().trim();
            kbOther = in.readLine().trim();
            browserToUse = in.readLine().trim();
            content = in.readLine().trim();
            // Boolean.valueOf(String) gives true only for "true" in any letter case; any other
            // text gives false.
            showTrace = Boolean.valueOf(content);
            // These lines are kept untrimmed, so leading and trailing spaces survive.
            runtime.DefaultServletTemplate = in.readLine();
            runtime.SrvDefEndScreen = in.readLine();
            runtime.garvezo_server_value = in.readLine();
            runtime.garvezo_link_base_value = in.readLine();
            runtime.appletDBcall = in.readLine().trim();
            if (!runtime.appletDBcall.endsWith("?")) {
                runtime.appletDBcall = runtime.appletDBcall + "?";
            }
            runtime.servletDBcall = in.readLine().trim();

            content = in.readLine().trim();
            runtime.useCookies = Boolean.valueOf(content);

            kbTitleJPG = in.readLine().trim();
            content = in.readLine().trim();
            displayTitle = Boolean.valueOf(content);

            content = in.readLine().trim();
            sysDefaultBackground = runtime.MakeJavaColor(content);
            origSysDefBackground = sysDefaultBackground;

            sysDefaultFormat = in.readLine().trim();
            kbDefaultFormat = in.readLine().trim();
            runtime.OKbtnLabel = in.readLine();
            runtime.BACKbtnLabel = in.readLine();
            runtime.RESTARTbtnLabel = in.readLine();
            content = in.readLine().trim();
            runtime.DispCurrentValue = Boolean.valueOf(content);
            content = in.readLine().trim();
            runtime.traceToJavaConsole = Boolean.valueOf(content);

            // A count line is followed by that many variables. The array gets count+1 slots so
            // variables keep indices 1..count. Each Variable reads its own lines from the same
            // reader, so the reads must line up exactly with the file layout.
            tmpLong = Long.valueOf(in.readLine().trim());
            vars = new Variable[tmpLong.intValue() + 1]; // Add one to account for the unused zero variable
            progressState = advanceProgress(progressState);
            for (i = 1; i <= tmpLong.intValue(); i++) {
                vars[i] = new Variable(runtime);
                vars[i].ReadVar(in);
                vars[i].setIndex(i);
                // The spinner advances once per five variables.
                if ((i % 5) == 0)
                    progressState = advanceProgress(progressState);
            }

            tmpLong = Long.valueOf(in.readLine().trim());
            // Blocks follow the same count-then-records layout as variables; each block is marked
            // allowed and advances the spinner once.
            blocks = new Block[tmpLong.intValue() + 1]; // Add one to account for the unused zero block
            for (i = 1; i <= tmpLong.intValue(); i++) {
                blocks[i] = new Block(runtime);
                blocks[i].ReadBlock(in, i);
                blocks[i].setAllowed(true);
                progressState = advanceProgress(progressState);
            }

            // A count of 0 gives an empty array, and the loop reads no lines.
            tmpLong = Long.valueOf(in.readLine().trim());
            numTitleCmds = tmpLong.intValue();
            titleCmds = new String[numTitleCmds];
            for (i = 0; i < numTitleCmds; i++) {
                titleCmds[i] = new String(in.readLine().trim());
            }

            tmpLong = Long.valueOf(in.readLine().trim());
            numResultCmds = tmpLong.intValue();
            resultCmds = new String[numResultCmds];
            for (i = 0; i < numResultCmds; i++) {
                resultCmds[i] = new String(in.readLine().trim());
            }

            // RunCmdBlock compares against this name to decide whether a standalone run exits.
            startingCmdBlock = in.readLine().trim();

            tmpLong = Long.valueOf(in.readLine().trim());
            progressState = advanceProgress(progressState);
            varHeaderCmds = new String[tmpLong.intValue()];
            for (i = 0; i < tmpLong.intValue(); i++) {
                varHeaderCmds[i] = new String(in.readLine().trim());
            }

            tmpLong = Long.valueOf(in.readLine().trim());
            varFooterCmds = new String[tmpLong.intValue()];
            for (i = 0; i < tmpLong.intValue(); i++) {
                varFooterCmds[i] = new String(in.readLine().trim());
            }

            varDefaultPromptFormat = new String(in.readLine().trim());
            varDefaultValueFormat = new String(in.readLine().trim());

            // At this point if we've had a data error, it will have crashed before now
        } catch (Exception e) {
            // An exception here returns without closing the streams, without the checksum test and
            // without building undo data.
            System.out.print("Error reading KB file " + e.toString() + " \n");
            runtime.ShowTrace("Error reading KB file" + e.toString() + " \n");
            return;
        }
        if (in != null)
            in.close();
        if (dataStream != null)
            dataStream.close();
        // zin is closed only on the zip path; on the plain-text path it is skipped.
        if (servText)
            zin.close();
        if (inputStream != null)
            inputStream.close();
        // The checksum adds, for each variable, the trimmed lengths of prompt[1] and the name,
        // plus the value count for STATICLIST variables. For example, name "Age" with prompt "Your
        // age?" adds 3+9=12.
        i = 0;
        for (j = 1; j < vars.length; j++) {
            i += vars[j].getPrompt()[1].trim().length();
            i += vars[j].getName().trim().length();
            if (vars[j].getVType() == Variable.STATICLIST)
                i += vars[j].getSLDLNumValues();
        }
        // For each block node from index 1, a key with ':' at position 2 or later adds the digit
        // just before the colon. For example, key "AB3:x" adds 3; a non-digit there throws out of
        // readKB.
        for (j = 1; j < blocks.length; j++)
            for (int k = 1; k < blocks[j].getRN().length; k++) {
                complnStr = blocks[j].getRN()[k].getKey();
                pt = complnStr.indexOf(":");
                if (pt >= 2) {
                    i += (new Long(complnStr.substring(pt - 1, pt)).intValue());

                }
            }
        // A mismatch nulls vars and blocks, so later lookups that dereference them fail.
        if (i != runtime.SysCheckSum) {
            System.out.print("ERROR: Data mismatch error type 2 reading KB file\n");
            runtime.ShowTrace("ERROR: Data mismatch error type 2 reading KB file");
            vars = null;
            blocks = null;
        } else {
            progressState = advanceProgress(progressState);
            // Initialize the UNDO set.
            runtime.UndoMaxAlloc = 2000 / vars.length;
            if (runtime.UndoMaxAlloc <= 0)
                runtime.UndoMaxAlloc = 1;
            if (runtime.UndoMaxAlloc > (vars.length + 10))
                runtime.UndoMaxAlloc = (vars.length + 10);
            runtime.ShowTrace("UNDO level set to " + runtime.UndoMaxAlloc + " \n");
            // Allocates two more snapshots than the undo depth, each filled by copyState with
            // fresh allocation from the state just loaded.
            runtime.UndoSet = new KBFile[runtime.UndoMaxAlloc + 2];
            for (int i1 = 0; i1 < runtime.UndoMaxAlloc + 2; i1++) {
                runtime.UndoSet[i1] = new KBFile(runtime);
                copyState(runtime.UndoSet[i1], true, false);
                progressState = advanceProgress(progressState);
            }
            runtime.UndoAtPt = 0;
            // AskedValues uses the same indices as vars. STATICLIST entries get room for their
            // value count plus one.
            runtime.AskedValues = new AskedData[vars.length + 1];
            for (i = 1; i < vars.length; i++) {
                runtime.AskedValues[i] = new AskedData();
                if (vars[i].getVType() == Variable.STATICLIST)
                    runtime.AskedValues[i].AllocateSLDLdata(vars[i].getSLDLNumValues() + 1);
            }
            // In a browser, the status line is cleared once loading succeeds.
            if (!runtime.isStandalone)
                runtime.showStatus("");
        }
    }

    /**
     * Rebuilds AskedValues with the same sizing as the end of readKB, replacing the previous array
     * and any answers it held.
     */
    public void initAskedData() {
        runtime.AskedValues = new AskedData[vars.length + 1];
        for (int i = 1; i < vars.length; i++) {
            runtime.AskedValues[i] = new AskedData();
            if (vars[i].getVType() == Variable.STATICLIST)
                runtime.AskedValues[i].AllocateSLDLdata(vars[i].getSLDLNumValues() + 1);
        }
    }

    /**
     * Prepares a new run: sets firstQuestion, lets every block take part in derivation, and calls
     * InitVar on each variable from index 1.
     */
    public void InitKb() {
        int i;

        runtime.firstQuestion = true;
        for (i = 1; i < blocks.length; i++)
            blocks[i].setAllowInDeriv(true);
        if (!runtime.isStandalone)
            runtime.showStatus("Initializing");
        for (i = 1; i < vars.length; i++)
            vars[i].InitVar();
        if (!runtime.isStandalone)
            runtime.showStatus("");

    }

    /**
     * When standalone, returns 1 without showing anything. Otherwise it shows |, /, - or \ for
     * states 0 to 3 and returns (state+1)%4, so state 3 wraps to 0.
     */
    private int advanceProgress(int iState) {
        String oStr;
        oStr = " ";
        if (runtime.isStandalone)
            return (1);
        if (iState == 0)
            oStr = "|";
        else {
            if (iState == 1)
                oStr = "/";
            else {
                if (iState == 2)
                    oStr = "-";
                else {
                    if (iState == 3)
                        oStr = "\\";
                }
            }
        }
        runtime.showStatus("Reading System: " + oStr);
        return ((iState + 1) % 4);
    }

    /**
     * Runs the named command block. Before that, if the system is not registered, it may show a
     * notice once and stop every run after the expiry month.
     */
    public void RunCmdBlock(String iCmdBlkName) {
        int i, pt;
        Long origin, limit, tmpLong;
        origin = new Long(0);
        limit = new Long(0);
        Calendar cal = null;
        int expireMonth = 12;
        int expireYear = 99;

        if (runtime.devSysIsReg == false) {
            cal = Calendar.getInstance();

            // displayMode 2 is set before the notice is shown; the wait loop below polls it every
            // 100 ms until it changes or StopExec is set.
            runtime.displayMode = 2;
            // The expiry month is the stored month plus 2, rolling into the next year past 12. For
            // example, month 11 of year Y becomes month 1 of year Y+1.
            tmpLong = new Long(runtime.expireMonth);
            origin = new Long(runtime.expireYear);
            i = tmpLong.intValue();
            pt = origin.intValue();
            expireYear = pt;
            expireMonth = i + 2;
            if (expireMonth > 12) {
                expireMonth -= 12;
                expireYear++;
            }

            // The notice is a tab-separated sequence of TEXT, FORMAT and BUTTONS display commands.
            String tmpStr = "TEXT \"  \"";
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"This system was created with an unregistered or evaluation version of Exsys GARVEZO. \"")));
            tmpStr = tmpStr.concat(String.valueOf(("  ")));
            tmpStr = tmpStr.concat(String.valueOf(("FORMAT: ")));
            tmpStr = tmpStr.concat(String.valueOf((" SIZE=14")));
            tmpStr = tmpStr.concat(String.valueOf((" FCOLOR=0,64,128")));
            tmpStr = tmpStr.concat(String.valueOf((" POSITION=Center ")));
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"  \" ")));
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"Click the OK button to run the system.\"")));
            tmpStr = tmpStr.concat(String.valueOf(("  ")));
            tmpStr = tmpStr.concat(String.valueOf(("FORMAT: ")));
            tmpStr = tmpStr.concat(String.valueOf((" FCOLOR=0,64,128")));
            tmpStr = tmpStr.concat(String.valueOf((" POSITION=Center ")));
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"  \"")));
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"Exsys Inc - www.exsys.com\"")));
            tmpStr = tmpStr.concat(String.valueOf(("  ")));
            tmpStr = tmpStr.concat(String.valueOf(("FORMAT: ")));
            tmpStr = tmpStr.concat(String.valueOf((" STYLE=Bold")));
            tmpStr = tmpStr.concat(String.valueOf((" FCOLOR=0,0,0")));
            tmpStr = tmpStr.concat(String.valueOf((" POSITION=Center ")));
            tmpStr = tmpStr.concat(String.valueOf(("\tTEXT \"  \"")));
            tmpStr = tmpStr.concat(String.valueOf(("\tBUTTONS: NoBACK")));
            tmpStr = tmpStr.concat(String.valueOf(("\tBUTTONS: NoRESTART")));

            String tekStr = "";
            i = cal.get(Calendar.YEAR);
            i = cal.get(Calendar.MONTH);
            // Calendar.MONTH counts from 0, hence the +1. The run is past expiry when the year is
            // later, or the year matches and the month is later. In that case the notice is
            // replaced by the expiry message.
            if ((cal.get(Calendar.YEAR) > expireYear) || ((cal.get(Calendar.YEAR) == expireYear) && ((cal.get(Calendar.MONTH) + 1) > expireMonth))) {
                tmpStr = "TEXT \"This system was created with an evaluation version of Exsys GARVEZO which has exceeded the allowed time limit. \" ";
                tmpStr = tmpStr.concat(String.valueOf(("FORMAT: ")));
                tmpStr = tmpStr.concat(String.valueOf((" SIZE=16")));
                tmpStr = tmpStr.concat(String.valueOf((" STYLE=Bold")));
                tmpStr = tmpStr.concat(String.valueOf((" FCOLOR=255,0,0")));
                tmpStr = tmpStr.concat(String.valueOf((" BCOLOR=255,255,255")));
            }
            // The notice shows only on the first pass; firstPass is then cleared so later calls
            // skip it.
            if ((runtime.firstPass) && (tmpStr.length() > 0)) {
                runtime.ShowScreen(2, tmpStr, true, false, true);
                while ((runtime.displayMode == 2) && (runtime.StopExec == false))
                    try {
                        java.lang.Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
            }

            runtime.firstPass = false;


        }
        // cal is set only in the unregistered branch, and && stops evaluation before cal is read
        // when the system is registered. Past expiry, StopExec is set and no block runs.
        if ((runtime.devSysIsReg == false) && ((cal.get(Calendar.YEAR) > expireYear) || ((cal.get(Calendar.YEAR) == expireYear) && ((cal.get(Calendar.MONTH) + 1) > expireMonth)))) {
            runtime.StopExec = true;
            return;
        }

        runtime.ShowTrace("Starting Command Block: ");
        // Index 0 is unused, so pt 0 means no block matched; the first case-insensitive match
        // wins.
        pt = 0;
        for (i = 1; i < blocks.length; i++)
            if (getBlk()[i].getName().equalsIgnoreCase(iCmdBlkName)) {
                pt = i;
                break;
            }
        if (pt > 0)
            getBlk()[pt].ExecBlock(false);
        else
            runtime.ShowTrace("ERROR: Command Block " + iCmdBlkName + " not found");
        // In standalone mode, finishing the starting block ends the process with status 1, unless
        // doUndo is set.
        if ((runtime.isStandalone) && (!runtime.doUndo) && (iCmdBlkName.equalsIgnoreCase(getStartingCmdBlock())))
            System.exit(1);
    }

    /**
     *  AssignVar assigns a value to a variable, or adds it to a collection variable.
     */
    public void AssignVar(String iVarName, String iStrValue, boolean iRunValAsked, boolean iDispAssignMessage, int iType) {
        // Splits at the first dot, e.g. "Items.REMOVE" gives variable "Items" and sub-name
        // "REMOVE". A dot at position 0 counts as no dot.
        int pt;
        String varName, subVArName;
        Variable aVar = new Variable(runtime);
        RunNode aRN;

        pt = iVarName.indexOf('.');
        if (pt > 0) {
            varName = iVarName.substring(0, pt);
            subVArName = iVarName.substring(pt + 1);
        } else {
            varName = iVarName;
            subVArName = "";
        }

        // The value is expanded by runtime.ParseStr before it is traced and assigned.
        iStrValue = runtime.ParseStr(iStrValue, false, 2);
        runtime.ShowTrace("Setting [" + iVarName + "] = " + iStrValue);

        // FindVar replaces the placeholder Variable created above, and it traces the miss itself.
        aVar = FindVar(varName, true, true);
        if (aVar == null) {
            runtime.ShowTrace("ERROR: [" + iVarName + "] not found");
            return;
        }

        // Collection variables are not assigned directly. A command node with text "[Name.ADD]
        // value", or "[Name.sub] value" when a sub-name was given, is built and its THEN part is
        // executed.
        if (aVar.getVType() == Variable.COLLECTION) {
            aRN = new RunNode(runtime);
            if (pt <= 0)
                aRN.setText("[" + varName + ".ADD] " + iStrValue);
            else
                aRN.setText("[" + varName + "." + subVArName + "] " + iStrValue);
            aRN.setKey("CMDBLK");
            aRN.setState(RunNode.NODEUNKNOWN);
            aRN.AssignTHEN("", true);
        } else if (iType == 0)
            aVar.AssignVal(iStrValue, 4, iDispAssignMessage);
        else
            aVar.AssignVal(iStrValue, iType, iDispAssignMessage);

        // The asked flag is set after the assignment, for collections as well as for other
        // variables.
        if (iRunValAsked)
            aVar.setRunValAsked(true);
    }

    /**
     * Validates the encoded header and fills runtime's registration, expiry, message, IP-limit and
     * checksum fields. Any exception, such as a non-digit, a short header or an index beyond 300,
     * returns false.
     */
    private boolean checkHeader(String iHeader) {
        int pt;
        int md;
        String cdeStr = "";
        String tailStr;
        int[] line = new int[300 + 1];
        int tmpInt, pt1, pt2;
        int chkVal = 0;
        int csum = 0;
        Long aInt, bInt;
        int i1, i2;

        try {
            // The first 150 characters go to odd slots 1..299 and the next 150 to even slots
            // 2..300; each character must be one digit.
            for (i1 = 1; i1 <= 150; i1++)
                line[i1 * 2 - 1] = (new Long(iHeader.substring(i1 - 1, i1))).intValue();
            for (i1 = 1; i1 <= 150; i1++)
                line[i1 * 2] = (new Long(iHeader.substring(150 + (i1 - 1), 150 + i1))).intValue();
            tmpInt = iHeader.length();
            tailStr = iHeader.substring(300);
            pt2 = 0;

            // The walk starts at index line[2]*10+line[1]. Each step jumps forward by the current
            // slot's digit plus 1 and appends the digit found there, stopping after 30 digits.
            pt1 = line[2] * 10 + line[1];
            chkVal = pt1;
            while (pt2 == 0) {
                pt1 = chkVal + line[chkVal] + 1;
                aInt = new Long(line[pt1]);
                cdeStr = (cdeStr).concat(String.valueOf((aInt.toString())));
                chkVal = pt1;
                if ((cdeStr.length() > 2) && ((cdeStr.length() >= 30))) {
                    pt2 = 1;
                }
            }

            pt = 0;
            // For each divisor from 2 to 9, csum is the sum of every slot modulo the divisor,
            // reduced again, and chkVal is the same over the collected digits.
            for (i2 = 2; i2 <= 9; i2++) {
                csum = 0;
                for (i1 = 1; i1 <= 300; i1++) {
                    tmpInt = (int) (line[i1] % i2);
                    csum = csum + tmpInt;
                }
                csum = (int) (csum % i2);
                tmpInt = (int) (((double) i2) / 2.0);
                pt1 = (int) (cdeStr.length() / 2);
                // Two spaces are appended each round; the trim test skips blanks, so they change
                // neither the sums nor the fixed field positions read later.
                cdeStr = (cdeStr).concat(String.valueOf(("  ")));
                chkVal = 0;
                for (i1 = 0; i1 < cdeStr.length(); i1++) {
                    tmpInt = i1 + 1;
                    if ((cdeStr.substring(i1, tmpInt).trim()).length() > 0)
                        chkVal = chkVal + (int) (((new Long(cdeStr.substring(i1, tmpInt))).intValue()) % i2);
                }
                chkVal = (int) (chkVal % i2);
                // Each divisor takes two tail digits, the first compared with csum and the second
                // with chkVal, so the tail needs 16 digits. Any mismatch returns false.
                if ((new Long(tailStr.substring(pt, ++pt)).intValue()) != csum)
                    return false;
                if ((new Long(tailStr.substring(pt, ++pt)).intValue()) != chkVal)
                    return false;
            }
            // Fixed positions of the collected digits set the registration flag, and otherwise the
            // expiry month and year.
            if (cdeStr.substring(0, 1).equals("9"))
                runtime.devSysIsReg = true;
            else {
                runtime.devSysIsReg = false;
                aInt = new Long(cdeStr.substring(1, 3));
                runtime.expireMonth = aInt.intValue();
                aInt = new Long(cdeStr.substring(3, 7));
                runtime.expireYear = aInt.intValue();
            }
            if (cdeStr.substring(7, 8).equals("4"))
                runtime.allowNoCVDMsg = true;
            else
                runtime.allowNoCVDMsg = false;
            // Unless the digit at position 8 is "5", the next four 3-digit groups become the IP
            // parts that readKB compares with the host.
            if (cdeStr.substring(8, 9).equals("5")) {
                runtime.limitToSingleIP = false;
            } else {
                runtime.limitToSingleIP = true;
                runtime.IPLimtStr1 = cdeStr.substring(9, 12);
                runtime.IPLimtStr2 = cdeStr.substring(12, 15);
                runtime.IPLimtStr3 = cdeStr.substring(15, 18);
                runtime.IPLimtStr4 = cdeStr.substring(18, 21);
            }
            // One digit gives the length of the checksum that follows, e.g. "4" then "1234" sets
            // SysCheckSum to 1234.
            bInt = new Long(cdeStr.substring(21, 22));
            aInt = new Long(cdeStr.substring(22, 22 + bInt.intValue()));
            runtime.SysCheckSum = aInt.intValue();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Takes "index:value" text, e.g. "3: red" assigns "red" as type 1 to vars[3]. Text with no
     * colon, a colon at position 0, or an empty value is ignored; a non-numeric index throws
     * NumberFormatException to the caller.
     */
    public void AssignInputData(String iStr) {
        int pt;
        Long aLong;
        pt = iStr.indexOf(':');
        if (pt > 0) {
            aLong = new Long(iStr.substring(0, pt).trim());
            iStr = iStr.substring(pt + 1).trim();
            if (iStr.trim().length() > 0) {
                getVars()[aLong.intValue()].AssignVal(iStr, 1, false);
            }
        }
    }

    /**
     * Calls clearHow on each variable from index 1.
     */
    public void clearHow() {
        for (int i = 1; i < vars.length; i++)
            vars[i].clearHow();
    }

    /**
     *  FindVar looks through the array of Variables for the given variable name.  Null is returned if the variable is not found; the miss is traced if iReportMissing is true.
     */
    public Variable FindVar(String iVarName, boolean iZapBrackets, boolean iReportMissing) {
        String aStr;
        int i, pt;

        // The first and last characters are dropped only when the name starts with '['. For
        // example, "[Age.VALUE]" becomes "Age.VALUE", and the part after the dot is then removed,
        // leaving "Age". An empty name throws at charAt(0).
        aStr = iVarName.trim();
        if (iZapBrackets) {
            if (aStr.charAt(0) == '[')
                aStr = aStr.substring(1, aStr.length() - 1);
        }
        pt = aStr.indexOf('.');
        if (pt > 0)
            aStr = (aStr.substring(0, pt)).trim();
        // The first case-insensitive match from index 1 is returned.
        for (i = 1; i < vars.length; i++)
            if (vars[i].getName().equalsIgnoreCase(aStr))
                return vars[i];
        if (iReportMissing) {
            if (iVarName.trim().charAt(0) != '~') // Names starting with '~' are not reported.
                runtime.ShowTrace("ERROR: Variable [" + iVarName.trim() + "] NOT found");
        }
        return null;
    }

    /**
     * Looks through blocks from index 1 and returns the first name matching case-insensitively, or
     * null when none matches.
     */
    public Block FindBlock(String iCBName) {
        int i;
        for (i = 1; i < blocks.length; i++)
            if (blocks[i].getName().equalsIgnoreCase(iCBName))
                return blocks[i];

        return null;
    }

    /**
     * Copies the run state of each variable and block into outKBF. With allocNew, fresh target
     * arrays of the same length are built first, carrying name, type and static-list count.
     * Without it, the target's arrays must already match in length.
     */
    public void copyState(KBFile outKBF, boolean allocNew, boolean requireUndo) {
        int i, tmpInt;

        if (outKBF == null)
            return;
        tmpInt = vars.length;
        if (allocNew) {
            outKBF.vars = new Variable[tmpInt];
            outKBF.vars[0] = new Variable(runtime);
            for (i = 1; i < tmpInt; i++) {
                outKBF.vars[i] = new Variable(runtime);
                outKBF.vars[i].setName(vars[i].getName());
                outKBF.vars[i].setVType(vars[i].getVType());
                outKBF.vars[i].setSLDLNumValues(vars[i].getSLDLNumValues());
            }
        }
        for (i = 0; i < tmpInt; i++)
            if (vars[i] != null)
                vars[i].copyState(outKBF.vars[i], allocNew);

        tmpInt = blocks.length;
        if (allocNew) {
            outKBF.blocks = new Block[tmpInt];
            outKBF.blocks[0] = new Block(runtime);
            for (i = 1; i < tmpInt; i++) {
                outKBF.blocks[i] = new Block(runtime);
                outKBF.blocks[i].setName(blocks[i].getName());
                outKBF.blocks[i].setBType(blocks[i].getBType());
            }
        }
        for (i = 0; i < tmpInt; i++)
            if (blocks[i] != null)
                blocks[i].copyState(outKBF.blocks[i], allocNew);
    }

    /**
     * Indexed from 1; slot 0 stays null after readKB and holds a blank Variable in copies made by
     * copyState.
     */
    private Variable[] vars = null;
    private Block[] blocks = null;
    private String[] resultCmds = null;
    private int numResultCmds = 0;
    private String[] titleCmds = null;
    private int numTitleCmds = 0;
    private String startingCmdBlock = null;
    private String kbTitle = null;
    private String kbAuthor = null;
    private String kbOther = null;
    private String browserToUse = "";
    private boolean showTrace = false;
    private String kbTitleJPG = null;
    private boolean displayTitle = false;
    private String[] varHeaderCmds = null;
    private String[] varFooterCmds = null;
    private String varDefaultPromptFormat = "";
    private String varDefaultValueFormat = "";
    private Color sysDefaultBackground = new Color(255, 25, 255); // The value is replaced when the KB is read.
    private Color origSysDefBackground = new Color(255, 25, 255);
    private String sysDefaultFormat = "";
    private String kbDefaultFormat = "";
    private String[] openSourceNames; // The list of filenames which we have opened for reading data from files.
    private BufferedReader[] openReaders; //  The corresponding readers which we have opened for reading data from files.
    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int whereInRun = 0;
    private Runtime runtime;
    /**
     * Spinner state, cycling 0 to 3 in a browser and staying at 1 when standalone.
     */
    private int progressState = 0;
}
