/*
 * Represents one node of a block's rule tree and carries out what that node says. Nodes refer to
 * each other only by position in their block's RN array (parent, child, ndNext). FireNode climbs
 * the parents, has QuickCheck and FullTest decide the IF nodes above it, and then fireChain walks
 * the THEN/action chain through AssignTHEN, which either assigns values or passes ACTION text to
 * DoCmdNode. DoCmdNode picks a handler by the command's prefix and returns NEXTCMD, ENTERSUB or
 * EXITBLOCK to its caller. FOR, ASK, DERIVE, FORWARD, EXEC and FireNode store their progress in
 * status, list, numInList and nodeStack so that a repeated call resumes; ClearNode wipes that
 * progress and copyState snapshots it.
 */
package Garvezo;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * Links between nodes are array positions, not object references: parent, child, ndNext and
 * lastSibling index the RN array of block blockNum, and -1 means "none". The walks in QuickCheck,
 * FireNode and fireChain stop when they reach -1.
 */
public class RunNode implements Serializable {

   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   // - - - - - Constructor                                    - - - - - - - - - -
   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

   public RunNode(Runtime r) {
      // A new node starts with parent, child and ndNext at 0 rather than -1, so whoever builds a
      // node must set them before FireNode or fireChain walks them; blockNum and index keep Java's
      // default of 0.
      super();
      this.runtime = r;
      key = null;
      lastSibling = 0;
      ndNext = 0;
      parent = 0;
      child = 0;
      tag = null;
      text = null;

      state = NODEUNKNOWN;

      // A status of -1 means no resumable work has been set up yet; every multi-step command and
      // FireNode tests for -1 before building its list or stack.
      status = -1;
      list = null;
      nodeStack = null;
      numInList = 0;
   }


   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   // - - - - - Serialize                                      - - - - - - - - - -
   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

   void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
      // Restores fields with the default mechanism only, so list, status and nodeStack come back
      // exactly as they were written.
      in.defaultReadObject();

      }

   void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      }

   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   // - - - - - Access Methods                                 - - - - - - - - - -
   // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

   public void setKey(String s) {  key = s; }
   public String getKey() {  return  key; }

   public void setLastSibling(int s) {  lastSibling = s; }
   public int getLastSibling() {  return lastSibling; }

   public void setNdNext(int s) {  ndNext = s; }
   public int getNdNext() { return ndNext; }

   public void setParent(int s) {  parent = s; }
   public int getParent() { return parent; }

   public void setChild(int s) {  child = s; }
   public int getChild() { return child; }

   public void setTag(String s) {  tag = s; }
   public String getTag() { return tag; }

   public void setText(String s) {  text = s; }
   public String getText() { return text; }

   /**
    * state normally holds one of the NODE* codes, but doDeriveCmd also keeps a list position in it
    * while it runs, so the value is only a code once a command has finished.
    */
   public void setState(int s) { state = s; }
   public int getState() { return state; }

   /**
    * status is -1 when idle; otherwise it is the next list position to run (ASK, FORWARD, EXEC,
    * FOR EACH_FROM) or the saved depth of nodeStack (FireNode).
    */
   public void setStatus(int i) {  status = i; }
   public int getStatus() {  return  status; }

   /**
    * index is this node's own position in its block's RN array; fireChain starts its backward
    * search from it, and the trace and SetByBlocks text print it.
    */
   public void setIndex(int s) {  index = s; }
   public int getIndex() {  return index; }

   public void setNumInList(int i) {  numInList = i; }
   public int getNumInList() {  return  numInList; }

   public void setList(String[] s) {  list = s; }
   public String[] getList() {  return list; }

   /**
    * blockNum indexes runtime.KB.getBlk(); block 0 is skipped by the ALL/mask loops and gets no
    * SetByBlocks record in AssignTHEN.
    */
   public void setBlockNum(int b) {  blockNum = b; }
   public int getBlockNum() {  return blockNum; }

   // - - - - - - - - - - - -
   //
   //  Method: DoCmdNode()
   //
   // - - - - - - - - - - - -

/*
   Executing Command Nodes

   EXIT command                   set exit hit (this status flag ends execution altogether).
   STOP command                   set stop hit.
   RETURN command                 normal exit (stop exec of current block).
   IF / W node                    return the enter subblock flag when the expression is true.
*/

public int DoCmdNode() {

   // Runs the command in this node's text. The text is padded, passed through ParseStr, and then
   // matched against a chain of prefix tests; the first match wins. The return value tells the
   // calling block to continue (NEXTCMD), enter this node's sub-block (ENTERSUB) or leave the
   // block (EXITBLOCK).
   String sCmd;
   char nodeKey;
   // Text that matches no prefix falls through every branch and returns this default, so an
   // unknown command is silently skipped.
   int node_return = NEXTCMD;
   boolean badinput = false;


   // While an undo replay is in progress no command runs, so nothing in the KB is changed during
   // the replay.
   if ( runtime.doUndo ) { return NEXTCMD; }


   // Need to pad with spaces so a string parsing error will never occur.
   sCmd = getText().trim() + "                      ";

   nodeKey = getKey().charAt(0);

   // The markers are looked for in the text before ParseStr rewrites it; the resulting flag
   // reaches AssignVar only through SET.
   if (sCmd.toUpperCase().indexOf("[[~INPUT") > -1 ||
       sCmd.toUpperCase().indexOf("[[~DATA") > -1) {
       badinput =   true;
   }
   // Every later prefix test works on this parsed copy, while WRITE looks again at the raw
   // getText().
   sCmd = runtime.ParseStr(sCmd,false,2);

   runtime.ShowTrace("     Executing command:  " + sCmd);

   // IF and W nodes.  Check that the expression evaluates to true.
   if ( nodeKey  == 'I'  ||  nodeKey == 'W') {
      // IF and W nodes evaluate the whole parsed text as one expression; a true result returns
      // ENTERSUB so the caller runs the sub-block.
      Expr e = new Expr(runtime);
      e.setStr(sCmd, null);
      try {
         e.Evaluate(true,false,true);

      } catch (Exception expr_ex) {
         runtime.ShowTrace(expr_ex.toString());
         // An expression that throws is traced and treated like false: the sub-block is not
         // entered.
         return NEXTCMD;
      }
      if ( e.isBValue() ) {
         node_return = ENTERSUB;
      } else {
        node_return = NEXTCMD;
      }
   } else if ( nodeKey == 'F') {
         // FOR keeps its own loop state in list, so each call returns ENTERSUB once per iteration
         // and NEXTCMD when the loop is finished.
         node_return = doForCmd(sCmd);
   } else if ( sCmd.substring(0, 3).equalsIgnoreCase("SET") ) {
      // The branch order matters because each test compares only a fixed-length prefix. READ_KB
      // has to come before READ, and DISPLAYREPORT and DELETEREPORT before DISPLAY; any text that
      // begins with SET lands here.
      doSetCmd(sCmd,badinput);
      node_return = NEXTCMD;

   }  else if ( sCmd.substring(0, 7).equalsIgnoreCase("READ_KB") ) {
   //--  Read an external KB and then restart.
      try {
         // The file name is everything after READ_KB, trimmed. The restart below happens whether
         // or not the read succeeded.
         runtime.KB.readKB(sCmd.substring(7).trim());
      } catch (Exception ex) {
         runtime.ShowTrace("ERROR: Could not read KB file " + sCmd.substring(8).trim() + " : " + ex.toString());
      }
   // --  Restart at the end.
      runtime.btnRestart_actionPerformed(null);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 6).equalsIgnoreCase("DERIVE") ) {
      doDeriveCmd(sCmd);
      node_return = NEXTCMD;

   } else if (sCmd.toUpperCase().startsWith("GARVEZO_DB ")) {
      // For example, "GARVEZO_DB q=1" becomes "CGI POST " + appletDBcall + "q=1"; substring(10)
      // starts at the space after the keyword, and trim removes it.
      sCmd = "CGI POST " + runtime.appletDBcall.trim() + sCmd.substring(10).trim();
      runtime.doCGIcmd(sCmd, false);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 11).equalsIgnoreCase("DO_CMD_LINE") ) {
   //-- Use the command line arguments for Garvezo commands.  USE CAREFULLY!  Commands are
   // executed like if they were on the script in the KB.
      try {
         // Arguments from index 1 onward run until the first null entry. Any exception, including
         // running past the end of the array, ends the loop quietly.
         for (int i=1;  runtime.cmdLineArgs[i] != null ; i++) {
            RunNode tmpNd = new RunNode(runtime);
            // Single quotes become double quotes so that quoted values can be written on a command
            // line that uses single quotes.
            tmpNd.setText( runtime.cmdLineArgs[i].replace('\'','"'));
            // The key "0000" starts with '0', which is neither I, W nor F, so the argument is
            // always dispatched as command text.
            tmpNd.setKey("0000");
            // The returned code is dropped, so RETURN or IF in an argument has no effect on flow;
            // only side effects such as exitHit or variable assignments remain.
            tmpNd.DoCmdNode();
         }
      }catch (Exception e1) {}
      node_return = NEXTCMD;

   } else if  ( sCmd.substring(0, 3).equalsIgnoreCase("ASK") ) {
      // ASK, DERIVE, FORWARD and EXEC keep their position in list and status, so calling this node
      // again after an interruption continues with the item that was pending.
      doAskCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 7).equalsIgnoreCase("FORWARD") ) {
      doForwardCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 4).equalsIgnoreCase("EXEC") ) {
      doExecCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 5).equalsIgnoreCase("RESET") ) {
      doResetCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 6).equalsIgnoreCase("EXTERN") ) {
      DoEXTERNCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 3).equalsIgnoreCase("CGI") ) {
      // Plain CGI commands are passed through unchanged, unlike GARVEZO_DB, which is rewritten
      // into a CGI POST first.
      runtime.doCGIcmd(sCmd,false);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 15).equalsIgnoreCase("NO_GARVEZO_LINK") ) {
      runtime.addGarvezoLink = false;   // Do not add the Garvezo link.
      node_return = NEXTCMD;

  } else if ( sCmd.substring(0, 6).equalsIgnoreCase("EMAIL_") ) {
      // No EMAIL_ command does anything here beyond writing this trace line.
      runtime.ShowTrace("ERROR:  EMAIL Commands are not supported in the GARVEZO Applet Runtime.  The GARVEZO Servlet Runtime will be required.");
      node_return = NEXTCMD;

  } else if ( sCmd.substring(0, 10).equalsIgnoreCase("SAVEREPORT") ) {
      runtime.DoSaveReportCmd(sCmd);
      node_return = NEXTCMD;

  } else if ( sCmd.substring(0, 13).equalsIgnoreCase("DISPLAYREPORT") ) {
      runtime.DoDisplayReportCmd(sCmd);
      node_return = NEXTCMD;


  } else if ( sCmd.substring(0, 12).equalsIgnoreCase("DELETEREPORT") ) {
      runtime.DoDeleteReportCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 7).equalsIgnoreCase("RESULTS") ) {
      // RESULTS and DISPLAY share one handler, which looks for SERVLET= and DISPLAY_HTML inside
      // the text.
      doResultsCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 7).equalsIgnoreCase("DISPLAY") ) {
      doResultsCmd(sCmd);
      node_return = NEXTCMD;

   } else  if ( sCmd.substring(0, 5).equalsIgnoreCase("ALLOW") ) {
      // ALLOW and EXCLUDE share one handler, which decides between them by checking the prefix
      // again.
      doAllowCmd(sCmd);
      node_return = NEXTCMD;

   } else  if ( sCmd.substring(0, 7).equalsIgnoreCase("EXCLUDE") ) {
      doAllowCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 5).equalsIgnoreCase("TITLE") ) {
      runtime.DoTITLECmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 5).equalsIgnoreCase("SLEEP") ) {
      doSleepCmd(sCmd);
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 7).equalsIgnoreCase("BACK=ON") ) {
      // BACK=OFF cannot fall into this branch: its first seven characters are "BACK=OF", which
      // differs from "BACK=ON".
      runtime.defaultAddBack = true;
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 8).equalsIgnoreCase("BACK=OFF") ) {
      runtime.defaultAddBack = false;
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 15).equalsIgnoreCase("BUTTONS=OneLine") ) {
      runtime.btnInOneLine = true;
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 9).equalsIgnoreCase("TEMP_DIR=") ) {
      // The value starts right after the 9-character prefix; TEMPDIR= below is the 8-character
      // spelling and sets the same field.
      runtime.SATempDir =   sCmd.substring(9).trim();
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 8).equalsIgnoreCase("USE_PERL") ) {
      runtime.UsePERL = true;
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 13).equalsIgnoreCase("DO_LOOK_AHEAD") ) {
      runtime.doLookAhead = true;
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 9).equalsIgnoreCase("DONE_SCR=") ) {
      // The value is the text after "DONE_SCR=", trimmed of the padding spaces.
      runtime.SystemDoneScr =   sCmd.substring(9).trim();
      node_return = NEXTCMD;

   } else if ( sCmd.substring(0, 11).equalsIgnoreCase("EMPTY_CELL=") ) {
      // The value starts after the 11-character "EMPTY_CELL=" prefix, trimmed.
      runtime.EmptyCellValue =   sCmd.substring(11).trim();
      node_return = NEXTCMD;


   } else if ( sCmd.substring(0, 8).equalsIgnoreCase("TEMPDIR=") ) {
      runtime.SATempDir =   sCmd.substring(8).trim();
      node_return = NEXTCMD;


   } else if ( sCmd.substring(0, 6).equalsIgnoreCase("RETURN") ) {
         // RETURN ends only the current block: no flag is set, so outer blocks keep running.
         node_return = EXITBLOCK;

   } else if ( sCmd.substring(0, 4).equalsIgnoreCase("EXIT") ) {
         // -- If standalone, just exit immediately
         if (runtime.isStandalone) {
            // A standalone run ends the whole JVM with status 1 right here; otherwise the exitHit
            // flag makes the loops in this class (and their callers) unwind.
            java.lang.Runtime.getRuntime().exit(1);
         }
         runtime.exitHit = true;
         node_return = EXITBLOCK;

    } else if ( sCmd.substring(0, 4).equalsIgnoreCase("STOP") ) {
         // STOP sets both flags but returns NEXTCMD, so the current block sees the stop through
         // exitHit rather than through the return code.
         runtime.stopHit = true;
         runtime.exitHit = true;
         node_return = NEXTCMD;

    } else if ( sCmd.substring(0, 5).equalsIgnoreCase("WRITE") ) {
       if (getText().toUpperCase().indexOf("[~INPUT]") > -1 || getText().toUpperCase().indexOf("[~DATA]") > -1) {
            // -- The raw text refers to input or data values
            runtime.WriteVar(sCmd,true);
       } else {
            runtime.WriteVar(sCmd,false);
       }
         node_return = NEXTCMD;

    } else if ( sCmd.substring(0, 4).equalsIgnoreCase("READ") ) {
         // Mode 0 is the plain READ command; doResultsCmd calls ReadData with mode 1 to load
         // answers from a form.
         runtime.ReadData(sCmd,0,null);
         node_return = NEXTCMD;

    } else if ( sCmd.substring(0, 5).equalsIgnoreCase("CLOSE") ) {
         // The file name after CLOSE has its quotes dropped, so CLOSE "a.dat" and CLOSE a.dat
         // close the same source.
         String datafn = runtime.dropQuote(sCmd.substring(5).trim());
         runtime.ShowTrace("Closing file "+datafn);
         runtime.KB.closeDataSource(datafn);
         node_return = NEXTCMD;

    }

   // Branches that set no code themselves (for example CLOSE without an assignment problem) return
   // the NEXTCMD default set at the top.
   return node_return;
}

