package Garvezo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class Runtime extends Applet implements MouseListener, KeyListener {

   boolean isStandalone = false;

   String GarvezoJName = "/GarvezoReport.exe";  //Name of the GarvezoReport.exe program used in CGI calls

   int UndoAtPt = 0;
   boolean doUndo = true;
   
   boolean UsePERL = false;

   URL baseURL;  // Base URL of page that contains Garvezo

   public KBFile KB;

   public boolean DoTrace = false;  // Show trace of how variable values were set
   
   /**
    * Each button handler advances displayMode once its work is done.
    */
   public int displayMode = 0; // Current display mode
   public ActionListener OKActListener; // Listener for when OK button gets pressed
   
   Panel pnlAskAll = new Panel();  // Panel for displaying input data entry 

   Checkbox[] scrCbx; //Current list of checkboxes on the pnlAskAll
   int numCbx;    //Number of checkboxes on the pnlAskAll
   List[] scrList; //Current list of lists on pnlAskAll
   int numList; // Number of lists on the pnlAskAll
   Choice[] scrChc; //Current list of choices on pnlAskAll
   int numChc; // Number of choices on the pnlAskAll
   TextField[] scrTextField; // Current list of text fields on pnlAskAll
   int numTextField;   // Number of text fields on pnlAskAll
   TextArea[] scrTextArea; // Current list of text areas on pnlAskAll
   int numTextArea;   // Number of text areas on pnlAskAll
   Panel pnlOKBtn = new Panel();  // Panel where the "OK' button is displayed
   
   Button btnAskDataIn = new Button();
   Button btnUndo = new Button();
   Button btnRestart = new Button();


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
               // The file name is the variable's value, relative to the working directory.
               // File.delete returns false on failure, so a missing file gives no message.
               new File(".\\" +  var.getRunCONTStringValue()).delete(); //Get name of file to delete 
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
         // The padding keeps substring(1,18) and substring(19) in range. The label's padding never
         // matches the marker, so labels always take the link branch.
         mapTxt = src.getName() + "                                                ";
      }
      else {  // Label was clicked
         mapTxt = "                            ";
      }
      // The 17 characters after the first are compared with the marker. The trimmed text from
      // index 19 on must parse as the variable number.
      if (mapTxt.substring(1, 18).equalsIgnoreCase("GARVEZO IMAGE MAP:")) { // User is doing an image map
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
            new DispPage(getAppletContext(), nm, this).start();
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
      Variable varObj = new Variable(this);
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
   
   
}
