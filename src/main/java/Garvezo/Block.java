/*
 * Defines one block of a rule script: a 1-based tree of RunNode commands read from a text stream,
 * plus optional "metablock" data that repeats the block once per row of a tab-separated file.
 * ExecBlock walks the command tree node by node, using the code each node returns to move to its
 * next sibling, its parent or its first child, and then shows an end screen or runs the servlet
 * emulation. RunBlkForward fires the task and answer nodes either once, or once per metablock row
 * after clearing the block and any listed variables. ReplaceMetaBlockParm substitutes that row's
 * values for {label} fields while nodes run, and copyState copies execution state into another
 * Block.
 */
package Garvezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Block  implements Serializable {

    /**
     * Codes returned by RunNode.DoCmdNode that ExecBlock uses to choose the next node: leave the
     * block, move on, or descend into the node's children.
     */
    static int EXITBLOCK = 1;
    static int NEXTCMD = 2;
    static int ENTERSUB = 3;

    private String name;
    private int bType;

    /**
     * Nodes are stored from index 1 up to the count read in ReadBlock; slot 0 is left empty so
     * that the index -1 can mean "no node" in the links.
     */
    private RunNode[] runNodes;
    /**
     * Index of the next node to run; ExecBlock and RunBlkForward treat 0 (and ExecBlock any value
     * below 1) as "start at node 1", and ExecBlock leaves -1 once the walk ends.
     */
    private int status;
    private boolean allowed;
    /**
     * Name or address of the metablock data; an empty string means the block runs without
     * metablock rows.
     */
    private String metaBlockFile;
    /**
     * Column names from the first line of the metablock data, matched without regard to case by
     * ReplaceMetaBlockParm.
     */
    private String metaBlockLabels[];
    /**
     * Values of the metablock row being run, in the same column order as metaBlockLabels; a short
     * row leaves later labels without a value.
     */
    private String metaBlockCurrentValues[];
    /**
     * Raw data lines after the header; the array starts with 1000 slots and doubles, so only the
     * first mbRow entries are filled.
     */
    private String metaBlockRows[];
    // variables cleared for each row when using a metablock
    private String metaBlockClear[];


    private boolean allowInDeriv;


    static int LOGICBLOCK = 0;
    static int COMMANDBLOCK = 1;

    //Methods used when serializing this class
    void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException {
        stream.defaultReadObject();
    }

    void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    /**
     * Shared runtime whose flags (StopExec, exitHit, stopHit, doUndo, inMetablock, displayMode)
     * this class both reads and sets to coordinate with running nodes and screens.
     */
    private Runtime runtime;

    public Block(Runtime R){
      runtime = R;
      name = null;
      bType = 0;
      runNodes = null;
      status = 0;
      allowed = false;
      metaBlockFile = null;
      metaBlockLabels = null;
      metaBlockCurrentValues = null;
      metaBlockRows = null;
      metaBlockClear = null;
      allowInDeriv = false;
    }

    public void setName(String val) {
      name = val;
    }

    public String getName() {
      return name;
    }

    public void setBType(int val) {
      bType = val;
    }

    public int getBType() {
      return bType;
    }

    public void setRN(RunNode[] R) {
      runNodes = R;
    }

    public RunNode[] getRN() {
      return runNodes;
    }

    public void setStatus(int val) {
      status = val;
    }

    public int getStatus() {
      return status;
    }

    public void setAllowed(boolean val) {
      allowed = val;
    }

    public boolean isAllowed() {
      return allowed;
    }


    public void setMetaBlockFile(String val) {
      metaBlockFile = val;
    }

    /**
     * With flag false, returns the stored text unchanged; RunBlkForward uses that for emptiness
     * checks and error messages. With true, it passes the text through runtime.ParseStr twice,
     * first with (false,2) and then with (true,1), to get the address it opens.
     */
    public String getMetaBlockFile(boolean flag) {
        if (flag) {
            String temp = runtime.ParseStr(metaBlockFile,false,2);
            return runtime.ParseStr(temp, true, 1);
        } else {
            return metaBlockFile;
        }
    }


    public void setMetaBlockLabels(String val[]) {
      metaBlockLabels = val;
    }

    public String[] getMetaBlockLabels() {
      return metaBlockLabels;
    }

      public String[] getMetaBlockCurrentValues() {
       return metaBlockCurrentValues;
    }


    // set the array of variables to clear
    public void setMetaBlockClear(String val[]) {
        metaBlockClear = val;
    }

    // get the array of variables to clear
    public String[] getMetaBlockClear() {
        return metaBlockClear;
    }



    public void setAllowInDeriv(boolean flag) {
       allowInDeriv = flag;
    }

    public boolean isAllowInDeriv() {
      return allowInDeriv;
    }




    /**
     * replaces parameters of the metablock in an expression using the
     * current values as could be read from the metablock file being processed.
     */
    public String ReplaceMetaBlockParm(String expression) {
        String metaP = "";
        int mpParen = 0;
        String resultingExpr;
        String lefthalf, righthalf;
        String mpField;


        // Outside a metablock there are no labels to match, so braces are left as they are.
        if (getMetaBlockFile(false).length() == 0) {
           // no metablock executing, no parms to replace.
            return expression;
        }


        resultingExpr = expression;
        mpParen = resultingExpr.indexOf('{');
        // The search restarts from the start of the rebuilt string each time, so any '{' inside a
        // substituted value is scanned again as a field.
        while ( mpParen != -1) {
            // The closing brace is searched from the opening one, so "{a}{b}" yields the fields
            // "a" and then "b".
            int close = resultingExpr.indexOf('}',mpParen);
            if (close == -1) {
                runtime.ShowTrace("ERROR: No closing } in expression: "+expression);
                return expression;
            }
            lefthalf = resultingExpr.substring(0,mpParen);
            righthalf = resultingExpr.substring(close+1);
            mpField = resultingExpr.substring(mpParen+1,close);

            // The field name may itself contain expressions, which are resolved before the label
            // lookup.
            mpField = runtime.ParseStr(mpField,false,2);

            boolean found = false;
            for (int i = 0; i < getMetaBlockLabels().length; ++i) {
                if (mpField.equalsIgnoreCase(getMetaBlockLabels()[i])) {
                    found = true;
                    try {
                        // A label with no value in the current row (a row shorter than the header)
                        // falls into the catch and is treated as empty.
                        metaP = getMetaBlockCurrentValues()[i];
                      } catch (Exception e) { metaP = ""; }
                    break;
                }
            }

            if (!found) {
                runtime.ShowTrace("ERROR: Unknown MetaBlock parameter " +
                                  "in expression: "+expression);
                return expression;
            }

            // Example: labels ["Name","Price"] and current values ["Pen","\"2\""] turn "x={price}"
            // into "x=2"; a blank value becomes runtime.EmptyCellValue instead, and doubled quotes
            // inside a quoted value collapse to one.
            if (metaP.trim().length() == 0) {
                metaP = runtime.EmptyCellValue;
            } else {
                metaP = stripQuotes(metaP);
                metaP = runtime.replace(metaP, "\"\"", "\"");
            }
            resultingExpr = lefthalf+metaP+righthalf;
            mpParen = resultingExpr.indexOf('{');
        }
        return resultingExpr;
    }

    private String stripQuotes(String data) {
        if (data.trim().length() == 0) {
            return data;
        }
        String work = data;
        // The test uses the trimmed text but the cut works on the untrimmed text, and the closing
        // quote is removed only if it is the very last character.
        if (work.trim().charAt(0) == '"') {
            //assume if first char is quote, so is last
            work = work.substring(1);
            if (work.charAt(work.length()-1) == '"') {
                work = work.substring(0,work.length()-1);
            }
        }
        return work;
    }


    /**
     * Expects the lines in this order: name, block type, node count, then for each node its key,
     * last-sibling, next, parent and child indexes, tag and text; then the metablock file line, a
     * count of CLEAR variables and that many variable names. Any parse or read error is printed
     * and swallowed, leaving the block partly filled.
     */
    public void ReadBlock(BufferedReader br, int bIdx) throws IOException {
        int rn;
        try {

            name = br.readLine();
            bType = Long.valueOf(br.readLine().trim()).intValue();

           rn = Long.valueOf(br.readLine().trim()).intValue();
           // One extra slot so that node numbers from the file can be used directly as array
           // indexes.
           runNodes = new RunNode[rn+1];
           for (int i = 1; i<= rn; i++) {
              runNodes[i] = new RunNode(runtime);
              runNodes[i].setBlockNum(bIdx);
              runNodes[i].setIndex(i);
              runNodes[i].setKey(br.readLine().trim());
              runNodes[i].setLastSibling(Long.valueOf(br.readLine().trim()).intValue());

              runNodes[i].setNdNext(Long.valueOf(br.readLine().trim()).intValue());
              runNodes[i].setParent(Long.valueOf(br.readLine().trim()).intValue());
              runNodes[i].setChild(Long.valueOf(br.readLine().trim()).intValue());
              runNodes[i].setTag(br.readLine().trim());

              runNodes[i].setText(br.readLine().trim());
           }

           metaBlockFile = br.readLine();

            // read the variables to clear when using a metablock
            int n = Long.valueOf(br.readLine().trim()).intValue();
            if (n > 0) {
               // Also 1-based: RunBlkForward reads the CLEAR list from index 1.
               metaBlockClear = new String[n+1];
               for (int i = 1; i <= n; ++i){
                   metaBlockClear[i] = br.readLine();
               }
            }

       } catch (Exception ExcpBlk)  {
            System.out.print("Error reading Block: "+ExcpBlk.toString()+" \n");
        }

    }


     /**
      * Resumes at the node in status, so a block stopped part-way by StopExec or exitHit carries
      * on from where it stopped on the next call. toEnd forces the end-of-block screens even when
      * servlet emulation is on.
      */
     public void ExecBlock(boolean toEnd) {
       boolean procReturn = false;
       RunNode curNode;

       int curIdx;
       int newIdx = -1;
       int parentIdx = -1;

    //Loop through the nodes
      if (getStatus() < 1) setStatus(1);
      do {

           curNode = getRN()[getStatus()];

           runtime.ShowTrace("Executing command:"+getName()+":"+
                     curNode.getIndex()+ "  -  "+curNode.getText());

           // stopHit is reset before each node so that only a stop raised by this node clears
           // exitHit and lets the walk go on.
           runtime.stopHit = false;
           curIdx = curNode.DoCmdNode();
           if (runtime.stopHit) {
               runtime.exitHit = false;
               runtime.stopHit = false;
            }

          if (runtime.doUndo) {
             // we are in the block but need to start over
             // for a potential undo so we will just return right away.
             // this route back through and execute again so skip the end screen
             return;
          }


          if (curIdx == Block.EXITBLOCK) {
              procReturn = true;
              newIdx = -1;    // the block is done: a later run starts at its first node
          } else if (curIdx == Block.NEXTCMD) {
             // When a node has no next sibling, control returns to its parent, which runs again
             // unless its key starts with 'I'. For an 'I' parent the walk goes to that parent's
             // next sibling, so an IF body runs once while any other parent repeats its children.
             newIdx = curNode.getNdNext();
              if (newIdx == -1) {
                  newIdx = curNode.getParent();
                  if (newIdx != -1) {
                   //check for IF parent. If it is , go to the next one
                     if (getRN()[newIdx].getKey().charAt(0) == 'I') {
                        newIdx = getRN()[newIdx].getNdNext();
                     }
                  }
              }
          } else if (curIdx == Block.ENTERSUB) {
              // Descending first marks the child and each of its siblings with status -1, so a
              // body that is entered again starts fresh; a node without children just moves on to
              // its next sibling.
              newIdx = curNode.getChild();
              if (newIdx != -1) {
                 // reset the child and all of its siblings
                 getRN()[newIdx].setStatus(-1);
                 int sibIdx = getRN()[newIdx].getNdNext();
                 while  (sibIdx != -1) {
                    getRN()[sibIdx].setStatus(-1);
                    sibIdx = getRN()[sibIdx].getNdNext();
                 }
              }
              if (newIdx == -1)    newIdx = curNode.getNdNext();
          }


         if (runtime.StopExec) return;

         if (runtime.doUndo) { return; }

         // The index is stored before the loop test, so after the last node status is -1 and the
         // next call restarts the block from node 1.
         setStatus(newIdx);
         } while (!procReturn && newIdx != -1 && !runtime.StopExec && !runtime.exitHit);



      	if  (toEnd || !runtime.EmulateServlet) {
    		//check to see if we are done with the block that is named
         	// the same as the starting block
          if (!runtime.isStandalone && getName().equalsIgnoreCase(runtime.KB.getStartingCmdBlock())) {
              runtime.displayMode++;
              runtime.exitHit = false;

              if (runtime.SystemDoneScr.length() > 0) {
                runtime.displayMode = 3;
                try {
                   runtime.ShowScreen(3, runtime.SystemDoneScr, false, false, true);
                   // wait for the user to hit the done button
                   while (runtime.displayMode == 3 && !runtime.StopExec) {
                       try {Thread.sleep(100);} catch (Exception ee) {}
                   }
                } catch (Exception e){}
              } else {

                runtime.displayMode = 2;
    			runtime.ShowScreen(2,
    							"TEXT \" System Done \" FORMAT: NoBack LastScreen  SIZE=14 STYLE=Bold FCOLOR=255,0,0 BCOLOR=255,255,255", true, false, true);

    			//wait for the user to hit the done button
    			while (runtime.displayMode == 2 && !runtime.StopExec) {
   		 	  		try {Thread.sleep(100);} catch (InterruptedException e) {}
    			}
              }
           }
          } else {
    	   //running under local server emulation mode

		if (runtime.SrvDefEndScreen.length() == 0) {
   		  runtime.SrvDefEndScreen = "GARVEZO_Final_Default.html";
  	    }




  	    try {
  			if (!runtime.buildHTMLForm(null, runtime.EmulateServletFile+".html",
                       runtime.SrvDefEndScreen, false)) {
		      	// If the HTML form cannot be built, the browser is not started and no data is
		      	// read.
		      	return;
      	  	}
      	  	runtime.firstScr = false;

      	    RunNode runExtern = new RunNode(runtime);
      		String cmd = "EXTERN  \""+runtime.GarvezoBrowserProgram+ "\" "+
                            runtime.EmulateServletFile+".html"+" EmulateServlet-"+
            		runtime.EmulateServletFile+".dat !WAIT";

            runExtern.DoEXTERNCmd(cmd);

            runtime.ReadData(runtime.EmulateServletFile+".dat", 1, null);
            runtime.displayMode = 0;
  	     } catch (Exception ee) {
            runtime.ShowTrace("ERROR: Error building or reading data from HTML file - "+ee.toString());
  	     }
         }
      }



    /**
     * Runs all executable nodes in the block in forward mode.
     * Looks for Tasks and Answers
     * @param fireAll if true all nodes are executed
     * if false only AUTO (no interaction) are executed
     */
    public void RunBlkForward(boolean fireAll) {
        URL mbURL = null;
        String metaURL;
        int mbRow = 0;
        int maxRows = 1000;
        int prevMaxRows = 0;
        // note that the connection and reader variables are only needed to
        // retrieve the meta data. Processing the META data once it is
        // retrieved does not use these variables
        boolean isPost = false;
        // For a "POST name?query" address, the part after '?' becomes the request body and is
        // written before the response is read.
        String postData = "";
        URLConnection con = null;

        RunNode curNode;
        String curKey;
        int numMetaBlockRows;
        int lastNode;


        if (runtime.StopExec) return;

        metaURL = new String();
        if (!isAllowed()) return;
        // Make sure we are at the right place to start
        if (status == 0) status = 1;
        lastNode = getRN().length-1;

        // Check to see if we need to go get a MetaBlock
        if (getMetaBlockFile(false).length() == 0) {
          runtime.inMetablock = false;

          //Loop through the nodes
          for (int i=getStatus(); i<=lastNode; i++) {
            curNode = getRN()[i];
            curKey = curNode.getKey();
            if (curKey.charAt(0) == 'T' || curKey.charAt(0) == 'A') {
                if (curNode.getState() == RunNode.NODEUNKNOWN) {
                    curNode.FireNode(fireAll, null);
                }
                if (runtime.doUndo) {
                   // we are in the block but need to start over
                   // for a potential undo
                   return;
                }
                if (runtime.exitHit) return;
            }
          // status tracks the last node visited, so a return caused by exitHit or doUndo leaves it
          // pointing at the node that caused it.
          status = i;
          }
        } else {
          // Ok, we have to get our MetaBlock

          metaURL = getMetaBlockFile(true);
          runtime.ShowTrace("Running MetaBlock: "+metaURL);


          // Set that we are now executing a MetaBlock
          runtime.inMetablock = true;

          // "POST " is matched without regard to case and removed before the address is resolved.
          if (metaURL.regionMatches(true, 0, "POST ", 0, 5)) {
            isPost = true;
            metaURL = metaURL.substring(5).trim();
            int qpos = metaURL.indexOf('?');
            if (qpos > 0) {
               postData = metaURL.substring(qpos+1).trim();
               metaURL = metaURL.substring(0,qpos);
            }
          }
          try {
            // Only an address starting with "HTTP:" is taken as absolute; anything else, including
            // other schemes, is resolved against runtime.baseURL.
            if (metaURL.regionMatches(true, 0, "HTTP:", 0, 5)) {
                   mbURL = new URL(metaURL);
            } else {
                   mbURL = new URL(runtime.baseURL, metaURL);
            }
          } catch  (MalformedURLException mue) {
             runtime.ShowTrace("ERROR:  Invalid URL: "+metaURL) ;
             runtime.inMetablock = false;
          }

         InputStreamReader inReader = null;
           BufferedReader mbReader = null;

          if (isPost) {
             try {
               con = mbURL.openConnection();
               con.setUseCaches(false);
		       con.setDoOutput(true);
		       OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
		       osw.write(postData);
		       osw.write("\r\n");
               osw.flush();
               osw.close();
		      } catch (Exception pe) {
                 runtime.ShowTrace("ERROR:  Error POSTing data: "+metaURL+" : "+pe.toString()) ;
                 runtime.inMetablock = false;
              }
          } else {
            try {

              if (con == null) {
                 con = mbURL.openConnection();
              }

           } catch (Exception e) {
              runtime.ShowTrace("ERROR: Can not read file "+getMetaBlockFile(false)) ;
              runtime.inMetablock = false;
           }
        }

           try {
              mbReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
             } catch (Exception e) {
                runtime.ShowTrace("ERROR: Can not read file "+getMetaBlockFile(false)) ;
                runtime.inMetablock = false;
             }

          // Read the first row and get just the field names
          try {
         	  metaURL = mbReader.readLine();
            metaURL = metaURL.trim();
           } catch (Exception e) {
              runtime.ShowTrace("ERROR: Can not read file "+getMetaBlockFile(false)) ;
              runtime.inMetablock = false;
              try { if (mbReader != null) mbReader.close(); } catch (Exception ee) {}
              return;
           }

          runtime.ShowTrace("MetaBlock Labels: "+metaURL) ;

          // Parse out the tabs in the row
          String tmpRecord[] = BreakOnTabs(metaURL);

          int noMetaBlockLabels = tmpRecord.length;
          metaBlockLabels = new String[noMetaBlockLabels];
          for (int i=0; i< noMetaBlockLabels; i++) {
            metaBlockLabels[i] = tmpRecord[i];
          }

          // now, read in the data
  	      maxRows = 1000;
          metaBlockRows = new String[maxRows];
          boolean cont = true;
          runtime.inMetablock = true;
          try {


         while (cont) {
            if (runtime.StopExec)  {

               try {
                  if (inReader != null) inReader.close();
                  if (mbReader != null) mbReader.close();
               } catch (Exception e) {}

               return;
            }

            try {
               metaURL = mbReader.readLine();
            } catch (Exception e) {
               cont = false;
            }
            if (metaURL != null) {
            	// A data line is kept only if its length in characters exceeds the number of
            	// labels, so very short lines such as blank ones are dropped.
            	if (metaURL.length() > noMetaBlockLabels) {

                   metaBlockRows[mbRow] = metaURL;
                   // When the array is about to fill, its contents are copied into an array twice
                   // the size, so the next write always has a slot.
                   if (mbRow > maxRows-2) {
                	 String str[] = new String[maxRows];
                	 // copy previous array to temp array
                	 for (int i = 0; i <= mbRow; i++) str[i] = metaBlockRows[i];
                	 // allocate new array
                	 metaBlockRows = new String[maxRows*2];
                	 // copy data from temp array
                	 for (int i=0; i<=mbRow; i++) metaBlockRows[i] = str[i];
                	 maxRows = maxRows*2;
                   }
                   ++mbRow;
                }
            } else {
               cont = false;
            }
         }   } catch (Exception err) {
             if (mbReader != null) {
           	  try {mbReader.close();} catch (Exception ee) {}
              }
             if (inReader != null) {
           	  try {inReader.close();} catch (Exception ee) {}
              }
             // A failure while reading discards every row, so no row is run.
             mbRow = 0;
         } finally {
             if (mbReader != null) {
               	  try {mbReader.close();} catch (Exception ee) {}
                 }
                if (inReader != null) {
               	  try {inReader.close();} catch (Exception ee) {}
                 }

             }
     }


     // Execute the nodes as many times as there are rows in the MetaBlock setOfData
      numMetaBlockRows = mbRow;


      // Each row is a full fresh run: the row's values are loaded, ClearBlk resets every node and
      // sets status to 1, the CLEAR variables are emptied, and then the task and answer nodes fire
      // again.
      for (int MBRow = 0; MBRow < numMetaBlockRows; MBRow++) {
          //parse this Row
          runtime.ShowTrace("Running MetaBlock Row: "+metaBlockRows[MBRow]);
          String tmpRecord[] = BreakOnTabs(metaBlockRows[MBRow]);
          int noMetaBlockValues = tmpRecord.length;

          // These values stay set after the loop, so later ReplaceMetaBlockParm calls see the last
          // row that was run.
          metaBlockCurrentValues = new String[noMetaBlockValues];
          for (int i=0; i<noMetaBlockValues; i++) {
              metaBlockCurrentValues[i] = tmpRecord[i];
          }

          // Clear the variables in this block
          ClearBlk();

          // clear the variables named in the CLEAR list
          if (metaBlockClear != null) {
              for (int i = 1; i < getMetaBlockClear().length; ++i) {
                 Variable vBlk =  runtime.KB.FindVar(getMetaBlockClear()[i],true, true);
                 if (vBlk != null) {
                  vBlk.ClearVar();
                 } else {
                     runtime.ShowTrace("ERROR: Unknown variable in MetaBlock CLEAR list : "+getMetaBlockClear()[i]);
                 }
              }
          }



            //loop thru the nodes again and execute them
          for (int i=getStatus(); i<=lastNode; i++) {
            curNode = getRN()[i];
            curKey = curNode.getKey();
            if (curKey.charAt(0) == 'T' || curKey.charAt(0) == 'A') {

                if (curNode.getState() == RunNode.NODEUNKNOWN) {
                    // The block is passed to FireNode here, unlike the non-metablock path, which
                    // passes null.
                    curNode.FireNode(fireAll, this);
                }

                if (runtime.doUndo) {
                   runtime.inMetablock = false;
                   return;
                }

            }
          status = i;
          }




     }

        // The flag is also cleared on an undo return inside the row loop, but not on a StopExec
        // return during reading.
        runtime.inMetablock = false;

    }


    // Reset Variables written to by command, and reset this blocks status
    public void ClearBlk() {
      int i;
      for (i=1; i<=getRN().length-1; i++) {
        getRN()[i].ClearNode();
      }
      setStatus(1);
    }


    /**
     * Always returns one more field than there are tabs, keeping empty fields. Example: "a\tb\t"
     * has two tabs and gives ["a","b",""], and "" gives [""].
     */
    public String[] BreakOnTabs(String inStr) {
      int numTabs = 1;
      int start = 0;
      int end = inStr.indexOf("\t");

      while (end > -1) {
            numTabs++;
            end = inStr.indexOf("\t",end+1);
        }

        String tmpRecord[] = new String[numTabs];
        start = 0;
        int curTabNum = 0;
          end = inStr.indexOf("\t");

        while (end > -1) {
            tmpRecord[curTabNum] = inStr.substring(start,end);
            start = end + 1;
            curTabNum++;
            end = inStr.indexOf("\t",end+1);
        }
        tmpRecord[curTabNum] = inStr.substring(start);

      return tmpRecord;
    }

/**
 * Copies status, the allowed flags and the state of each node into toBlock. With mainAnchorCopy
 * the target first gets a new node array of the same length filled with fresh nodes. Without it,
 * toBlock must already hold nodes at every index up to this block's last node.
 */
public void copyState(Block toBlock, boolean mainAnchorCopy) {
	int rn ;
	if (toBlock == null) return;

	toBlock.setStatus(getStatus());
	toBlock.setAllowed(isAllowed());
	toBlock.setAllowInDeriv(isAllowInDeriv());
	if (mainAnchorCopy) {
		rn = runNodes.length ;
        toBlock.runNodes = new RunNode[rn];
		for (int i = 0; i < rn;i++) {
		  toBlock.runNodes[i] = new RunNode(runtime );
		}
	}
	// Slot 0 is skipped, as it holds no node in a block read by ReadBlock.
	for (int i = 1; i <= runNodes.length-1; i++) {
    	// copy one node's info
        runNodes[i].copyState(toBlock.runNodes[i]);
	}
}


}