/**
 * Evaluates the expression after SLEEP and pauses the calling thread that many milliseconds, so
 * "SLEEP 500" waits half a second. An expression that throws or is not evaluated causes no pause.
 */
private void doSleepCmd(String sCmd) {
      Expr exp = new Expr(runtime);

      runtime.ShowTrace("SLEEP command: " +sCmd);
      exp.setStr(sCmd.substring(5).trim(), null);
      try {
         exp.Evaluate(true,false,true);
      } catch (Exception e) {
         runtime.ShowTrace(e.toString() + " : " +sCmd);
         return;
      }

      if (exp.isEvaluated()) {
         try {
            // Thread.sleep counts milliseconds; an interrupt ends the pause early and is only
            // traced.
            Thread.sleep(exp.getIValue());
         } catch (InterruptedException e) {
            runtime.ShowTrace("Sleep error");
         }
      }
      return;

   }


/**
 * Parses "SET [name] = value" and assigns the value through the KB. For "SET [X] = 5" the name is
 * "X" and the value "5"; the '=' is optional, so "SET [X] 5" gives the same result.
 */
private void doSetCmd(String sCmd, boolean badInput) {

   Variable v = new Variable(runtime);
   String varName, newval;

   runtime.ShowTrace("SET command: " +sCmd);

   // Find the variable name
   state = NODEUNKNOWN;
   // Because the text starts with SET, a valid '[' is never at index 0; a missing bracket (-1)
   // fails this check and the command is rejected.
   int begBrk = sCmd.indexOf('[');
   if (begBrk < 1) {
      runtime.ShowTrace("Illegal Syntax: "+sCmd);
      return;
   }
   int endBrk = sCmd.indexOf(']');
   if (endBrk < 1) {
      runtime.ShowTrace("Illegal Syntax: "+sCmd);
      return;
   }
   // The name is taken from the first '[' up to the first ']', so nested brackets in the name are
   // not supported.
   varName = sCmd.substring(begBrk+1,endBrk).trim();

   // Get the value
   newval = sCmd.substring(endBrk+1).trim();
   if (newval.startsWith("=")) {
      newval = newval.substring(1).trim();
   }

   // badInput reports whether the raw text referred to input or data markers, as worked out in
   // DoCmdNode.
   runtime.KB.AssignVar(varName, newval, true, badInput,0);
   v = runtime.KB.FindVar(varName, true, true);
   // The assignment is recorded on the variable so its "set by" history shows the SET command and
   // the value.
   if ( v != null) { v.AddToSetByBlocks("SET command assigned: " +newval); }

   // state is NODEUNKNOWN while the assignment runs and becomes NODEFIRED only after it has
   // finished.
   state = NODEFIRED;

}

private void doNoopCmd(String sCmd) {

}

/**
 * Makes the KB work out a value for each variable in a list built from one bracketed name or from
 * the CONF, COLL, RESULT or VARMASK selectors. While the loop runs, state is used as the list
 * position and ends as NODEFIRED.
 */
private void doDeriveCmd(String sCmd) {

   Variable v = new Variable(runtime);

   runtime.ShowTrace("DERIVE command: " +sCmd);
   state = NODEUNKNOWN;


   // Build the list of variables to derive.
   if ( status == -1  ||  list == null) {

      // The list is rebuilt whenever status is -1 or list is null; this method never changes
      // status, and rebuilding resets the position in state to 0.
      int numList = 0;
      String varName;
      // There is room for every KB variable plus one, so even a selector that matches all of them
      // cannot overflow before the copy below.
      String[] newList = new String[runtime.KB.getVars().length+1];

      String cmdParms = sCmd.substring(6).trim();

      // For "DERIVE [Age]" the name is "Age"; the brackets are dropped, unlike in ASK, where they
      // are kept.
      if ( cmdParms.charAt(0) == '[' ) {
         // Get the variable name
         String tmpParm1 = cmdParms.substring(1);
         int endbrk = tmpParm1.indexOf(']');
         varName = tmpParm1.substring(0,endbrk).trim();
         newList[numList++] = varName;

      } else if  ( cmdParms.substring(0, 4).equalsIgnoreCase("CONF") ) {
         // Add all of the confidence variables to the list
         for (int i=1; i<runtime.KB.getVars().length ; i++) {
            // Every selector loop starts at 1, so variable 0 is never derived.
            if  (runtime.KB.getVars()[i].getVType() == CONFIDENCE) {
               newList[numList++] = runtime.KB.getVars()[i].getName();
            }
         }

      } else if  ( cmdParms.substring(0, 4).equalsIgnoreCase("COLL") ) {
         // Add all of the collection variables to the list
         for (int i=1; i<runtime.KB.getVars().length ; i++) {
            if  (runtime.KB.getVars()[i].getVType() == COLLECTION) {
               newList[numList++] = runtime.KB.getVars()[i].getName();
            }
         }

      } else if  ( cmdParms.substring(0, 6).equalsIgnoreCase("RESULT") ) {
         // Add all of the variables designated to display in the results.
         for (int i=1; i<runtime.KB.getVars().length ; i++) {
            if  (runtime.KB.getVars()[i].isDisplayWithResults() ) {
               newList[numList++] = runtime.KB.getVars()[i].getName();
            }
         }

      } else if  ( cmdParms.substring(0, 7).equalsIgnoreCase("VARMASK") ) {
         // Add all of the variables fitting the mask to the list
         int signLoc = cmdParms.indexOf('=');
         if (signLoc > 1) {
             // The mask after '=' has its quotes removed and is matched by the variable's own
             // FitsMask; an '=' at index 0 or 1 leaves the list empty.
             String varMask = runtime.dropQuote(cmdParms.substring(signLoc+1).trim());

            for (int i=1; i<runtime.KB.getVars().length ; i++) {
               if (runtime.KB.getVars()[i].FitsMask(varMask)) {
                  newList[numList++] = runtime.KB.getVars()[i].getName();
               }
            }
         }

      } else {
         runtime.ShowTrace("Illegal Syntax: " +sCmd);
         return;
      }

      // Copy the list to a list of the size we need
      list = new String[numList];
      // Copies the matches into an array of exact size so that list.length bounds the loops below.
      for (int i=0;i<numList; i++) {
       list[i] = newList[i];
      }

      // Position 0 is the first variable to derive.
      state = 0;
   }

   if (runtime.DoTrace) {
      runtime.ShowTrace("DERIVE command testing variables:");
      // The trace lists only the variables from the current position onward.
      for (int i=state;i<list.length;i++) {
         runtime.ShowTrace("     "+list[i]);
      }
   }


   // Iterate through the variables.  State keeps track of the current position so we can start
   //  where we left off.
   for (int i=state;(i<list.length) ;i++) {
      // An exit or undo stops the loop and leaves state holding the last finished position, so a
      // resumed call runs that variable again before moving on.
      if (runtime.exitHit) { return;  }
      if (runtime.doUndo) { return;  }
      v = runtime.KB.FindVar(list[i], true,true);
      if ( v != null) { v.GetVariableValue(list[i], true, true,false,false,"",""); }
      // The position is stored only after the variable's value has been obtained.
      state = i;

   }

   // After a full pass state returns to being a node code.
   state = NODEFIRED;
}

/**
 * Asks the user for each listed variable and, outside servlet emulation, blocks until each is
 * answered. The list holds bracketed names such as "[Age]" and status is the next position to ask;
 * it goes back to -1 when every question has been asked.
 */
