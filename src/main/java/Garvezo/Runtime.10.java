package Garvezo;

import java.applet.Applet;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

public class Runtime extends Applet implements MouseListener, KeyListener {
	boolean firstScr = true;
	String varsAskedInScrn = "";
	String TmpltRetStr;
	int UndoAtPt = 0;
	public KBFile KB;

	private void fillScreen(Variable vAsk, String htmlTemplate, boolean ignoreLabels, boolean addValues, int startAt, int endAt, String askStringSofar) {
		int k=0;
		int h= 0;
		Variable nextVs = vAsk;
		String nextString = "";
		String nextLString = "";

		int m = 0;
		int j=1;
		String askString = "";
		
		boolean ansGiven = false;
		String varName = "";
		
		// Names are bracketed so a name never matches as part of a longer one.
		if (vAsk == null) varName = ""; else {varName = vAsk.getName(); vAsk.FindVarNumber();
			// scan and make sure we don't repeat ask on a variable when same variable appears in a "Continuous" or "Also Ask" question
			if (varsAskedInScrn.indexOf("[" + varName + "]") > -1) return;
			varsAskedInScrn = varsAskedInScrn + "  [" + varName + "]";
		}
		// Names are kept space-delimited so the " name " lookup below matches whole names only;
		// the FOR_EACH calls start the chain as " ".
		askStringSofar = askStringSofar + varName + " ";
		String[] vars = split(htmlTemplate, "<!--");
		int st;
		// -1 for both bounds means the whole template; otherwise both bounds are inclusive piece
		// indexes.
		if (startAt == -1) st = 0; else st = startAt;

		int ed;
		if (endAt == -1) ed = vars.length -1 ; else ed = endAt;
		for (int i= st; i <= ed ; i++){
			String origVar = vars[i];
			String line = ReplaceVarParams(origVar, vAsk,-1,addValues);

			// set once the GARVEZO_ASK block of this variable has been written
			boolean FAAE = false;
			// if <!-- GARVEZO_CMD command --> then execute command then rebuild the line from the original
			if (!ignoreLabels && (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD"))) {
				int iStartOfCmd = line.toUpperCase().indexOf("GARVEZO_CMD");
				int iEndOfCmd = line.indexOf("-->");
				if (iEndOfCmd > 0) {
					API_DoCmd(line.substring(iStartOfCmd+10,iEndOfCmd).trim());
					// The command may change values, so the piece is filled again from its
					// unreplaced text.
					line = ReplaceVarParams(origVar, vAsk,-1,addValues);
				}
			}
			if (!ignoreLabels && (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))) {
				int j2 = processIf(i, vars, null, line);
				// processIf returns the piece to resume at; one is subtracted because the loop
				// increments.
				if (j2 != i) {i = j2 - 1; continue; }
			}
			
			if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) ) {
				int j3 = i + 1; 
				if (vAsk != null ) {
	  				if (vAsk.getVType() == Variable.STATICLIST || vAsk.getVType() == Variable.DYNAMICLIST )
	              	for (int kk = 0; kk < vAsk.getSLDLNumValues(); kk++)  {
	              		// List values are numbered from 1 and collection items from 0; -1 means no
	              		// value index. Each call renders the block again, and only the last
	              		// returned index is kept.
	              		j3 = repeatBlock(i, vars, vAsk, kk + 1, true, vars[i]);
					}
	                else if (vAsk.getVType() == Variable.COLLECTION )
	                    for (int kk = 0; kk < vAsk.getRunCOLnumInList(); kk++)  {
	                		j3 = repeatBlock(i, vars, vAsk, kk, true, vars[i]);
	                	}
	              	else {
	            		j3 = repeatBlock(i, vars, vAsk, -1, true, vars[i]);
	              	}
	            }
				line = "         ";
				// repeatBlock returns the index just before REPEAT_END, so the loop increment
				// lands on REPEAT_END itself. If vAsk is null, j3 stays i + 1.
				i = j3;
			}
			boolean showAsk = false;
			if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK")) ) {
    			//VARIABLE, STATIC_LIST, DYNAMIC_LIST, CONTINUOUS, NUMERIC, STRING, DATE or a StringLike expression on the name
			    int iStartOfCmd = vars[i].toUpperCase().indexOf("GARVEZO_ASK");
			    int iEndOfCmd = vars[i].indexOf("-->");
                if (iEndOfCmd == -1) {ShowTrace("ERROR: No closing --> found for GARVEZO_ASK ");break;}
			    // Only the first matching ASK block is used on each call; later ones are skipped
			    // up to their ASK_END.
			    if (!ansGiven) {
                	if (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("VARIABLE")) showAsk = true;
                    	else if ( (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("STATIC_LIST") || line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("STATIC LIST")) && vAsk.getVType()==Variable.STATICLIST) showAsk = true;
                    	else if ( (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("DYNAMIC_LIST") || line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("DYNAMIC LIST"))&& vAsk.getVType()==Variable.DYNAMICLIST) showAsk = true;
						else if (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("CONTINUOUS") && vAsk.getVType()==Variable.CONTINUOUS) showAsk = true;
						else if ( (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("NUMERIC") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.NUMERICVAL))) showAsk = true;
						else if ( (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("STRING") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.STRINGVAL))) showAsk = true;
						else if ( (line.substring(iStartOfCmd+10,iEndOfCmd).trim().equalsIgnoreCase("DATE") && (vAsk.getVType()==Variable.CONTINUOUS) && (vAsk.getCNType()==Variable.DATEVAL))) showAsk = true;
						else { 
							StrLike Like = new StrLike();
							Like.setStr(line.substring(iStartOfCmd+10,iEndOfCmd).trim(),"[" + vAsk.getName() + "]");
							if (Like.isLike()) showAsk = true;
						}
                } else showAsk = false;
                if (!showAsk) {
                
                	// If not then search for ASK_END and set i to just before it
					line = "      ";
					// Stop one before ASK_END so it is read next; with no ASK_END, i is left
					// unchanged and the following pieces are handled one by one.
					for (int j2 = i + 1; j2 < vars.length; j2++) {if (vars[j2].substring(4).trim().toUpperCase().startsWith("ASK_END"))  {i = j2-1;break; }}
				}
                else 
                if (showAsk) {
                	// collectAsk has already written this ASK piece, so the line is blanked to
                	// avoid writing it twice. i is set one before the returned ASK_END so ASK_END
                	// is the next piece.
                	int j2 = collectAsk(i,vars,vAsk, line);
                	i = j2 - 1;
                	line = "        ";
                    ansGiven = true;
                    FAAE = true;
                    // if there are any "also ask" after ask then ask variable
                    // note that we do not check if "also ask" have AFTER VALUE restriction
                    if (vAsk.getNumAlsoAsk() > 0) {
                    	// Each "also ask" variable renders into an emptied buffer, and its text is
                    	// added to the saved output, so this screen's text is kept and the asked
                    	// text follows it.
                    	String oldTmpltRetStr = this.TmpltRetStr;
						Variable v1;
						for (int ijj = 1; ijj <= vAsk.getNumAlsoAsk(); ijj++) {
							v1 = KB.FindVar(vAsk.getAlsoAsk()[ijj],true,true);
							if (v1 != null) {
								v1.checkVarExtSources();
								if (v1.getVType() == Variable.DYNAMICLIST && v1.getSLDLNumValues() ==0) v1.setDLValueList();
								// The space-delimited chain of names on this call path stops
								// mutual "also ask" links from recursing forever, and a variable
								// already asked is never asked twice.
								if (!v1.isRunValAsked() && askStringSofar.indexOf(" " + v1.getName() + " ") < 0) {
									this.TmpltRetStr = "";
									// With ignoreLabels true, CMD, IF and FOR_EACH are not run,
									// and only text written by collectAsk for the variable reaches
									// the output.
									fillScreen(v1,htmlTemplate,true,true,-1,-1,askStringSofar);
									oldTmpltRetStr = oldTmpltRetStr + this.TmpltRetStr;
								}
							}
						}
						this.TmpltRetStr = oldTmpltRetStr;
					}
				}
			}
            
