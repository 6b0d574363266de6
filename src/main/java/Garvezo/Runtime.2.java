package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.net.URLEncoder;

public class Runtime extends Applet implements MouseListener, KeyListener {

    /**
     * Link text is laid out 50 pixels narrower than this width.
     */
    int appletWidth = 700;

    KBFile[]  UndoSet;
    AskedData[]  AskedValues;
    int    UndoAtPt      = 0;
    int    UndoMaxAlloc  = -1;
    int    UndoAvail     = 0;
    /**
     * While true, setupButtonPanel neither records undo points nor hides Undo.
     */
    boolean doUndo        = true;

    MouseListener MouseEars;                   // So panels can wait for events

    public KBFile KB;                          // Pointer to KB file
    public ActionListener       OKActListener    ;
    public ActionListener       UndoActListener  ;
    public ActionListener       RestartActListener;

    boolean  allowNoCVDMsg    = false;

    boolean  addGarvezoLink    = true;
    boolean  addOK            = true;   // show the OK button?
    boolean  addOKNotLast     = true;
    boolean  btnInOneLine     = false;

    // 1st level panels in def panel: the one to hold the bottom QAB buttons...
    Panel OKPanel            = new Panel();

    // ...and the one(s) to hold the Undo and Restart buttons
    Panel OptPanel           = new Panel();

    // buttons on the QAB button panel
    Button btnAskDataIn      = new Button();
    Button btnUndo           = new Button();
    Button btnRestart        = new Button();

    // 1st level panels in the optional panel
    Panel UndoPanel          = new Panel();
    Panel RestartPanel       = new Panel();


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

                // Connect Restart button to handling function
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

                // Connect Undo button to handling function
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
            if (UndoAtPt <= 1) {
                int firstPt = 0;
                int lastPt = 0;
            }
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
            boolean hashSymbol = false;
            if (foundKey.charAt(0) == '*') {
                hashSymbol = true;
                foundKey = foundKey.substring(1);
            }

            // Lookup the variable
            Variable foundVar = KB.FindVar(foundKey, true, true);

            // Not a variable: check the special keys
            if (foundVar == null) {
                // pad with spaces so the prefix compares are safe
                String foundKey6 = foundKey + "                ";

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
                    ShowTrace("ERROR: Unknown variable: " + s);
                    // An unknown name ends the parse the same way: earlier substitutions are kept
                    // and the rest is left unparsed.
                    return strToParse;
                }

            }
            else {
                if (hashSymbol) {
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

} // Runtime