private void doAskCmd(String sCmd) {
   int i;
   int signLoc;


   runtime.ShowTrace("ASK command: " +sCmd);


   // Build the list of variables to ask.
   if (status == -1 || list == null) {    // If not previously built

      // There is room for every KB variable plus one, since a mask can match all of them.
      list = new String[runtime.KB.getVars().length+1];
      numInList = 0;

      String cmdParms = sCmd.substring(3).trim();

      // A bracketed parameter is stored as it is, brackets included, because FindVar is called
      // with the bracketed form below.
      if ( cmdParms.charAt(0) == '[' ) {
         // Get the variable name
         list[numInList++] = cmdParms;

      } else if  ( cmdParms.substring(0, 7).equalsIgnoreCase("VARMASK") ) {
         // Add all of the variables fitting the mask to the list
         signLoc = cmdParms.indexOf('=');
         if (signLoc > 0) {
            // The mask keeps its enclosing delimiters until the next step; for VARMASK="Q_*" the
            // text after '=' is "\"Q_*\"" and becomes Q_*.
            String varMask = cmdParms.substring(signLoc+1).trim();

            // Strip off the enclosing delimiters
            varMask = varMask.substring(1,varMask.length()-1);

            for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {

               // Compare with the VarMask - add matches to list.
               StrLike vMask = new StrLike();

               // Masks are compared with the name wrapped in brackets, so a mask must match
               // "[name]" and not the bare name.
               vMask.setStr(varMask,"["+runtime.KB.getVars()[i].getName()+"]");

               if (vMask.isLike()) {
                   list[numInList++] = "["+runtime.KB.getVars()[i].getName()+"]";
               }
            }
         } else {
            runtime.ShowTrace("ERROR:  Syntax error in VARMASK -  '=' not found. ");
         }
      } else {
         runtime.ShowTrace("ERROR:  Syntax error - " +sCmd);
      }
      // From here on status is the position of the next variable to ask.
      status = 0;
   }

   for (i=getStatus(); (i< getNumInList()); i++) {

      Variable v = runtime.KB.FindVar(list[i],true,true);
      if (v != null) {
         // Clearing both flags makes GetVariableValue ask again even if the variable already had
         // an answer.
         v.setRunValAsked(false);
         v.setRunFinalValue(false);
         v.GetVariableValue(list[i],false,true,false,true,"","");
          // In servlet emulation the question is answered in a later request, so status is not
          // advanced and the next call asks the same variable again.
          if (runtime.EmulateServlet) {
                return;
          }

           // Wait until the question has been answered.
           while (!v.isRunValAsked() && !runtime.runningKBThread.isInterrupted() && !runtime.doUndo) {
           try {
             // Polls every 100 ms until the answer flag is set, the KB thread is interrupted, or
             // an undo begins.
             Thread.sleep(100L);
           } catch (InterruptedException e) {}

          }

      } else {

         runtime.ShowTrace("ERROR:  Unknown variable: " +list[i]);
      }
      // status is advanced even for an unknown variable, so a bad name is reported once and
      // skipped.
      setStatus(getStatus()+1);
   }
   // Back to -1 so that the next ASK on this node builds its list again.
   setStatus(-1);
}



/**
 * Runs logic blocks forward: all of them, one named block, or those whose names match a mask. The
 * list of block names is built once while status is -1, and status then counts the blocks already
 * run. A trailing ALLOW_DERIVE keyword is removed and passed to each block.
 */
private void doForwardCmd(String sCmd) {
   Block blk;
   boolean allowDerive = false;


   int i;


   int myPos;
   // The keyword has to come after the start of the text; everything from it onward is cut off, so
   // no parameters may follow it.
   myPos = sCmd.toUpperCase().indexOf("ALLOW_DERIVE");
   if (myPos > 0) {
      sCmd = sCmd.substring(0,myPos).trim();
      allowDerive = true;
   }

   runtime.ShowTrace("FORWARD command: " +sCmd);

   // Build the list of blocks to run.
   if (status == -1) {

      // The list is built only while status is -1, so a resumed call runs the remaining blocks
      // from the same list.
      list = new String[runtime.KB.getBlk().length+1];
      numInList = 0;

      String cmdParms = sCmd.substring(7).trim();

      // Only LOGICBLOCK blocks are chosen, starting at 1, so the system block 0 is never run
      // forward by ALL.
      if ( cmdParms.substring(0, 3).equalsIgnoreCase("ALL") ) {
         // Executing all logic blocks.  (Excluding the system block 0.)
         for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {
            if (runtime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK) {
               list[numInList++] = runtime.KB.getBlk()[i].getName();
            }
         }

      } else  if ( cmdParms.substring(0, 5).equalsIgnoreCase("BLOCK") && !cmdParms.toUpperCase().startsWith("BLOCKMASK") ) {
         // Get the block name
         int signLoc = cmdParms.indexOf('=');
         // The block name is everything after the first '=', trimmed; the name is checked only
         // when the loop looks it up.
         if (signLoc > 0) {
            list[numInList++] = cmdParms.substring(signLoc+1).trim();
         } else {
            runtime.ShowTrace("ERROR:  Syntax error in FORWARD BLOCK -  '=' not found. ");
         }

      } else  if ( cmdParms.substring(0, 9).equalsIgnoreCase("BLOCKMASK") ) {
         // Add all of the blocks fitting the mask to the list
         int signLoc = cmdParms.indexOf('=');
         if (signLoc > 0) {
            String varMask = cmdParms.substring(signLoc+1).trim();

            // Strip off the enclosing delimiters
            varMask = varMask.substring(1,varMask.length()-1);

            // Block masks are compared with the bare block name, without the brackets used for
            // variable masks.
            for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {

               // Compare with the VarMask - add matches to list.
               StrLike vMask = new StrLike();
               vMask.setStr(varMask,runtime.KB.getBlk()[i].getName());
                if ( vMask.isLike()) {
                   list[numInList++] = runtime.KB.getBlk()[i].getName();
               }
            }
         } else {
            runtime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
         }

      } else {
         runtime.ShowTrace("ERROR:  Syntax error - " +sCmd);
      }

      status = 0;

   }

   // The loop starts at status, so a call after an exit continues with the next block.
   for (i=getStatus(); (i< getNumInList()); i++) {
      blk = runtime.KB.FindBlock(list[i]);
      if (blk != null) {
         blk.RunBlkForward(allowDerive);
      } else {
         runtime.ShowTrace("ERROR:  Unknown Block: " +list[i]);
      }

      // status is advanced before the exit check, so the block that set exitHit counts as done.
      // When the loop completes, status equals numInList and stays there until ClearNode sets it
      // back to -1.
      setStatus(getStatus()+1);
      if (runtime.exitHit) {
         break;
      }
   }

}


/**
 * Runs command blocks: ALL of them, one given by BLOCK=, or those matching BLOCKMASK. It uses the
 * same list and status scheme as FORWARD, but resets status to -1 once every block has run.
 */
private void doExecCmd(String sCmd) {
   Block blk;
   int i;


   runtime.ShowTrace("EXEC command: " +sCmd);

   // Build the list of blocks to run.
   if (status == -1) {

      list = new String[runtime.KB.getBlk().length+1];
      numInList = 0;

      String cmdParms = sCmd.substring(4).trim();

      // ALL must be the entire parameter here (FORWARD only compares a prefix), and it picks
      // COMMANDBLOCK blocks instead of logic blocks.
      if ( cmdParms.equalsIgnoreCase("ALL") ) {
         // Executing all command blocks.  (Excluding the system block 0.)
         for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {
            blk = runtime.KB.getBlk()[i];
            if (blk.getBType() == Block.COMMANDBLOCK ) {
               list[numInList++] = blk.getName();
            }
         }

      } else  if ( cmdParms.substring(0, 6).equalsIgnoreCase("BLOCK=") ) {
         // Get the block name
         list[numInList++] = cmdParms.substring(6).trim();
      } else  if ( cmdParms.substring(0, 9).equalsIgnoreCase("BLOCKMASK") ) {
         // Add all of the blocks fitting the mask to the list
         int signLoc = cmdParms.indexOf('=');
         if (signLoc > 0) {
            String varMask = cmdParms.substring(signLoc+1).trim();

            // Strip off the enclosing delimiters
            varMask = varMask.substring(1,varMask.length()-1);

            for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {

               // Compare with the VarMask - add matches to list.
                StrLike vMask = new StrLike();

               vMask.setStr(varMask,runtime.KB.getBlk()[i].getName());
               if ( vMask.isLike()) {
                  list[numInList++] = runtime.KB.getBlk()[i].getName();
               }
            }
         } else {
            runtime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
         }
      } else {
         runtime.ShowTrace("ERROR:  Syntax error - " +sCmd);
      }

      status = 0;
   }

   for (i=getStatus(); (i< getNumInList()); i++) {

      Block locblk = runtime.KB.FindBlock(list[i]);
      if (locblk != null) {
         // The true argument is passed to every ExecBlock call. On exitHit the method returns
         // before status is advanced, so a resumed call runs the block that set the flag again.
         locblk.ExecBlock(true);
         if (runtime.exitHit) {
            return;
         }
      } else {
         runtime.ShowTrace("ERROR:  Unknown Block: " +list[i]);
      }

      setStatus(getStatus()+1);
   }
   // Reset so that the next EXEC on this node builds a fresh list.
   status = -1;

}

/**
 * Clears blocks or variables picked by a keyword, a bracketed variable name, or a mask, so they
 * can run or be asked again. Each keyword is matched as a prefix of the padded parameter text.
 */
private void doResetCmd(String sCmd) {
   int i, n;
   String locTempName;
   Variable v;
   Block b;

   runtime.ShowTrace("RESET command: " +sCmd);

   String cmdParms = sCmd.substring(5).trim();

   // Pad to avoid string parsing exception
   cmdParms = cmdParms + "                        ";

   // The padding lets substring(0,17) work on short parameters. Keywords that share letters still
   // differ within their compared length: ALL_LOGIC_BLOCK cut to 9 characters is "ALL_LOGIC", not
   // "ALL_BLOCK".
   if ( cmdParms.substring(0, 9).equalsIgnoreCase("ALL_BLOCK") ) {
      // Reset all blocks.  (Excluding the system block 0.)
      for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {
            runtime.KB.getBlk()[i].ClearBlk();
      }

   } else if ( cmdParms.substring(0,15).equalsIgnoreCase("ALL_LOGIC_BLOCK") ) {
      // Reset all Logic blocks.  (Excluding the system block 0.)
      for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {
         if (runtime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK) {
            runtime.KB.getBlk()[i].ClearBlk();
         }
      }

   } else if ( cmdParms.substring(0,17).equalsIgnoreCase("ALL_COMMAND_BLOCK") ) {
      // Reset all Command blocks.  (Excluding the system block 0.)
      for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {
          if (runtime.KB.getBlk()[i].getBType() == Block.COMMANDBLOCK) {
             runtime.KB.getBlk()[i].ClearBlk();
          }
      }

   } else  if ( cmdParms.substring(0, 5).equalsIgnoreCase("BLOCK") && !cmdParms.toUpperCase().startsWith("BLOCKMASK") )  {
      // Get the block name
      n = cmdParms.indexOf('=');
      if (n > 0) {
         locTempName = cmdParms.substring(n+1).trim();
         // The name is everything after '=', trimmed of the padding; an unknown name is reported
         // and nothing is cleared.
         b = runtime.KB.FindBlock(locTempName);
         if (b !=null) {
            b.ClearBlk();
         } else {
            runtime.ShowTrace("ERROR:  Syntax error in RESET BLOCK -  block not found. ");
         }
      } else {
         runtime.ShowTrace("ERROR:  Syntax error in RESET BLOCK -  '=' not found. ");
      }

   } else  if ( cmdParms.substring(0, 9).equalsIgnoreCase("BLOCKMASK") ) {
      // Reset all of the blocks fitting the mask
      int signLoc = cmdParms.indexOf('=');
      if (signLoc > 0) {
         String varMask = cmdParms.substring(signLoc+1).trim();

         // Strip off the enclosing delimiters
         varMask = varMask.substring(1,varMask.length()-1);

         // Block masks are compared with the bare block name, as in FORWARD and EXEC.
         for (i=1; i<=runtime.KB.getBlk().length-1 ; i++) {

            // Compare with the VarMask - reset matches.
            StrLike vMask = new StrLike();

            vMask.setStr(varMask,runtime.KB.getBlk()[i].getName());
             if ( vMask.isLike()) {
               runtime.KB.getBlk()[i].ClearBlk();
            }
         }
      } else {
         runtime.ShowTrace("ERROR:  Syntax error in BLOCKMASK -  '=' not found. ");
      }

   } else if  ( cmdParms.substring(0, 7).equalsIgnoreCase("ALL_VAR") ) {
      // Reset all variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         // The loop starts at 1, so variable 0 is left untouched by ALL_VAR and every
         // type-specific reset below.
         runtime.KB.getVars()[i].ClearVar();
      }

   } else if  ( cmdParms.substring(0, 6).equalsIgnoreCase("STATIC") ) {
      // Reset all static variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         if (runtime.KB.getVars()[i].getVType() == Variable.STATICLIST) {
            runtime.KB.getVars()[i].ClearVar();
         }
      }

   } else if  ( cmdParms.substring(0, 7).equalsIgnoreCase("DYNAMIC") ) {
      // Reset all dynamic variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         if (runtime.KB.getVars()[i].getVType() == Variable.DYNAMICLIST) {
            runtime.KB.getVars()[i].ClearVar();
         }
      }

   } else if  ( cmdParms.substring(0,10).equalsIgnoreCase("COLLECTION") ) {
      // Reset all collection variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         if (runtime.KB.getVars()[i].getVType() == Variable.COLLECTION) {
            runtime.KB.getVars()[i].ClearVar();
         }
      }

   } else if  ( cmdParms.substring(0,10).equalsIgnoreCase("CONFIDENCE") ) {
      // Reset all confidence variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         if (runtime.KB.getVars()[i].getVType() == Variable.CONFIDENCE) {
            runtime.KB.getVars()[i].ClearVar();
         }
      }

   } else if  ( cmdParms.substring(0,10).equalsIgnoreCase("CONTINUOUS") ) {
      // Reset all continuous variables
      for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
         if (runtime.KB.getVars()[i].getVType() == Variable.CONTINUOUS) {
            runtime.KB.getVars()[i].ClearVar();
         }
      }

   } else if ( cmdParms.charAt(0) == '[' ) {
      // The trimmed parameter, brackets included, is used as the lookup name, for example "[Age]".
      v = runtime.KB.FindVar(cmdParms.trim(), true, true);
      if (v!= null) {
         v.ClearVar();
      } else {
         runtime.ShowTrace("ERROR:  Unknown variable:  " + cmdParms);
      }


   }  else  if ( cmdParms.substring(0, 7).equalsIgnoreCase("VARMASK") ) {
      int signLoc = cmdParms.indexOf('=');
      if (signLoc > 0) {
         String varMask = cmdParms.substring(signLoc+1).trim();

         // Strip off the enclosing delimiters
         varMask = varMask.substring(1,varMask.length()-1);

        // Variable masks are compared with "[name]", while the block masks above use bare names.
        for (i=1; i<=runtime.KB.getVars().length-1 ; i++) {
            // Reset those that fit the mask.
            StrLike vMask = new StrLike();

            vMask.setStr(varMask,"[" + runtime.KB.getVars()[i].getName() + "]");
            if ( vMask.isLike()) {
               runtime.KB.getVars()[i].ClearVar();
            }
         }
      } else {
         runtime.ShowTrace("ERROR:  Syntax error in VARMASK -  '=' not found. ");
      }

   } else {
      runtime.ShowTrace("ERROR:  Syntax error - " +sCmd);
   }
}

