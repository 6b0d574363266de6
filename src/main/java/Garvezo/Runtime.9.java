package Garvezo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Runtime extends Applet implements MouseListener, KeyListener {
    boolean isStandalone = false;
    String GarvezoBrowserProgram = "GARVEZOBrowser.exe";
    boolean firstScr = true;
    String varsAskedInScrn = "";
    String TmpltRetStr;
    boolean StopExec;
    boolean EmulateServlet = false;
    String EmulateServletFile = "";
    String DefaultServletTemplate = "";
    KBFile[] UndoSet;
    AskedData[] AskedValues;
    int UndoAtPt = 0;
    int UndoMaxAlloc = -1;
    boolean doUndo = true;
    boolean inMetablock = false;
    URL baseURL;
    public KBFile KB;
    public int displayMode = 0;
    Panel pnlAskAll = new Panel();
    boolean addBack = true;
    boolean addRestart = true;
    boolean addGarvezoLink = true;
    boolean addOK = true;
    Button btnAskDataIn = new Button();
    Button btnUndo = new Button();
    Button btnRestart = new Button();
    boolean waitingForExtData;
    public String extReturnedData;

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
    private void _$6682(Variable[] SortedVars, int VarCnt, int direction) {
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
    private void _$3436(Panel ScrnPanel, String Format) {
        if (ScrnPanel != null) {
            this._$6254(ScrnPanel, this.KB.getSysDefaultFormat());
            this._$6254(ScrnPanel, this.KB.getKBDefaultFormat());
            ScrnPanel.setBackground(this.KB.getSysDefaultBackground());
            if (Format != null) {
                this._$6254(ScrnPanel, Format);
            }

        }
    }

    /**
     * attrib must be upper case because it is searched in the upper-cased value. Example:
     * "FCOLOR=" in "size=12 fcolor=0,0,255 bold" yields blue. Null, empty or absent gives null.
     */
    private Color _$6224(String attrib, String curAttrVal) {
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

    private void _$6254(Panel ScrnPanel, String Format) {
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

    private void _$4523(Component ScrnComponent, String Format) {
        this._$8985(ScrnComponent, this.KB.getSysDefaultFormat());
        this._$8985(ScrnComponent, this.KB.getKBDefaultFormat());
        ScrnComponent.setBackground(this.KB.getSysDefaultBackground());
        this._$8985(ScrnComponent, Format);
    }

    /**
     * Flags are only cleared here, so a later format without NOBACK, NORESTART, LASTSCREEN or
     * NOCORVIDLINK does not turn them back on. Keywords match anywhere in the string, in any case.
     */
    private void _$8985(Component ScrnComponent, String Format) {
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
            // BOLD&ITALIC is tested before BOLD because BOLD is its prefix. Style numbers are the
            // Font constants: 0 plain, 1 bold, 2 italic, 3 both.
            x = Format.substring(i + 6).trim() + "                            ";
            oldFont = ScrnComponent.getFont();
            if (x.substring(0, 11).toUpperCase().equalsIgnoreCase("BOLD&ITALIC")) {
                curFont = new Font(oldFont.getName(), 3, oldFont.getSize());
            } else if (x.substring(0, 4).toUpperCase().equalsIgnoreCase("BOLD")) {
                curFont = new Font(oldFont.getName(), 1, oldFont.getSize());
            } else if (x.substring(0, 6).toUpperCase().equalsIgnoreCase("ITALIC")) {
                curFont = new Font(oldFont.getName(), 2, oldFont.getSize());
            } else if (x.substring(0, 5).toUpperCase().equalsIgnoreCase("PLAIN")) {
                curFont = new Font(oldFont.getName(), 0, oldFont.getSize());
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

        String tr = x;
        int i = tr.indexOf(',');
        if (i > -1) {
            num = new Long(tr.substring(0, i));
            String tg = tr.substring(i + 1);
            R = num.intValue();
            int j = tg.indexOf(',');
            if (j > -1) {
                num = new Long(tg.substring(0, j));
                String tb = tg.substring(j + 1);
                G = num.intValue();
                tb.indexOf(',');
                // the blue value takes the whole rest of the string
                B = new Long(tb).intValue();
            }
        }

        return new Color(R, G, B);
    }

    /**
     * Later formats override earlier ones. Both format arguments must be non-null.
     */
    private void _$3794(FlowLayout ScrnLayout, String PrimaryFormat, String SecondaryFormat) {
        this._$9039(ScrnLayout, this.KB.getSysDefaultFormat());
        this._$9039(ScrnLayout, this.KB.getKBDefaultFormat());
        if (PrimaryFormat.length() > 0) {
            this._$9039(ScrnLayout, PrimaryFormat);
        }

        if (SecondaryFormat.length() > 0) {
            this._$9039(ScrnLayout, SecondaryFormat);
        }

    }

    private void _$9039(FlowLayout ScrnLayout, String Format) {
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
            // Alignment numbers are the FlowLayout constants: 0 LEFT, 1 CENTER, 2 RIGHT.
            if (x.substring(0, 6).toUpperCase().equalsIgnoreCase("CENTER")) {
                ScrnLayout.setAlignment(1);
            } else if (x.substring(0, 4).toUpperCase().equalsIgnoreCase("LEFT")) {
                ScrnLayout.setAlignment(0);
            } else if (x.substring(0, 5).toUpperCase().equalsIgnoreCase("RIGHT")) {
                ScrnLayout.setAlignment(2);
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
        boolean addReturn = true;
        BufferedWriter bw = null;
        String TxtToDisplay = "";
        int varstart = 0;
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

                if (this.isStandalone) {
                    try {
                        bw = new BufferedWriter(new FileWriter(fileName, appendVal));
                    } catch (Exception e) {
                        this.ShowTrace("ERROR: Error writing file: " + fileName + "  " + e.toString());
                        return;
                    }
                }

                try {
                    int varCursorLoc = 0;
                    int varCursorRow = 0;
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

                if (!this.buildHTMLForm((Variable)null, x, TitleFile, false)) {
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
                this.ReadData(this.EmulateServletFile + ".dat", 1, (BufferedReader)null);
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
        boolean unused = false;
    }

    public void keyReleased(KeyEvent event) {
        // Enter on a focused control acts like a click. Any other component goes to the data-input
        // handler with its own name.
        if (event.getKeyChar() == '\n') {
            if (event.getSource() == this.btnAskDataIn) {
                this.btnAskDataIn_actionPerformed((ActionEvent)null, "");
            } else if (event.getSource() == this.btnUndo) {
                this.btnUndo_actionPerformed((ActionEvent)null);
            } else if (event.getSource() == this.btnRestart) {
                this.btnRestart_actionPerformed((ActionEvent)null);
            } else {
                this.btnAskDataIn_actionPerformed((ActionEvent)null, ((Component)event.getSource()).getName());
            }
        }

    }

    public void keyPressed(KeyEvent event) {
        boolean unused = false;
    }

    /**
     * Template choice: the Servlet argument when ScrnVar is null, otherwise the variable's own
     * template, then DefaultServletTemplate, then the built-in default file. Returns false if the
     * template cannot be read or the page cannot be written. The output file is always
     * overwritten.
     */
    public boolean buildHTMLForm(Variable ScrnVar, String NewHTMLFileName, String Servlet, boolean doingTitle) {
        String newline = "";
        String TemplateStr = "";
        String screenTxt = "";
        String nl = "\n";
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
        InputStream is;
        InputStreamReader r;
        BufferedReader brr;
        String InTxt;
        try {
            if (Tmplt.substring(0, 5).equalsIgnoreCase("HTTP:")) {
                tmplURL = new URL(Tmplt);
            } else if (Tmplt.substring(0, 5).equalsIgnoreCase("FILE:")) {
                tmplURL = new URL(Tmplt);
            } else if (Tmplt.trim().charAt(1) == ':') {
                tmplURL = new URL("FILE://" + Tmplt);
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
        this._$9356(ScrnVar, TemplateStr, false, doingTitle, -1, -1, " ");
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
}
