package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

/**
 * Applet that builds ask screens. It registers itself as key listener on the controls it creates.
 */
public class Runtime extends Applet
	implements KeyListener, MouseListener {
    int appletWidth = 700;
    /**
     * Holds the first focusable control created. Later controls never replace it while it is set.
     */
    Component setFocusTo = null;

    public KBFile KB;
    public ActionListener OKActListener;
    /**
     * Cleared for overlay and button asks.
     */
    boolean addOKNotLast = true;

    // These lists track the individual components placed on the current screen.

    Panel[] scrPanel;
    /**
     * Each count is the next free slot in its array. Nothing here checks the array size, so the
     * arrays must be large enough for every control on the screen.
     */
    int numPanel;

    Checkbox[] scrCbx;
    int numCbx;

    TextField[] scrTextField;
    int numTextField;

    List[] scrList;
    int numList;

    Choice[] scrChc;
    int numChc;

    TextArea[] scrTextArea;
    int numTextArea;

    int numRows;
    boolean DispCurrentValue = false;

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
        int crntStr2Unis1Value = 0;

        String crntStr2Unis1Txt = "";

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
                    crntStr2Unis1Value = (currVar.FindValueNumArray(currVar.getDefaultValue()))[0];
                }
            } else {
                crntStr2Unis1Txt = currVar.getDefaultValue();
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
                attachImage(currVar.getImageMap(), KB.getVarDefaultValueFormat() + " " +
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
        applyLayoutFormat(promptLayout, KB.getVarDefaultPromptFormat(),
                          currVar.getApp_PromptFormatStr());
        // Moves the prompt indent to the outer column and doubles it. A prompt hgap of 10 becomes
        // 20 on the vertical layout, and 0 between items in the prompt row.
        verticalLayout.setHgap(2 * promptLayout.getHgap());
        promptLayout.setHgap(0);
        pnlA.setLayout(promptLayout);
        applyPromptFormat(pnlA,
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
                currVar.setImageFound(attachImage(
                        currVar.getName() + ".jpg",
                        KB.getVarDefaultPromptFormat() + " " +
                        currVar.getApp_PromptFormatStr(),
                        currVar.getPrmptLink(), imgLabelJPGA, false));
            } else if (currVar.getApp_UseJPG() == 2) {
                currVar.setImageFound(attachImage(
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
                    applyLayoutFormat(topLayout, KB.getVarDefaultValueFormat(),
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
                    } else if (scn == crntStr2Unis1Value) {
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
                    } else if (scn == crntStr2Unis1Value) {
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

                applyCellFormat(pnlC[scn],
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

                applyLayoutFormat(paneOutsideLayout[scn], KB.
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
                            currVar.setImageFound(attachImage(
                                    currVar.getName() + "_" +
                                    currVar.getSLValues()[scn].getShortText() +
                                    ".jpg",
                                    KB.getVarDefaultValueFormat() + " " +
                                    currVar.getApp_ValueFormatStr(),
                                    currVar.getPrmptLink(), imgLabelJPGB,
                                    false));
                        } else if (currVar.getApp_UseJPG() == 2) {
                            currVar.setImageFound(attachImage(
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
                applyPromptFormat(Panel_B, KB.getVarDefaultValueFormat() +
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
                applyPromptFormat(Panel_C, KB.getVarDefaultValueFormat() +
                                  " " + currVar.getApp_ValueFormatStr());
                scrPanel[numPanel++] = Panel_C;

                ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                applyLayoutFormat(ASKLayout, KB.getVarDefaultValueFormat(),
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
                    } else if (crntStr2Unis1Txt.length() > 0) {
                        TxtValue.setText(crntStr2Unis1Txt);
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
                    } else if (crntStr2Unis1Txt.length() > 0) {
                        TxtArea.setText(crntStr2Unis1Txt);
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
                        applyPromptFormat(dataEntryPanel,
                                          KB.getVarDefaultValueFormat() + " " +
                                          currVar.getApp_ValueFormatStr());
                    }

                    scrPanel[numPanel++] = dataEntryPanel;

                    ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                    applyLayoutFormat(ASKLayout, KB.getVarDefaultValueFormat(),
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
                        && (currVar.getNumberOfValues() != 0)) {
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
                        } else if (scn == crntStr2Unis1Value) {
                            lstQuestion.select(scn - 1);     // Item is array from 0
                        }

                    }

                    if (currVar.getApp_arrange() == 5) {
                        pnlA.add(lstQuestion);
                    } else {
                        Panel dataEntryPanel = new Panel();

                        scrPanel[numPanel++] = dataEntryPanel;

                        ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                        applyLayoutFormat(ASKLayout, KB.getVarDefaultValueFormat(),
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
                    // This runs whatever DispCurrentValue is, after the loop. A default value
                    // therefore replaces a previously asked value shown in the drop-down. The list
                    // and check boxes use the default only when no asked value is shown.
                    if (crntStr2Unis1Value > 0) {
                        dropMenu.select(crntStr2Unis1Value - 1);
                    }

                    if (currVar.getApp_arrange() == 5) {
                        pnlA.add(dropMenu);
                    } else {
                        Panel dataEntryPanel = new Panel();
                        scrPanel[numPanel++] = dataEntryPanel;

                        ASKLayout = new FlowLayout(FlowLayout.LEFT, 10, 0);
                        applyLayoutFormat(ASKLayout, KB.getVarDefaultValueFormat(),
                                          currVar.getApp_ValueFormatStr());
                        dataEntryPanel.setLayout(ASKLayout);

                        dataEntryPanel.add(dropMenu);
                        scrnPanel.add(dataEntryPanel);
                    }
                }
            }   // end Else for lst or combo box required - Dropdown or List.
        }   // End if not EDIT COMMAND (might have been choice or list)

    }

}