/**
 * Starts an external program or applet. In a standalone run the text after EXTERN is run as a
 * process, waiting for it when !WAIT was given. Otherwise the first word names an applet in the
 * applet context; the rest is given to it through setName and the applet is then initialised.
 */
public void DoEXTERNCmd(String sCmd) {
   Process p;

  Applet extAppl = null;
  String appletName="";
  String urlName="";
  boolean doWait = false;

   // "!WAIT" is found in any case and everything from it onward is dropped, so it has to be the
   // last item on the line.
   int wpos = sCmd.toUpperCase().indexOf("!WAIT");
   if (wpos > 0) {
      sCmd = sCmd.substring(0,wpos);
      doWait = true;
   }

  String extArgs = sCmd.substring(6).trim(); // the applet name and its data follow EXTERN
  // For "EXTERN viewer a b", urlName is "viewer" and appletName "a b"; with no space, appletName
  // stays empty.
  int firstSpace = extArgs.indexOf(" ");
  if (firstSpace == -1) {
   urlName = extArgs;
  }   else  {
   urlName = extArgs.substring(0,firstSpace);
   appletName = extArgs.substring(firstSpace+1);
  }


   // -- If standalone, just execute.
   if (runtime.isStandalone) {
      try{
         // exec splits at blanks and would keep the quotes in the program's name, so they go
         p = java.lang.Runtime.getRuntime().exec(sCmd.substring(6).trim().replace("\"", ""));
         if (doWait) {
            // Without !WAIT the process runs alongside the KB and its exit status is never read.
            p.waitFor();
         }
      } catch (Exception e1) {
         runtime.ShowTrace("ERROR: Error executing " + sCmd);
      }
      return;
   }


// -- Applet section of the method

   runtime.ShowTrace("Calling External applet - " + urlName);
  // The applet is looked up by name among the applets on the page; if none is found, only a trace
  // line is written.
  extAppl = runtime.GarvezoApp.getAppletContext().getApplet(urlName);
  if (extAppl == null) {
      runtime.ShowTrace("ERROR: External applet - NULL applet");
      return;
  }

  try {
        // The data after the applet name reaches the applet as its name, and init() is then called
        // so it can act on it.
        extAppl.setName(appletName);
        extAppl.init();
      } catch (Exception e) {
         runtime.ShowTrace("ERROR: Calling external applet " + urlName + " : " +  appletName);
      }

}

/**
 * Shows results. In servlet emulation this means building an HTML form file, opening it in a
 * browser and reading the answers back. Otherwise it asks the runtime to display the results and
 * waits until the display mode changes.
 */
private void doResultsCmd(String sCmd) {
   String htmlFile = "";
   String cgiEtxt;
    boolean addPgm = false;

   runtime.ShowTrace("RESULTS command: " +sCmd);


   // check for a SERVLET=.... command
   int srvtPos = sCmd.toUpperCase().indexOf("SERVLET=");
   // For "RESULTS SERVLET=tpl.html" the template is "tpl.html", and sCmd is cut before SERVLET= so
   // the template does not reach DispResults.
   if (srvtPos > -1) {
      cgiEtxt = sCmd.substring(srvtPos+8).trim();
      sCmd = sCmd.substring(0,srvtPos);
   } else {
      //-- Otherwise use the default template.
      cgiEtxt = "GARVEZO_Results_Default.html";
   }

   if (runtime.EmulateServlet) {

      try {
            // The browser step runs only when the form was built; a false result leaves the
            // answers and the undo state untouched.
            if ( runtime.buildHTMLForm(null,runtime.EmulateServletFile + ".html",cgiEtxt,false) ) {
                runtime.firstScr = false;

                   RunNode doCmd = new RunNode(runtime);
                   if (!runtime.doUndo) {
                     runtime.inMetablock = false;
                      if (addPgm) {
                         runtime.UndoAtPt++;
                         runtime.KB.copyState(runtime.UndoSet[runtime.UndoAtPt % runtime.UndoMaxAlloc],true,true);
                      }
                   }

                   // Run the browser program on the generated form and wait for the answers
                   doCmd.DoEXTERNCmd("EXTERN  \"" + runtime.GarvezoBrowserProgram + "\" " + runtime.EmulateServletFile + ".html EmulateServlet-" + runtime.EmulateServletFile + ".dat !WAIT");

                   // Mode 1 reads the answers the browser program wrote into the .dat file.
                   runtime.ReadData(runtime.EmulateServletFile + ".dat",1,null);
                   runtime.displayMode = 0;
                   if (!runtime.doUndo ) {
                        runtime.UndoAtPt++;
                        // Undo snapshots sit in a ring: with UndoMaxAlloc 10, point 12 writes to
                        // slot 2, reusing it.
                        runtime.KB.copyState(runtime.UndoSet[runtime.UndoAtPt % runtime.UndoMaxAlloc],true,true);
                      }
            }

      } catch (Exception e1) {
          runtime.ShowTrace("ERROR: Error building or reading data from HTML file - " + e1.toString());
      }

   } else {

          // displayMode 3 marks results as on screen; the loop below waits for it to change.
          runtime.displayMode = 3;

      try {

         runtime.DispResults(sCmd);
         // DISPLAY_HTML returns at once instead of waiting for the display to be dismissed.
         if ( sCmd.toUpperCase().indexOf("DISPLAY_HTML") > -1) {
            return;
         }

         runtime.displayMode = 3;
         // Polls every 100 ms until another part of the runtime changes displayMode or StopExec is
         // set.
         while (runtime.displayMode == 3  && !runtime.StopExec) {
            try { Thread.sleep(100); } catch (Exception e) {}
         }
      } catch (Exception e) {
          runtime.ShowTrace( "Problem displaying results: " + e.getMessage());
      }

   }
}



/**
 * Marks logic blocks as allowed (ALLOW) or not allowed (EXCLUDE). It accepts a block name,
 * BLOCK=name, or ALL, which sets every logic block. A name that matches no logic block is
 * reported.
 */
private void doAllowCmd(String sCmd) {

   int i;
   boolean match = false;
   boolean allowCmd = true;
   String blkName;

   // The prefix is tested again because DoCmdNode sends both ALLOW and EXCLUDE here.
   if (sCmd.trim().substring(0,5).equalsIgnoreCase("ALLOW")) {
      runtime.ShowTrace("ALLOW command: " +sCmd);
      allowCmd = true;
      blkName = sCmd.substring(5).trim();
   } else {
      runtime.ShowTrace("EXCLUDE command: " +sCmd);
      allowCmd = false;
      blkName = sCmd.substring(7).trim();
   }

   // Block 0 is skipped, so the loops run from 1 to length-1.
   int NumBlocks = runtime.KB.getBlk().length-1;
   if ( !blkName.equalsIgnoreCase("ALL") ) {
      // Block names may take two formats.  Either BLOCK=<block name>
      // or just the name of the block.  If it starts with BLOCK= then drop it.
      if ( blkName.regionMatches(true, 0, "BLOCK=", 0, 6) ) {
         // Get the block name
         blkName = blkName.substring(6).trim();
       }
      // Names are compared ignoring case; only the first matching logic block changes, and a
      // command block with the same name is not counted as a match.
      for (i=1; i<=NumBlocks; i++) {
         if (blkName.equalsIgnoreCase( runtime.KB.getBlk()[i].getName()) && runtime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK) {
            match = true;
            runtime.KB.getBlk()[i].setAllowed(allowCmd);
            break;
         }
      }
   }  else {
      for (i=1; i<=NumBlocks; i++) {
         if (runtime.KB.getBlk()[i].getBType() == Block.LOGICBLOCK) {
            runtime.KB.getBlk()[i].setAllowed(allowCmd);
         }
      }
      match = true;
   }

   // ALL always counts as a match, even when the KB has no logic blocks.
   if (match == false) {
      runtime.ShowTrace("ERROR:  Cound not find Block " +sCmd);
      return;
   }
}

/**
 * Runs one step of a FOR loop each time it is called and keeps the loop state in list between
 * calls. It returns ENTERSUB after giving the index variable its next value, and NEXTCMD when the
 * loop is finished or the text cannot be parsed; finishing sets list to null so the next run
 * starts fresh.
 */