// Process the FOR_EACH commands
			if ( !ignoreLabels && line.substring(4).trim().toUpperCase().startsWith("FOR_EACH") ) {
				// optional command to process all variable types.
				// "conf_ascending", "conf_descending", "Variable" (includes Collections),
				// "Static list", "Dynamic list", "Continuous", "Numeric", "String",
				//	"Collection", Confidence and "Input" (if value was input/asked) or any StringLike expression
				// returns all variables that pass that test
				
				
				// look for end
				int iStack = i; int oCStack = -1;
				// The first EACH_END after this piece closes the block.
				for (int j2 = i + 1; j2 < vars.length; j2++) {if (vars[j2].substring(4).trim().toUpperCase().startsWith("EACH_END")) {oCStack = j2; break;} }
				int iStartOfCmd = line.indexOf("FOR_EACH");
				int iEndOfCmd = line.indexOf("-->");
				String ieType = "";
				if (iStartOfCmd > 0 && iEndOfCmd > 0) ieType = line.substring(iStartOfCmd+8,iEndOfCmd).trim();
				// A range was given, so this is the per-variable pass over the block: the FOR_EACH
				// piece is only written out.
				if (startAt != -1) {
					
						// inside a FOR_EACH block the line is only written out
						if (!ignoreLabels || (ignoreLabels && FAAE))
						{
							String xPar = stripComment(line);
							if (xPar.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + xPar;
						}
					
						continue;
				} else {
					Variable nextV;
					if (ieType.equalsIgnoreCase("CONFIDENCE_DECENDING") || ieType.equalsIgnoreCase("CONFIDENCE_ASCENDING")) {
						// first sort var
						int sorttype;
						// 2 sorts ascending and 1 descending.
						if (ieType.equalsIgnoreCase("CONFIDENCE_ASCENDING")) sorttype = 2; else sorttype= 1;
						Variable nextVars[] = new Variable[KB.getVars().length + 1];
						int ij = 0;
						for (int iV= 1; iV < KB.getVars().length; iV++) { 
							if (KB.getVars()[iV].getVType() == Variable.CONFIDENCE && KB.getVars()[iV].HasAValue(true)) nextVars[ij++] = KB.getVars()[iV];}
						if (ij > 0) {
							sortByConfidence(nextVars, ij, sorttype);
							for (int iV= 0; iV < ij; iV++) {
								// Each variable renders the pieces from the FOR_EACH piece up to
								// the one before EACH_END.
								fillScreen(nextVars[iV], htmlTemplate,ignoreLabels,addValues,iStack,oCStack-1," ");
							}
						}
					} else for (int h1 = 1; h1 < KB.getVars().length; h1++) {
							nextV = KB.getVars()[h1];
							boolean vestiamotiTest = false;
							if (ieType.equalsIgnoreCase("VARIABLE")) vestiamotiTest = true;
							else if ((ieType.equalsIgnoreCase("STATIC_LIST") || ieType.equalsIgnoreCase("STATIC LIST"))&& nextV.getVType()==Variable.STATICLIST) vestiamotiTest = true;
							else if ((ieType.equalsIgnoreCase("DYNAMIC_LIST") || ieType.equalsIgnoreCase("DYNAMIC LIST")) && nextV.getVType()==Variable.DYNAMICLIST) vestiamotiTest = true;
							else if (ieType.equalsIgnoreCase("CONTINUOUS") && nextV.getVType()==Variable.CONTINUOUS) vestiamotiTest = true;
							else if (ieType.equalsIgnoreCase("NUMERIC") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.NUMERICVAL)) vestiamotiTest = true;
							else if (ieType.equalsIgnoreCase("STRING") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.STRINGVAL)) vestiamotiTest = true;
                            else if (ieType.equalsIgnoreCase("DATE") && (nextV.getVType()==Variable.CONTINUOUS) && (nextV.getCNType()==Variable.DATEVAL)) vestiamotiTest = true;
							else if (ieType.equalsIgnoreCase("COLLECTION") && nextV.getVType()==Variable.COLLECTION) vestiamotiTest = true;
                            else if (ieType.equalsIgnoreCase("CONFIDENCE") && nextV.getVType()==Variable.CONFIDENCE) vestiamotiTest = true;
							else if (ieType.equalsIgnoreCase("INPUT") && nextV.isRunValAsked()  && !nextV.isUseInitialize() && !nextV.isNeverAsk()) vestiamotiTest = true;
							else { StrLike Like = new StrLike();
							Like.setStr(ieType,"[" + nextV.getName() + "]");
							if (Like.isLike()) vestiamotiTest = true;
						}
						if (vestiamotiTest && nextV.HasAValue(true) )  fillScreen(nextV, htmlTemplate,ignoreLabels,addValues,iStack,oCStack-1," ");
					}
				}
				// Resume so EACH_END is the next piece read; with no EACH_END, the template ends
				// here.
				i = (oCStack == -1) ? vars.length: oCStack - 1;
				line = "        ";
			}
			//Parse each VARIABLE in template
			String oStr = ParseStr(line, false, 2);

			if (!ignoreLabels || (ignoreLabels && FAAE) ) {
        		String x = stripComment(oStr);
        		if (x.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + x;
			}
			
		}
		// With no undo point, the ~UNDO control is marked disabled.
		if (UndoAtPt <= 0) { TmpltRetStr = replace(TmpltRetStr,"\"~UNDO\"","\"~UNDO\" disabled "); }
    // on the first screen disable restart
    if (firstScr) TmpltRetStr = replace(TmpltRetStr,"\"~RESTART\"","\"~RESTART\" disabled ");
	}
    
    private int collectAsk(int iStart, String[] vars, Variable vAsk, String currLine) {
		int k=0;
		int h= 0;
		String oStr = "";
		int q = 0;
		String oClose = "";
		
		String vAskDefAns = "";
		if (vAsk == null) vAskDefAns = ""; else {vAskDefAns = vAsk.getName(); vAsk.FindVarNumber();

			if (vAsk.getDefaultValue().length() > 0 && vAsk.getVType() == Variable.CONTINUOUS) vAskDefAns = vAsk.getDefaultValue();
		}
		int iStartOfCmd = 0;
		int iEndOfCmd = 0;
        String line = "";
		int whichDLValue = 1;
		try {
			int iStartApp = 0;

			for (k = iStart; k < vars.length; k++) { 
				if (k == iStart) line = currLine; else line = vars[k];
				
				// A nested ASK ends collection; the caller resumes just after the outer ASK piece.
				if ( (line.substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK"))&& k != iStart) {
					ShowTrace("ERROR: GARVEZO_ASK command found within another GARVEZO_ASK ");
					return iStart + 1;
				}
				
				if ( (line.substring(4).trim().toUpperCase().startsWith("ASK_END")) ) {
					return k;
				}
				
				if ( line.substring(4).trim().toUpperCase().startsWith("VALUE ") ) {
					iStartOfCmd = line.toUpperCase().indexOf("VALUE ");
					iEndOfCmd = line.indexOf("-->");
					
					// if this VALUE number is greater than the num of values then skip to the next VALUE, ASK_END or GARVEZO_ASK
					try {if 	(iEndOfCmd >0) { whichDLValue = new Long( line.substring(iStartOfCmd+5,iEndOfCmd).trim()).intValue();
						// The value number is past the variable's value count, so pieces up to the
						// next VALUE, ASK_END or GARVEZO_ASK are dropped.
						if (whichDLValue > vAsk.getSLDLNumValues()) {
								// jump to next VALUE
								for (int l= k + 1; l < vars.length; l++) { if (vars[l].length() > 5) if 
									(vars[l].substring(4).trim().toUpperCase().startsWith("VALUE ") || vars[l].substring(4).trim().toUpperCase().startsWith("ASK_END") || vars[l].substring(4).trim().toUpperCase().startsWith("GARVEZO_ASK") ) {k = l - 1; break;}}
										continue;
							}
						}
					} catch (Exception e) {}
				}

				
				if ( (vars[k].substring(4).trim().toUpperCase().startsWith("GARVEZO_REPEAT")) ) {
					int j = k+1; 
	  				for (int c = 1; c <= vAsk.getSLDLNumValues(); c++) {
	  					j = repeatBlock(k, vars, vAsk, c, true, line);
	  				}
	                line = "         ";
	                k = j;
				}
	
				
				String oStr2 = ReplaceVarParams(line,vAsk,whichDLValue,true);
				
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) ) {
					iStartOfCmd = oStr2.toUpperCase().indexOf("GARVEZO_CMD");
					iEndOfCmd = oStr2.indexOf("-->");
					if (iEndOfCmd > 0) {
						API_DoCmd(oStr2.substring(iStartOfCmd+10,iEndOfCmd).trim());
						oStr2 = ReplaceVarParams(line,vAsk,whichDLValue,true);
					}
				}
				
				// process GARVEZO_IF
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))  ) {
					int j2 = processIf(k, vars, vAsk, oStr2);
					if (j2 != k) {k = j2 - 1; continue; }
				}

				// drop a leading comment tag from the line
				String xPar = stripComment(oStr2);
				if (xPar.length() > 0) this.TmpltRetStr = TmpltRetStr + " " + xPar;
			}
		} catch (Exception e) {
			ShowTrace("ERROR: Error building HTML screen for [" + vAsk.getName() + "]");
		}
		
		return iStart + 1;
		
	}
    
    // return the text after a leading <!-- ... --> tag, trimmed
    private String stripComment(String ret) {
	if (ret.trim().startsWith("<!--")) {
	    int i = ret.indexOf("-->");
	    if (i > 0) {
		// For "<!-- X -->abc" this gives "abc"; a tag with nothing after it gives "".
		if (i + 3 < ret.length()) return ret.substring(i + 3).trim();
		return "";
	    }
	}
	return ret.trim();
    }
    
    private int repeatBlock(int iStart, String[] vars, Variable vAsk, int oValueNum, boolean addValues, String currLine) {
		int k=0;
		int h= 0;
		int eStack = 0;
		
		int iStartOfCmd = 0;
		String oString = "";
		int iEndOfCmd = 0;
		String fixedLine = "";
        String line = "";
		String vAskDefAns = "";
		if (vAsk == null) vAskDefAns = ""; else {vAskDefAns = vAsk.getName(); vAsk.FindVarNumber();

			if (vAsk.getDefaultValue().length() > 0 ) {
				if (vAsk.getVType() ==Variable.STATICLIST || vAsk.getVType() ==Variable.DYNAMICLIST) {
					if (vAsk.FindValueNumArray(vAsk.getDefaultValue()) != null) {
					    int defValueNum = vAsk.FindValueNumArray(vAsk.getDefaultValue())[0];
					}
				} else vAskDefAns = vAsk.getDefaultValue();
			}
		}
		
		k = iStart + 1;
		try {
			for (k = iStart; k < vars.length; k++) { 
				if (k == iStart) line = currLine; else line = vars[k];
				// Returns the piece before REPEAT_END, so the caller's loop increment moves onto
				// REPEAT_END.
				if ( (line.substring(4).trim().toUpperCase().startsWith("REPEAT_END")) ) 
					return k - 1;
				
				String oStr2 = ReplaceVarParams(line,vAsk,oValueNum,addValues);
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_CMD")) ) {
					iStartOfCmd = oStr2.toUpperCase().indexOf("GARVEZO_CMD");
					iEndOfCmd = oStr2.indexOf("-->");
					if (iEndOfCmd > 0) {
						API_DoCmd(oStr2.substring(iStartOfCmd+10,iEndOfCmd).trim());
						oStr2 = ReplaceVarParams(line,vAsk,oValueNum,addValues);
					}
				}
			
				// Process the GARVEZO_IF stmt
				if ( (oStr2.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF"))) {
					int j2 = processIf(k, vars, vAsk, oStr2);
					if (j2 > k  ) {k = j2 - 1; continue; }
				}
			
				// Unlike the other paths, repeated pieces are appended with no separating space
				// and without stripComment, so their comment tags stay in the output.
				this.TmpltRetStr = this.TmpltRetStr + oStr2;
			}
		} catch (Exception e) {
			ShowTrace("ERROR:  Error handling GARVEZO_REPEAT for [" + vAsk.getName() + "]");
		}
		// Without REPEAT_END this is vars.length, which ends the caller's loop, or the index where
		// an exception stopped the block.
		return k;
		
	}
    
}