private int doForCmd(String sCmd) {
   String startExpr, toExpr, stepExpr, varName;


    // A null list means the loop has not started, so the text is parsed; later calls skip straight
    // to the stepping code.
    if (list == null ) {
       // Parse the FOR command.

         String usCmd = sCmd.toUpperCase();

         int rightBkt = usCmd.indexOf(']');
         if (rightBkt == -1) {
            runtime.ShowTrace("ERROR: Syntax error in FOR command - No variable specified: " +sCmd);
            return NEXTCMD;
         }
          // The index variable is everything up to and including the first ']', taken from the
          // uppercased text.
          varName = usCmd.substring(0,rightBkt+1);
          String afterBkt = usCmd.substring(rightBkt+1).trim();
          if (afterBkt.charAt(0) == '=') {
             String setExpr = afterBkt.substring(1).trim();
             // TO and STEP are found only with a space on both sides, so "1 TO 10" works and
             // "1TO10" does not.
             int toLoc = setExpr.indexOf(" TO ");
             if (toLoc == -1) {
                runtime.ShowTrace("ERROR: Syntax error in FOR command - 'TO' not found: " +sCmd);
                return NEXTCMD;
             }
             startExpr = setExpr.substring(0,toLoc);
             String remExpr = setExpr.substring(toLoc+4).trim();
             int stepLoc = remExpr.indexOf(" STEP ");
             if (stepLoc == -1) {
                toExpr = remExpr.trim();
                stepExpr = "1";
             } else {
                stepExpr = remExpr.substring(stepLoc+6).trim();
                toExpr = remExpr.substring(0,stepLoc).trim();
             }
             // For "[I] = 1 TO 10 STEP 2" the list is {NORMAL_FOR, "...[I]", "1", "10", "2", ""};
             // without STEP the step is "1".
             list = new String[6];
             list[0] = "NORMAL_FOR";       // Indicates a regular FOR command.
             list[1] = varName;            // Index variable
             list[2] = startExpr;          // Start expression
             list[3] = toExpr;             // End check expresssion
             list[4] = stepExpr;           // Step expression
             list[5] = "";                 // The final value so far.

        } else if  ( afterBkt.substring(0, 9).equalsIgnoreCase("EACH_FROM") ) {
             // substring(10) skips "EACH_FROM" and the one character after it, leaving the
             // collection's name.
             String eachExpr = afterBkt.substring(10).trim();
             Variable v = runtime.KB.FindVar(eachExpr,true,true);
             if (v == null) {
                 runtime.ShowTrace("ERROR: Syntax error in FOR command - Collection variable not found: " +sCmd);
                 return NEXTCMD;
              }
             if (v.getVType() != Variable.COLLECTION) {
                runtime.ShowTrace("ERROR: Syntax error in FOR command - Variable is not a Collection Variable: " +sCmd);
                return NEXTCMD;
             }
             // An empty collection ends the loop at once and list stays null.
             if  (v.getRunCOLnumInList() <= 0) {
                return NEXTCMD;
             }

            // The layout is tag, index variable, one entry per item, then an empty string: three
            // entries of overhead.
            String newList[] = new String[v.getRunCOLnumInList()+3];

            newList[0] = "EACH_FROM";       // Indicates a FOR EACH_FROM command.
            newList[1] = varName;            // Index variable

            // The collection's value is refreshed before its items are copied.
            v.GetVariableValue(v.getName(),true,false,false,false,"",""); // Make sure up to date.

            // Fill the list.
            int i;
            for (i=0; (i<v.getRunCOLnumInList() ); i++) {
                newList[i+2] = v.getRunCOLValueCol()[i];
            }
            newList[i+2] = "";

            list = newList;
            // With three items numInList is 5 and status 2, so positions 2, 3 and 4 are handed out
            // and the loop ends when status reaches 5.
            numInList = i+2;
            status = 2;    // Third item to run next time.
        } else {
             runtime.ShowTrace("ERROR: Syntax error in FOR command: " +sCmd);
             return NEXTCMD;
        }
      }  //list == null


      // Exec FOR command

      if (list[0].equals("NORMAL_FOR")) {

         Double nextVal;
         // An empty list[5] means this is the first iteration, so the start expression itself
         // becomes the current value.
         if (list[5].length() == 0 ) {
            // Initial assignment
            list[5] = list[2];

            // Find what the variable is supposed to be.
            Expr e = new Expr(runtime);
            e.setStr(list[5], null);
            try {
               e.Evaluate(true,false,true);
             } catch (Exception expr_ex) {
               runtime.ShowTrace(expr_ex.toString() + " : " +sCmd);
               return NEXTCMD;
             }
             nextVal = new Double(e.getNValue());
          } else {

             // Step to next value
             Expr e = new Expr(runtime);
             // Later iterations evaluate "current + step": after "1" with step "2" the text "1 +
             // 2" gives 3.0, which is stored as "3.0".
             e.setStr(list[5] + " + " + list[4], null);
             try {
                e.Evaluate(true,false,true);
              } catch (Exception expr_ex) {
                runtime.ShowTrace(expr_ex.toString() + " : " +sCmd);
                return NEXTCMD;
              }
             nextVal = new Double(e.getNValue());
             list[5] = nextVal.toString();
          }

          // Find the final value
          Expr e = new Expr(runtime);
          e.setStr(list[3], null);
          try {
             e.Evaluate(true,false,true);
           } catch (Exception expr_ex) {
             runtime.ShowTrace(expr_ex.toString() + " : " +sCmd);
             return NEXTCMD;
           }
          // The end and step expressions are evaluated again on every call, so they can depend on
          // values that change inside the loop.
          Double endVal = new Double(e.getNValue());

          // Find the increment
          Expr e1 = new Expr(runtime);
          e1.setStr(list[4], null);
          try {
             e1.Evaluate(true,false,true);
           } catch (Exception expr_ex) {
             runtime.ShowTrace(expr_ex.toString() + " : " +sCmd);
             return NEXTCMD;
           }
          Double stepVal = new Double(e1.getNValue());

          // Comp for final
          if (stepVal > 0) {
             // A positive step stops once the value exceeds the end, and a zero or negative step
             // stops once it falls below the end; for 1 TO 10 STEP 2 the values are 1, 3, 5, 7, 9,
             // and 11 ends the loop.
             if (nextVal > endVal) {
                list = null;
                return NEXTCMD;   //  Terminating after comparison
             }
          } else {
             if (nextVal < endVal) {
                list = null;
                return NEXTCMD;
             }
          }

          // Set the variable to the new value
          Variable v = runtime.KB.FindVar(list[1],true,true);

          if ( v != null) {
            // Mode 6 is used for every FOR assignment, both numeric and EACH_FROM; the variable is
            // then marked final so that reading it does not try to derive a value.
            v.AssignVal(list[5],6,false);
            v.setRunFinalValue(true);
            return ENTERSUB;
         }


       }else if (list[0].equals("EACH_FROM")) {

           Variable v = runtime.KB.FindVar(list[1],true,true);

           // All items have been handed out, so the state is cleared and the caller moves past the
           // loop.
           if (status >= numInList) {
              list = null;
              return NEXTCMD;   // Nothing left to assign.
           }

          if ( v != null) {
            v.AssignVal(list[status++],6,false);
            v.setRunFinalValue(true);
            return ENTERSUB;
         }
       }
       // This point is reached only when the index variable cannot be found; list is kept as it
       // is.
       runtime.ShowTrace("ERROR: Syntax error in FOR command: " +sCmd);
       return NEXTCMD;
   }





    /**
     * Checks whether this node, or one of its parents, is already known to be true or false.
     *
     * @return     NODETRUE  or NODEFALSE  or  NODEUNKNOWN
     */
    public int QuickCheck(boolean checkAcNodes) {

      // The new RunNode here is only a placeholder; parNd is pointed at this node before it is
      // used.
      RunNode parNd = new RunNode(runtime);
      char tmpKey;
      String targVar, targVal;
      Variable targVariable;
      int valPos[];
      int i1;

      // A cached result answers at once, without climbing parents or looking at any variable.
      if (this.state == NODETRUE) { return NODETRUE; }
      if (this.state == NODEFALSE) { return NODEFALSE; }

      //-- This is flagged off if being called recursively.
      if (checkAcNodes) {

         // -- Check out any parent actions
         parNd = this;

          // Climbs every ancestor and checks each one without going further up (false), since this
          // loop already visits all of them; a false ancestor makes this node false, but a true
          // ancestor does not make it true.
          while (parNd.getParent() != -1) {
             parNd = runtime.KB.getBlk()[this.getBlockNum()].getRN()[parNd.getParent()];

             int furtherCheck = parNd.QuickCheck(false);

             if (furtherCheck == NODEFALSE) { return NODEFALSE; }

          }
      }  //checkAcNodes



     // Look-ahead is tried only for IS nodes, whose key starts with "IS", and only when
     // DO_LOOK_AHEAD has been run.
     if (runtime.doLookAhead) {
        tmpKey = key.charAt(0);
        if (tmpKey == 'I' && key.charAt(1) == 'S') {

           // Look for =
           int eqalLoc = getText().indexOf('=');

           // The variable name must come before an '=' at index 2 or later, for example "[Size] =
           // Large".
           if (eqalLoc > 1) {
              targVar = getText().substring(0,eqalLoc).trim();
              targVal = getText().substring(eqalLoc+1).trim();
              targVariable = runtime.KB.FindVar( targVar, true,true);
              if (targVariable != null) {
                  // Only an answer that has already been asked or fixed is used, so this check
                  // never triggers a question.
                  if (targVariable.isRunFinalValue() || targVariable.isRunValAsked()) {
                     valPos = targVariable.FindValueNumArray(targVal);

                     // Check the values assigned
                     int vPos = 0;
                     i1 = (valPos == null) ? -1 : valPos[vPos]; // an unknown value name makes the node false
                     // FindValueNumArray gives value numbers ending in -1; for {4, 7, -1} values 4
                     // and 7 are checked and the node is true if either is selected.
                     while ( i1 != -1 ) {
                        if ( targVariable.getSLValues()[valPos[vPos]].isSelected() ) {
                             state = NODETRUE;
                             return NODETRUE;
                        }
                        vPos++;
                        i1 = valPos[vPos];
                     }
                  // An answered variable with none of the listed values selected settles the node
                  // as false, and the result is cached.
                  state = NODEFALSE;
                  return NODEFALSE;
                 }  // Final Value or already asked
              }  // targVariable != null
           }  //  = found
        }  // = key IS
     }  // = doLookAhead

      // Else can't check
      return NODEUNKNOWN;
   }



   /**
    * Reports whether firing this node would add nothing to static-list variable v, meaning every
    * value it would assign is already selected. The trimmed text ending one character before the
    * first '=' must equal v's name ignoring case. Other variable types, a mismatch, or any
    * exception give false.
    */
   public boolean nodeAddsNoData(Variable v) {


      try {

      // For the time being this applies only to static.
      if (v.getVType() != Variable.STATICLIST ) { return false; }
      int equLoc;
      String tmpText;

      tmpText = getText();

      // check that the names before the first "=" enclose the name of the variable
      equLoc = tmpText.indexOf("=");

      if (equLoc <= 0) { return false;  }
      if (!tmpText.substring(0,equLoc-1).trim().equalsIgnoreCase(v.getName())) {
         return false;
      }

      // Test to see if the value assigned is already assigned.
      tmpText = tmpText.substring(equLoc+1).trim();

      // Each comma-separated value must pass matchSelected; the last value, which has no comma
      // after it, decides the result on its own.
      while (tmpText.length() > 0)  {
         int tmpCma = tmpText.indexOf(',');
         if (tmpCma == -1) {
            return matchSelected(v,tmpText);
         }
         String tmpAssign = tmpText.substring(0,tmpCma).trim();
         tmpText = tmpText.substring(tmpCma + 1).trim();
         if (!matchSelected(v,tmpAssign)) { return false; }
      }
      return true;
      } catch (Exception e) {
         return false;
      }
}

/**
 * Finds the value of v whose short text equals tmpAssign ignoring case and returns whether it is
 * selected. A text that matches no value returns true, so it never blocks nodeAddsNoData.
 */
private boolean matchSelected(Variable v, String tmpAssign) {

   // Value numbers run from 1 to getSLDLNumValues inclusive; entry 0 is not checked.
   for (int i=1; i<=v.getSLDLNumValues(); i++) {
       if ( tmpAssign.equalsIgnoreCase(v.getSLValues()[i].getShortText()) ) {
         if (v.getSLValues()[i].isSelected()) {  return true; }
         else return false;
      }
   }
   return true;
}

   /**
    * Tests the parent IF nodes of this node and, if all are true, fires its THEN/action chain.
    */
   public void FireNode(boolean doChecks, Block callingBlock) {

      // On a repeat call status holds the saved depth of nodeStack, so the parents are not
      // collected again.
      int i, endStack;

      RunNode parNd = new RunNode(runtime);

      runtime.ShowTrace("     Testing node: " +runtime.KB.getBlk()[this.getBlockNum()].getName()+" : "+this.getIndex());

      // Test node, returns true, false or unknown if it cannot be statically tested for this path.
      // Tests parents as well. A false fails the firing of this node.

      int qaRet = QuickCheck(true);
      // A false result here, from this node's cached state or from any ancestor, stops the firing
      // before any expression is evaluated.
      if (qaRet == NODEFALSE) {
         this.state = NODEFALSE;
          runtime.ShowTrace("     Node False: "+runtime.KB.getBlk()[this.getBlockNum()].getName()+" : "+this.getIndex());
         return;
      }

      // Check the parents
      if (this.status == -1) {
         // Build the stack of parent IF nodes we need to test, this needs to be an ordered list so we can
         // keep rolling until we achieve what we want.

         parNd = this;
         // The stack holds at most 100 untested IF ancestors. The nearest parent goes in at 0 and
         // the one nearest the root goes in last.
         nodeStack = new RunNode[100];
         endStack = 0;

         // Climb up through the parents.
        while (parNd.getParent() != -1) {
             parNd = runtime.KB.getBlk()[this.getBlockNum()].getRN()[parNd.getParent()];
             // Only IF nodes are tested; other ancestors are climbed through without being
             // checked.
             if (parNd.getKey().charAt(0) == 'I') {
                // A parent already known to be false ends the firing without marking this node, so
                // it is not cached as false.
                if (parNd.state == NODEFALSE) {
                   runtime.ShowTrace("     Node False: "+runtime.KB.getBlk()[this.getBlockNum()].getName()+" : "+this.getIndex());
                   return;  // Failure of checks causes this node to not fire.
                }
                // Parents already known to be true are left out of the stack and never tested
                // again.
                if (parNd.state != NODETRUE) {
                   nodeStack[endStack++] = parNd;
                }
             }
         }
         status = endStack;

      } else {
         endStack = status;
      }


      // Testing runs from the root end down to the nearest parent, so outer conditions are
      // decided, and variables asked, first.
      for (i=endStack-1; i>=0; i--) {

         // FullTest may ask the user or derive values; the first false condition stops the firing.
         if ( ! (nodeStack[i]).FullTest(doChecks, callingBlock)) {
            runtime.ShowTrace("     Node False: "+runtime.KB.getBlk()[this.getBlockNum()].getName()+" : "+this.getIndex());
            return;
         }
         // An undo during a test leaves status and nodeStack in place so that the firing can
         // resume.
         if (runtime.doUndo) { return; }
         status = endStack;   // Save the end stack position, so if an EXPR bombs out we can
      }                              // continue where we left off

     runtime.ShowTrace("     Node TRUE: "+runtime.KB.getBlk()[this.getBlockNum()].getName()+" : "+this.getIndex());

     // Execute the THEN/action chain.
     fireChain(doChecks);

     // An undo during the chain returns before the node is marked fired, so it can run again.
     if (runtime.doUndo) { return; }

      // Marking the node fired and dropping the stack keeps it from firing twice until ClearNode
      // resets it.
      state = NODEFIRED;
      status = -1;
      nodeStack = null;
   }


/**
 * Finds the first THEN/action node in this node's run of siblings and builds the "SINCE:"
 * explanation from the IF ancestors. It then follows ndNext, calling AssignTHEN on each T or A
 * node until a different key, the end of the chain, or exitHit.
 */
private void fireChain(boolean doChecks) {

   String whyTxt;

   // Step back to the first THEN/action node of this chain.
   RunNode parNd = new RunNode(runtime);
   RunNode tmpNd = new RunNode(runtime);

   // The new RunNode objects are only placeholders; both references are set to real nodes before
   // use.
   parNd = this;
   int parNdPos = getIndex();
   int parNdLevel = parNd.getParent();
   boolean parNdCheck = true;
   String tmpKey;

   // Steps back while the current node is T or A and the node before it has the same parent, so
   // the walk stops at the first THEN/action of the group; a root-level node (parent -1) never
   // steps back.
   while (parNdCheck) {
      tmpKey = runtime.KB.getBlk()[this.getBlockNum()].getRN()[parNdPos].getKey();
      if (tmpKey.charAt(0) != 'T' && tmpKey.charAt(0) != 'A') {
         parNdCheck = false;
      } else {
         // look behind
         if (runtime.KB.getBlk()[this.getBlockNum()].getRN()[parNdPos -1].getParent() == parNdLevel && parNdLevel != -1) {
            parNdPos--;
         } else {
            parNdCheck = false;
         }
      }
   }

   // Build the WHY text
   if (this.getParent() != -1) {
     // First get the text we need to display based on the IF statements prior.
     tmpNd  = runtime.KB.getBlk()[this.getBlockNum()].getRN()[this.getParent()];
     // The direct parent's text comes first whatever its key; only IF ancestors are added in front
     // of it. Parents "IF A" and then "IF B" (B nearer) give "\nSINCE:\nA\nAND B".
     whyTxt = tmpNd.getText();
     while (tmpNd.getParent() != -1) {
        tmpNd = runtime.KB.getBlk()[this.getBlockNum()].getRN()[tmpNd.getParent()];
        if (tmpNd.getKey().charAt(0) == 'I') {
             whyTxt = tmpNd.getText()+"\nAND " +whyTxt;
        }
      }
     whyTxt = "\nSINCE:\n" +whyTxt;
   } else  {
      whyTxt = "";
   }

   // Now start at the Then, fire any commands or assign any conclusions.
     tmpNd = runtime.KB.getBlk()[this.getBlockNum()].getRN()[parNdPos];
     // The chain runs forward from the first THEN/action found above, not from this node's own
     // position.
     boolean inChain = true;
     while (inChain) {
         tmpKey = tmpNd.getKey();
         if (tmpKey.charAt(0) != 'T' && tmpKey.charAt(0) != 'A') {
              inChain = false;
         } else {
            // Nodes that have already fired skip themselves inside AssignTHEN, so rerunning the
            // chain does not repeat their assignments.
            tmpNd.AssignTHEN(whyTxt,doChecks);
            // An EXIT inside an action stops the rest of the chain at once.
            if (runtime.exitHit) {
               return;
            }
            // An ndNext of -1 marks the end of the chain.
            if (tmpNd.getNdNext() != -1) {
               tmpNd = runtime.KB.getBlk()[this.getBlockNum()].getRN()[tmpNd.getNdNext()];
            } else {
              inChain = false;
            }
          }
      }
   return;
}



   /**
    * Carries out one THEN or ACTION node. ACTION text goes to DoCmdNode. THEN text of the form
    * "[name] = values" or "[name.method] = values" is parsed, run through ParseStr and the
    * metablock parameters, and assigned according to the variable's type. Unless the node belongs
    * to block 0, the assignment is recorded on the variable along with whyText.
    */
   public void AssignTHEN(String whyText, boolean doChecks)  {
      String curVal, ResultRef;
      String valDescr = "";
      Variable targVar;
      int i;
      int nd_apos;

      String leftExpr = "";
      String triplet = "";
      String varName = "";
      String bracketText = "";

      int endBrk = 0;

      boolean skipBlanks = false;

      // Find the triplet
      if ( getKey().length() == 0) { return; }

      // A node that has already fired does nothing, so fireChain can be rerun safely after an
      // interruption.
      if (getState() == NODEFIRED) {

         return;
      }

      // ACTION nodes ignore any return code from DoCmdNode; only flags such as exitHit reach the
      // chain.
      if (getKey().charAt(0) == 'A') {
         // This is an ACTION command.
         DoCmdNode();
         setState(NODEFIRED);
         return;
      }

      // Mark as fired so it is not re-executed the next time through.
      this.state = NODEFIRED;

      // The node is marked fired before the assignment, so an error partway through is not retried
      // on the next pass.
      runtime.ShowTrace("     Assigning:  "+getText());


      leftExpr = getText().trim();
      if ( leftExpr.length() == 0 ) { return; }

      // Remove the brackets.
      if ( leftExpr.charAt(0) == '[' ) {
         // For "[Colors.ADD] = Red", varName is "Colors", bracketText "ADD" and triplet "= Red".
         endBrk = leftExpr.indexOf(']');
         triplet = leftExpr.substring(endBrk+1);
         bracketText = leftExpr.substring(1,endBrk);
         // If the bracketed text has a period, split it into the variable name and a property/method
         int stopIndx = bracketText.indexOf('.');
         // A period at index 0 is not treated as a separator, so the whole text in the brackets
         // stays the variable name.
         if (stopIndx > 0) {
            varName = bracketText.substring(0,stopIndx);
            bracketText = bracketText.substring(stopIndx+1);
         } else {
            varName = bracketText;
            bracketText = "";
         }

      } else {
         // Without brackets the name is the text before the first '=' and the triplet keeps that
         // '='; a text without '=' makes substring throw.
         endBrk = leftExpr.indexOf('=');
         // Doesn't support variable names with bracketed text following.
         varName = leftExpr.substring(0,endBrk).trim();
         triplet = leftExpr.substring(endBrk);
      }

      triplet = triplet.trim();

      // Variable references in the value part are replaced before the value is assigned.
      ResultRef = runtime.ParseStr(triplet,false,2);

      if ( getBlockNum()  > 0 ) {
         // Metablock parameters are replaced only for real blocks, never for the system block 0.
         ResultRef = runtime.KB.getBlk()[this.getBlockNum()].ReplaceMetaBlockParm(ResultRef);
      }

      // Remove the leading '='
      if  (ResultRef.length() > 0) {
         // Only one leading '=' is removed; the spaces after it are trimmed later by each branch.
         if (ResultRef.charAt(0) == '=') {
            ResultRef = ResultRef.substring(1);
         }
      }


       targVar = runtime.KB.FindVar(varName, true,true);
       if ( targVar == null ) {
         runtime.ShowTrace( "ERROR: Illegal variable : " + ResultRef );
         return;
       }


      // List variables take each comma-separated value in turn, so "= Red, Blue" selects both and
      // the description reads "<prompt> Red and Blue".
      if ( targVar.getVType() == Variable.STATICLIST || targVar.getVType() == Variable.DYNAMICLIST  ) {



          valDescr = "" + targVar.getPromptToUse() + " ";

          while ( ResultRef.trim().length()  > 0 ) {

              i = ResultRef.indexOf(',');
              // --------------------------------------------------
              if (i > -1 ) {
                 curVal = ResultRef.substring(0,i).trim();
                 ResultRef = ResultRef.substring(i+1).trim();
                 valDescr = valDescr + curVal + " and ";
              } else {
                 curVal = ResultRef.trim();
                 ResultRef = "";
                 valDescr = valDescr + curVal;
              }
              // Mode 0 is the list assignment; CONTINUOUS, CONFIDENCE and ASSIGNAFTER use mode 2,
              // and FOR uses 6.
              targVar.AssignVal(curVal,0,false);

              } // end while loop  (assignments)
       } // end list types --------------------------------------------------

       else if ( targVar.getVType() == Variable.CONTINUOUS) {
               // While the assignment runs the node is NODEUNKNOWN; it becomes NODEFIRED once it
               // finishes.
               state = NODEUNKNOWN;
               targVar.AssignVal(ResultRef,2,false);
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " = " + ResultRef;
               state = NODEFIRED;


       } else if ( targVar.getVType() == Variable.COLLECTION) {
            // The property or method follows the period in the brackets.

           String uniqueSuffix = "_UNIQUE";
           boolean addUnique = false;
           // A "_UNIQUE" suffix on the method is cut off and turns on addUnique: "ADD_UNIQUE"
           // becomes "ADD" with addUnique true. A suffix at position 0 is not removed.
           int ubPos = bracketText.toUpperCase().indexOf(uniqueSuffix);
           if (ubPos > 0) {
              addUnique = true;
              bracketText = bracketText.substring(0,ubPos);
           }

           String colMethod = bracketText.trim();

           // The method name is matched ignoring case; an unknown name reaches the error at the
           // end of this chain.
           if (colMethod.equalsIgnoreCase("ADD")) {

               targVar.AddToCollection(ResultRef,false,getBlockNum(),false,"",addUnique);
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had " + ResultRef + " added.";

           } else  if  (colMethod.equalsIgnoreCase("REPLACEAFTER")) {
               // Finds the item specified, than steps forward the number of items specified and replaces it with the value that follows.

               int striPos = ResultRef.indexOf("\"",1);
               // The value must start with a quoted anchor. For "\"B\", 2, \"X\"" the anchor is B,
               // the offset 2 and the new value X.
               if (striPos > 0) {
                  String anchorStr = ResultRef.substring(1,striPos);
                  ResultRef = ResultRef.substring(striPos+1).trim();
                  // Drop first sep since only one.
                  if (ResultRef.startsWith(",")) {
                     ResultRef = ResultRef.substring(1).trim();
                  }
                  int endPos = ResultRef.indexOf("\"",0 );
                  if (endPos > 0) {
                     String addListStr = ResultRef.substring(0,endPos).trim();
                     if (addListStr.endsWith(",")) {
                        addListStr = addListStr.substring(0,addListStr.length()-1).trim();
                     }

                     // The offset is read as a float and then truncated, so "2.9" moves two
                     // places.
                     Float fNum = new Float(addListStr);
                     int offset = fNum.intValue();

                     String newVal = targVar.dropQuote(ResultRef.substring(endPos));
                     // Every item equal to the anchor is tried in turn. In [A,B,C,D] anchor B with
                     // offset 2 replaces D and stops; an offset that lands past the end is traced
                     // and the scan goes on to later matches.
                     for (int i1=0; i1 < targVar.getRunCOLnumInList(); i1++ ) {
                        if (anchorStr.equalsIgnoreCase(targVar.getRunCOLValueCol()[i1])) {
                           // Found the anchor, make sure the offset does not go past the length of the array
                           if (i1+offset < targVar.getRunCOLnumInList() ) {
                              targVar.setRunCOLValueColItem(i1+offset,newVal);
                              break;
                           }
                           runtime.ShowTrace( "ERROR: REPLACEAFTER too large for value list: " + ResultRef );
                       }
                     }
                  }
               }

           } else  if  (colMethod.equalsIgnoreCase("ASSIGNAFTER")) {
               // Finds the item specified, than steps forward and assigns the following items to the listed variables.

               int striPos = ResultRef.indexOf("\"",1);
               // The value is a quoted anchor followed by variable names separated by commas; the
               // items after the anchor are assigned to those variables in order.
               if (striPos > 0) {
                  String anchorStr = ResultRef.substring(1,striPos);
                  ResultRef = ResultRef.substring(striPos+1).trim();
                  // Drop first sep since only one.
                  if (ResultRef.startsWith(",")) {
                     ResultRef = ResultRef.substring(1).trim();
                   }

                  ResultRef = targVar.dropQuote(ResultRef);

                  for (int i1=0; i1 < targVar.getRunCOLnumInList(); i1++ ) {
                     if (anchorStr.equalsIgnoreCase(targVar.getRunCOLValueCol()[i1])) {
                        // Found the anchor, assign the following items without going past the end of the list

                         StringTokenizer ST = new StringTokenizer(ResultRef, ",");
                         String varNm;
                         Variable v2;
                         int offset = i1+1;

                         // The loop stops when the names or the items run out. In [A,B,C,D] with
                         // anchor B and names X,Y,Z, X gets C, Y gets D, and Z is left unchanged.
                         while (ST.hasMoreTokens() && offset < targVar.getRunCOLnumInList()) {
                            varNm = ST.nextToken();
                            v2 = runtime.KB.FindVar(varNm, true, true);
                            if (v2 != null) {
                               v2.AssignVal(targVar.getRunCOLValueCol()[offset],2,false);
                            } else {
                               runtime.ShowTrace( "ERROR: Unknown variable in REPLACEAFTER: " + varNm );
                            }
                            offset++;
                         }
                        // Only the first occurrence of the anchor is used.
                        break;
                    }
                  }
               }

           } else if (colMethod.equalsIgnoreCase("ADDFILE")) {

             //-----------------------------------------------------------------------------------
             //
             // ADD FILE
             //
             //-----------------------------------------------------------------------------------

             // Check for a SKIP_BLANK keyword
             int skipPos = ResultRef.toUpperCase().indexOf("SKIP_BLANK");
             // SKIP_BLANK must come after the file reference; it and everything after it are
             // removed.
             if (skipPos > 0) {
                skipBlanks = true;
                ResultRef = ResultRef.substring(0,skipPos).trim();
             }

             String fileRef = ResultRef;

             // Get the file
              try {
                 String fName = "";
                 // "file, key" splits at the first comma; the key selects a marked section of the
                 // file.
                 int comLoc = ResultRef.indexOf(',');
                 if (comLoc > -1) {
                     fName = ResultRef.substring(comLoc+1).trim();
                     fileRef = ResultRef.substring(0,comLoc).trim();
                 }

                 // The file reference is passed through ParseStr twice, with different arguments,
                 // before it is turned into a URL.
                 fileRef = runtime.ParseStr(fileRef,false,2);
                 fileRef = runtime.ParseStr(fileRef,true,1);

                 // HTTP: or FILE: is read as a straight URL.
                 URL dataURL;
                 // HTTP: and FILE: references are used as they are, in any case.
                 if (fileRef.regionMatches(true, 0, "HTTP:", 0, 5)) {
                      dataURL = new URL(fileRef);
                 } else if (fileRef.regionMatches(true, 0, "FILE:", 0, 5)) {
                      dataURL = new URL(fileRef);
                 } else  {
                     // Check for a : in the 2nd position, implies a full path
                     if (fileRef.trim().charAt(1) == ':') {
                       // A ':' in the second character is read as a drive path, so "C:\kb\a.txt"
                       // becomes "FILE:/C:\kb\a.txt".
                       dataURL = new URL("FILE:/"+fileRef);
                     } else  {
                       // Anything else is resolved against the runtime's base URL.
                       dataURL = new URL(runtime.baseURL, fileRef);
                     }
                  }

                 BufferedReader inSrc = null;

                 try {
                     URLConnection dataConn = dataURL.openConnection ();
                    // Caching is turned off so that each ADDFILE reads the file as it is now.
                    dataConn.setUseCaches(false);
                     InputStream dataStm = dataConn.getInputStream();
                     inSrc = new BufferedReader(new InputStreamReader(dataStm));
                 } catch (Exception io_open) {
                     runtime.ShowTrace("ERROR: Could not read file "+fileRef);
                     // The node is already marked fired, so a file that cannot be opened is not
                     // tried again on a later pass.
                     return;
                 }

                 if (fName.length() > 0) {
                    valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had FILE "+fileRef+" key="+fName + "  added.";
                } else {
                    valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had FILE "+fileRef+" added.";
                 }

                 String fdata = inSrc.readLine();
                 boolean keyFound = false;

                 // Loop until the KEY is found.
                 if (fName.length() > 0) {
                    // Lines are skipped until the start marker for the key appears, in either the
                    // <!- -> or the <!-- --> form; spaces in the line are ignored.
                    while (fdata != null) {
                       nd_apos = indexOfIgnoringSpaces(fdata,"<!-GARVEZO_KEY="+stripSpaces(fName)+"->",true);
                       if (nd_apos > -1) {
                           // The line keeps only the text after the marker, so content on the same
                           // line is included.
                           fdata = fdata.substring(nd_apos);
                           break;
                       } else {
                          nd_apos = indexOfIgnoringSpaces(fdata,"<!--GARVEZO_KEY="+stripSpaces(fName)+"-->",true);
                          if (nd_apos > -1) {
                            fdata = fdata.substring(nd_apos);
                            break;
                          }
                       }
                       fdata = inSrc.readLine();
                    }
                 }

                 // Each pass handles one line. doIf marks that fdata was replaced by a freshly
                 // read line, which is then handled from the top on the next pass instead of being
                 // added.
                 while (fdata != null ) {
                      boolean doIf = false;
                    // Process #GARVEZO IF and #GARVEZO ENDIF
                    if (fdata.length() >= 14 && fdata.substring(0,14).equalsIgnoreCase("#GARVEZO_ENDIF")) {
                        // ENDIF lines are never added; the line that follows them is picked up
                        // next.
                        try {
                        fdata = inSrc.readLine();
                        } catch (Exception ef) { fdata = null; }
                        doIf = true;
                    }

                    // The #GARVEZO_IF expression is evaluated with the same Expr rules as IF
                    // nodes; an exception here ends the file read through the outer catch.
                    if (fdata != null && fdata.length() > 12 && fdata.substring(0,12).equalsIgnoreCase("#GARVEZO_IF ")) {
                       String ifExpr = fdata.substring(12).trim();
                       ifExpr = runtime.ParseStr(ifExpr,false,2);
                       if (ifExpr.length() > 0) {
                          Expr e = new Expr(runtime);
                          e.setStr(ifExpr, null);
                          e.Evaluate(true,false,true);
                          // When the condition is true, reading continues with the lines inside
                          // the IF.
                          if (e.isBValue()) {
                             fdata = inSrc.readLine();
                             doIf = true;
                          } else {
                             // Skip forward to the ENDIF
                             int nesting = 1;
                             // When it is false, lines are skipped while nested IF/ENDIF pairs are
                             // counted, until the matching ENDIF has been consumed.
                             fdata = inSrc.readLine();
                             while (fdata != null && nesting > 0 ) {
                                if (fdata.length() > 12 && fdata.substring(0,12).equalsIgnoreCase("#GARVEZO_IF ")) {
                                   nesting++;
                                } else if (fdata.length() >= 14 && fdata.substring(0,14).equalsIgnoreCase("#GARVEZO_ENDIF")) {
                                   nesting--;
                                }
                                fdata = inSrc.readLine();
                                doIf = true;
                             }
                          }
                       }
                    }

                    if (fdata != null) {
                       // Only plain lines reach this point; they are parsed for variable
                       // references before being added.
                       if (!doIf) {
                          fdata  = runtime.ParseStr(fdata,false,2);
                           // The end marker cuts the line before the marker and ends the read
                           // after this line is added.
                           if (fName.length() > 0) {
                              nd_apos = indexOfIgnoringSpaces(fdata,"<!-GARVEZO_KEY_END="+stripSpaces(fName)+"->", false);
                              if (nd_apos > -1) {
                                 fdata = fdata.substring(0,nd_apos);
                                 keyFound = true;
                              } else {
                                 nd_apos = indexOfIgnoringSpaces(fdata,"<!--GARVEZO_KEY_END="+stripSpaces(fName)+"-->", false);
                                 if (nd_apos > -1) {
                                    fdata = fdata.substring(0,nd_apos);
                                    keyFound = true;
                                 }
                              }
                           }
                          // Only add blank lines if SKIP_BLANK is not set.
                          if (!skipBlanks || fdata.length() > 0) {
                              // With SKIP_BLANK set, empty lines are left out; all other lines
                              // become one collection item each.
                              targVar.AddToCollection(fdata,false,getBlockNum(),false,"",addUnique);
                          }
                          if (!keyFound) {
                             fdata = inSrc.readLine();
                           } else {
                              fdata = null;
                           }
                       }
                    }
                 }
                 // The reader is closed only after a normal finish; a read error is reported by
                 // the catch below.
                 inSrc.close();

             } catch (Exception except_sort) {
                runtime.ShowTrace("ERROR: Error reading file "+fileRef);
             }

            // End ADDFILE


          } else if (colMethod.equalsIgnoreCase("ADDSORTED")) {

               // The sort criterion follows the last comma.
               int tokPs = ResultRef.lastIndexOf(',');
               // The sort criterion follows the last comma: "x, y, name" adds "x, y" sorted by
               // "name". A value with no comma does nothing.
               if (tokPs > -1) {
                  String sortCmpr = ResultRef.substring(tokPs+1).trim();
                  ResultRef = ResultRef.substring(0,tokPs).trim();
                  targVar.AddToCollection(ResultRef,true,getBlockNum(),true,sortCmpr,addUnique);
                  valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had " + ResultRef + " added sorted by "+sortCmpr;
               }

            } else if (colMethod.equalsIgnoreCase("ADDFIRST")) {
               // The true argument puts the item at the front of the collection instead of the
               // end.
               targVar.AddToCollection(ResultRef,true,getBlockNum(),false,"",addUnique);
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had " + ResultRef + " added as the first item.";

            } else if (colMethod.equalsIgnoreCase("ADDVAR")) {
               // ADDVAR adds the named variable's current value, not the name itself; an unknown
               // name does nothing.
               Variable varCol = runtime.KB.FindVar(ResultRef,true,true);
               if (varCol != null) {
                   String vbCnt = varCol.GetVariableValue(ResultRef,true,true,false,false,"","");
                   targVar.AddToCollection(vbCnt,false,getBlockNum(),false,"",addUnique);
                   valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had " + vbCnt + " added.";
                }

            } else if (colMethod.equalsIgnoreCase("ADDVARFIRST")) {
               Variable varCol = runtime.KB.FindVar(ResultRef,true,true);
               if (varCol != null) {
                  String vbCnt = varCol.GetVariableValue(ResultRef,true,true,false,false,"","");
                  targVar.AddToCollection(vbCnt,true,getBlockNum(),false,"",addUnique);
                  valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had " + vbCnt + " added as the first item.";
               }

           } else  if  (colMethod.equalsIgnoreCase("COPY")) {
               targVar.CopyToCollection(ResultRef,addUnique);
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - copied the list from  " + ResultRef;

            } else  if  (colMethod.equalsIgnoreCase("REMOVE")) {
               targVar.RemoveFromCollection(ResultRef);
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had item " + ResultRef + " removed from the list.";

            } else  if  (colMethod.equalsIgnoreCase("DROPFIRST")) {
               // The first item is removed by its value, and it is read for the description before
               // it is removed.
               if  (targVar.getRunCOLnumInList() > 0) {
                  valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had the first item,  " + targVar.getRunCOLValueCol()[0] + ", removed from the list.";
                  targVar.RemoveFromCollection(targVar.getRunCOLValueCol()[0]);
               }

            } else  if  (colMethod.equalsIgnoreCase("DROPLAST")) {
               // Lowering the count is all that happens; the last array slot keeps its text.
               if  (targVar.getRunCOLnumInList() > 0) {
                   valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had the last item,  " + targVar.getRunCOLValueCol()[targVar.getRunCOLnumInList()-1] + ", removed from the list.";
                   targVar.setRunCOLnumInList(targVar.getRunCOLnumInList()-1); // an equal entry before it stays
               }

            } else  if  (colMethod.equalsIgnoreCase("CLEAR")) {
               // CLEAR empties the list through the variable's own method.
               targVar.ClearCollection();
               valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " - had the list cleared";


        } else   {

               runtime.ShowTrace("ERROR: Illegal Collection Variable property or method: " + colMethod );

           }
       }


       // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
       // - - - - -   Confidence                                         - - - - -
       // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -


       else if ( targVar.getVType() == Variable.CONFIDENCE  ) {

             // Confidence values use the same mode 2 assignment as continuous values.
             targVar.AssignVal(ResultRef,2,false);
             valDescr = "[" + targVar.getName() + "] - " + targVar.getPromptToUse() + " = " + ResultRef;

            }

            // The record shows the SINCE text, the assignment and "block:index"; a list assignment
            // with no values records only the prompt.
            if (this.getBlockNum() > 0) {
                    targVar.AddToSetByBlocks( whyText + "\nTHEN\n"+valDescr + "  (" + runtime.KB.getBlk()[this.getBlockNum()].getName()+":"+this.getIndex()+")");
                    state = NODEFIRED;

               }
        }

    /**
     * Finds match in tStr ignoring case and any spaces in tStr, so "<!-- GARVEZO_KEY = Intro -->"
     * matches "<!--GARVEZO_KEY=INTRO-->". retEnd chooses between the index just past the match and
     * the index where it starts. Any exception, such as running off the end of the text while
     * matching, gives -1.
     */
    private int indexOfIgnoringSpaces(String tStr, String match, boolean retEnd) {

      try {
      match = match.toUpperCase();
      String ucStr = tStr.toUpperCase();

      // A match can start only where the text's character equals the first character of match; a
      // space is never skipped at that first position.
      for (int i=0; i<ucStr.length();i++) {
         if (ucStr.charAt(i) == match.charAt(0)) {
            int j=0;
            int spos = i;
            while (j < match.length()) {
               // Spaces in the text are skipped before each compared character, but match itself
               // is expected to have none, which is why callers pass it through stripSpaces.
               while (ucStr.charAt(spos) == ' ') {
                  spos++;
               }
               if (ucStr.charAt(spos) != match.charAt(j)) {
                  break;
               }
               j++; spos++;
            }
            // For "<!-KEY=A->" found at 3 in "ab <!-KEY=A-> x", retEnd gives 13, where the content
            // starts, and otherwise 3.
            if (j == match.length() ) {
               if (retEnd) {
                  return spos;
               } else {
                  return i;
               }
            }
         }
      }
      return -1;
      } catch (Exception e) {
         return -1;
      }
   }

 /**
  * Removes only space characters; tabs and other whitespace stay, so markers written with tabs do
  * not match.
  */
 private String stripSpaces(String mStr) {
    String retVal = "";
    for (int i=0; i<mStr.length();i++) {
       if (mStr.charAt(i) != ' ') {
          retVal = retVal + mStr.charAt(i);
       }
    }
    return retVal;
 }

 /**
  * Checks whether LookForChar appears in this node's text outside any span quoted with ", ' or `.
  * For "\"a{b\" {x}" it returns true because of the second brace; for "'{'" it returns false.
  */
 private boolean  containsOutsideQuotes(char LookForChar) {

      String refStr = text;

      int sideQuote;
      int slen = refStr.length();
      int pos = 0;
      while ( pos < slen ) {
        // A span closes only at the same kind of quote, so a ' inside "..." does not end it.
        if ((refStr.charAt(pos) == '"') || (refStr.charAt(pos) == '\'') || (refStr.charAt(pos) == '`') )  {
            sideQuote = refStr.charAt(pos);
            pos++;
            while ((pos < slen) && (refStr.charAt(pos) != sideQuote)) {
               pos++;
            }
         }
         // After a quoted span pos sits on the closing quote, which is compared and then passed
         // over.
         if (refStr.charAt(pos) == LookForChar) {
            return true;
         }
         pos++;
      }
      return false;
 }


   /**
    *
    * @return     true if the node tests true, false if the node tests false or cannot be tested.
    */

   public boolean FullTest(boolean execMode, Block callingBlock)  {
      // FULLval only holds what GetVariableValue returns; the loop below works through the
      // variable's flags.
      String FULLval;

      Expr e = new Expr(runtime);

      // A '{' outside quotes means metablock parameters. Without a calling block, the node's own
      // block stands in only when it has a metablock file.
      if (getText().indexOf("{") > -1 & callingBlock == null) {
          if ( containsOutsideQuotes('{') ) {
            // -- Only a block with a metablock file may use metablock parameters.
            Block MetaBlk = runtime.KB.getBlk()[blockNum];
            if (MetaBlk.getMetaBlockFile(false).length() > 0) {
               callingBlock = MetaBlk;
            } else {
               runtime.ShowTrace("ERROR: " + "Improper use of MetaBlock parameter. MetaBlocks can only be run in Forward Chaining. : " + getText() );
               return false;
            }
          }
      }

      // Only IF keys are tested; any other key is reported and counts as false.
      if (key.charAt(0) != 'I') {
         runtime.ShowTrace("Invalid IF Node: "+key);
         return false;
      }

      char funKey  = key.charAt(1);

      // An IS node tests "variable = value(s)" and needs an '=' at index 1 or later.
      if ( funKey == 'S') {     // IS node
         int eqalLoc = getText().indexOf('=');
         if ( eqalLoc < 1 ) {
            runtime.ShowTrace("Invalid IF Test: "+getText());
            return false;
         }
         // Check to see if a variable has one of the given values.

         String targVar = getText().substring(0,eqalLoc).trim();
         String targVal = getText().substring(eqalLoc+1).trim();

         Variable targVariable = runtime.KB.FindVar(targVar, true,true);

         if (targVariable == null) {
             runtime.ShowTrace("Invalid Variable Name: "+getText() );
            return false;
         }
         // The variable is requested again and again until it has been asked or has a final value,
         // so this test may stop here for user input; an undo makes the node false.
         while ( !targVariable.isRunValAsked() && !targVariable.isRunFinalValue()) {
            FULLval = targVariable.GetVariableValue(targVar, execMode,true,false,false,"","");
            if (runtime.doUndo) {
               return false;
            }
          }

         // The value numbers end in -1, as in QuickCheck; the node is true when any listed value
         // is selected.
         int[] valPos = targVariable.FindValueNumArray(targVal);

         // Check the values assigned
         int vPos = 0;
         int i = (valPos == null) ? -1 : valPos[vPos]; // an unknown value name makes the node false
         while ( i != -1 ) {
            if ( targVariable.getSLValues()[valPos[vPos]].isSelected() ) {
                 state = NODETRUE;
                 return true;
            }
            vPos++;
            i = valPos[vPos];
         }

         state = NODEFALSE;
         return false;

      } else if (funKey == 'E' || funKey == 'C') {      // EXPR or CALC nodes.

         // EXPR and CALC text is parsed for variable references and, for metablocks, has its
         // parameters replaced before evaluation.
         String ntext = runtime.ParseStr(getText(),false,2);

          if (callingBlock != null ) {
             ntext = callingBlock.ReplaceMetaBlockParm(ntext);
          }

          e.setStr(ntext,callingBlock);

         try {
            e.Evaluate(execMode,false,true);

         } catch (Exception expr_ex) {
            runtime.ShowTrace(expr_ex.toString());
            // An expression that throws is cached as false.
            this.state = NODEFALSE;
            return false;
         }

         // An expression that was not evaluated leaves state unchanged and returns false, so the
         // node can be tested again later.
         if ( e.isEvaluated() ) {
            if  (e.isBValue() ) {
               state = NODETRUE;
                return true;     // THEN
            }

            state = NODEFALSE;
            return false;    // Goto NEXT IF node.
         }

      }

      // Keys such as "IX", with an unknown second character, always test false without changing
      // state.
      return false;
   }


// -  -  -  -  -  -  -  -  -  -  -  -  -
//
// public void ClearNode()
//
// -  -  -  -  -  -  -  -  -  -  -  -  -
// Description:
//  Reset a node so that it can be run again in a FORWARD chain.
public void ClearNode() {
      // Only the execution state is reset; structure, text and position are kept, and nodeStack is
      // left as it is.
      state = NODEUNKNOWN;
      status = -1;
      list = null;
      numInList = 0;
      }

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
// - - - - - Copy state                                     - - - - - - - - - -
// - - - - - Copies all essential information from the current node to one  - -
// - - - - -  passed in.                                                    - -
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

public void copyState(RunNode toNode) {

   // Copies every field except nodeStack and runtime into toNode.
   toNode.key = key;
   toNode.lastSibling = lastSibling;
   toNode.ndNext = ndNext;
   toNode.parent = parent;
   toNode.child = child;
   toNode.tag = tag;
   toNode.text = text;
   toNode.state = state;
   // Logic-block nodes get status -1, so a restored node rebuilds its parent stack, which
   // nodeStack is not copied to preserve. Command-block nodes keep their resume position.
   if ( runtime.KB.getBlk()[this.blockNum].getBType() == Block.LOGICBLOCK) {
         toNode.status = -1;
   } else {
         toNode.status = status;
   }
   toNode.numInList = numInList;
   // The array is copied, so later changes to either node's list do not affect the other; when
   // this list is null, toNode's list is left as it was.
   if  (list != null) {
      toNode.list = new String[list.length];
      for (int i=0;i<list.length; i++) {
       toNode.list[i] = list[i];
      }
   }
   toNode.blockNum = blockNum;
   toNode.index = index;
}

// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
// - - - - - Private Members                                - - - - - - - - - -
// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private String key;
    /**
     * lastSibling is a position in the block's RN array, like parent and child.
     */
    private int lastSibling;
    /**
     * The next THEN/action in the chain, or -1 at the end; fireChain follows it.
     */
    private int ndNext;
    /**
     * The enclosing node's position, or -1 for a top-level node.
     */
    private int parent;
    private int child;
    private String tag;
    private String text;
    /**
     * One of NODETRUE, NODEFALSE, NODEUNKNOWN or NODEFIRED, except while doDeriveCmd uses it as a
     * list position.
     */
    private int state;

    // Execution flags
    private int status;
    /**
     * The number of used entries in list; ASK, FORWARD, EXEC and EACH_FROM loops stop at it.
     */
    private int numInList;
    /**
     * A work list whose meaning depends on the command: variable names, block names, or the FOR
     * loop's layout.
     */
    private String[] list;
    /**
     * IF ancestors still waiting to be tested by FireNode; it exists only between the start of a
     * firing and its completion.
     */
    private RunNode[] nodeStack;

    // Location variables
    private int blockNum;
    /**
     * Together with blockNum, this locates the node: getBlk()[blockNum].getRN()[index].
     */
    private int index;

    /**
     * The codes stored in state by the test and fire methods.
     */
    static int NODETRUE=1, NODEFALSE=2, NODEUNKNOWN=3, NODEFIRED=4;
    /**
     * The return codes of DoCmdNode: leave the block, continue with the next node, or enter the
     * sub-block.
     */
    static int EXITBLOCK = 1;
    static int NEXTCMD = 2;
    static int ENTERSUB = 3;

    /**
     * Variable type codes compared with getVType() in doDeriveCmd; the other methods use the
     * Variable class's own constants.
     */
    static int STATICLIST = 0;
    static int DYNAMICLIST = 1;
    static int CONTINUOUS = 2;
    static int COLLECTION = 3;
    static int CONFIDENCE = 4;

    /**
     * Shared interpreter state: the KB, trace output, flags such as exitHit and doUndo, and
     * display settings.
     */
    private Runtime runtime;
 }
