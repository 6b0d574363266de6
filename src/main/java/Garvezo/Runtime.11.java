package Garvezo;

import java.applet.Applet;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

/**
 * Applet that fills screen templates from variables and applies the GARVEZO_IF blocks in them.
 */
public class  Runtime extends Applet implements MouseListener,KeyListener
{
boolean EmulateServlet=false;
String  garvezo_server_value="/GARVEZO/corvidsr";
String garvezo_link_base_value="";
boolean DispCurrentValue=false;

// Returns the line to continue from: the GARVEZO_IF line when its expression is true,
// otherwise the matching END_IF/IF_END line
private int findIfEnd(int startIndex, String[] page, Variable var, String line0) {
  try {
    for (int z=startIndex; z<page.length; z++) {
      String line = (z == startIndex) ? line0 : page[z];


      // substring(4) skips the leading "<!--" that split() leaves on each piece, so only comments
      // that begin with GARVEZO_IF count.
      if (line.length() > 5 && line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {

        int l=line.toUpperCase().indexOf("GARVEZO_IF");
        int epi=line.indexOf("-->");
        if (epi<0)  {ShowTrace("ERROR: No closing --> found for GARVEZO_IF"); return startIndex+1;}

        String expr=line.substring(l+9, epi).trim();
        boolean haveVarValue=false;
        if (expr.indexOf("[.")>-1)  {
          haveVarValue=true;
        }
        if (expr.toUpperCase().indexOf("VARIABLE_VALUE_")>-1)  {
          haveVarValue=true;
        }

        // An expression that reads a value through "[." or VARIABLE_VALUE_ cannot be judged yet,
        // so its block is always kept.
        if (haveVarValue == true) {
          expr="1>0";
        }

        // An expression naming the variable whose screen is being built is forced false, so the
        // screen does not depend on itself.
        if (var != null) {
          if (expr.toUpperCase().indexOf("["+var.getName().toUpperCase()) > -1) {
            ShowTrace("Warning: Recursive call.  [" + var.getName() + "] used in GARVEZO_IF to build screen for [" + var.getName() + "]");
            expr="0>1";
          }
        }

        Expr ei = new Expr(this);
        ei.setStr(expr, null);


        ei.Evaluate(true, false, true);
        if (ei.isBValue()) {
          return z;
        } else {
          // The level counts nesting, so an inner GARVEZO_IF needs its own END_IF or IF_END before
          // the outer block can close.
          int level=1;
          for (int dd=z+1; dd<page.length; dd++) {
           if (page[dd].length() > 5) {
            if (page[dd].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
              level++;
            } else {
              if (page[dd].substring(4).trim().toUpperCase().startsWith("END_IF") || page[dd].substring(4).trim().toUpperCase().startsWith("IF_END")) {

                String line2 = page[dd];

                int r = line2.indexOf("-->");

                level--;

              }

            }

            if (level == 0) {
              return dd;
            }
           }

          }

        }
      }
    }
  }
  catch (Exception e) {ShowTrace("ERROR: Error handling GARVEZO_IF");}
  // Reached when no GARVEZO_IF is found, its end is never found, or an exception occurs.
  return page.length;
}
  // Removes the blocks of GARVEZO_IF comments whose expression is false
  private String applyIfBlocks(String page, String varName) {
    try {
      // Each piece after the first starts with "<!--", so a GARVEZO_IF or END_IF comment always
      // opens its piece.
      String[] lines=split(ParseStr(page,false,2), "<!--");
    for (int y=0;y<lines.length;y++) {
      String line=lines[y];
      if (line.length() > 5 && line.substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {

        int l=line.toUpperCase().indexOf("GARVEZO_IF");
        int epi=line.indexOf("-->");
        if (epi<0)  {ShowTrace("ERROR: No closing --> found for GARVEZO_IF"); return page;}

        String expr=line.substring(l+9, epi).trim();
        boolean haveVarValue=false;
        if (expr.indexOf("[.")>-1)  {
          haveVarValue=true;
        }
        if (expr.toUpperCase().indexOf("VARIABLE_VALUE_")>-1)  {
          haveVarValue=true;
        }

        if (haveVarValue == true) {
          expr="1>0";
        }

        if (varName.length()>0) {
          if (expr.toUpperCase().indexOf("["+varName.toUpperCase()) > -1) {
            ShowTrace("Warning: Recursive call.  [" + varName + "] used in GARVEZO_IF to build screen for [" + varName + "]");
            expr="0>1";
          }
        }

        Expr ei = new Expr(this);
        ei.setStr(expr, null);


        ei.Evaluate(true, false, true);
        if (ei.isBValue()) {
          // Kept block: only the GARVEZO_IF comment is dropped. Its END_IF piece is left untouched
          // and stays in the output as an HTML comment.
          line=line.substring(epi+3);
          lines[y]=line;
        } else {
          line="";
          lines[y]=line;

          int level=1;

          for (int dd=y+1; dd<lines.length; dd++) {
            if (lines[dd].length() > 5) {
              if (lines[dd].substring(4).trim().toUpperCase().startsWith("GARVEZO_IF")) {
                level++;
              } else if ((lines[dd].substring(4).trim().toUpperCase().startsWith("END_IF") || lines[dd].substring(4).trim().toUpperCase().startsWith("IF_END"))) {

                line = lines[dd];

                int r = line.indexOf("-->");
                if (r > 0) {
                  // Text after the END_IF comment belongs to the page again, so only the comment
                  // itself is removed.
                  lines[dd] = line.substring(r + 3).trim();
                }

                level--;
              }

              if (level <= 0) {
                // The outer loop resumes after the END_IF, so nothing inside the removed block is
                // evaluated.
                y=dd;
                break; // END IF found - stop loop
              } else {
                 lines[dd]="";
              }
            } else if (level>0) {
              lines[dd]="";
            }

          }
        }
      }


    }

    page="";
    for (int y=0; y<lines.length; y++) {
      page+=lines[y];
    }
    }


    catch (Exception e) {ShowTrace("ERROR: Error handling GARVEZO_IF");}
    return page;
  }
  /**
   * Case-insensitive split that keeps the delimiter at the start of every piece but the first. For
   * example, "a<!--b<!--c" gives "a", "<!--b" and "<!--c". A source that starts with the delimiter
   * gives an empty first piece.
   */
  public String [] split(String source, String findValue) {
    String [] newArray=null;
    int nextMatch=0;
    int previousMatch=0;
    int totalMatches=1;
    int f=source.toUpperCase().indexOf(findValue.toUpperCase());

    if (f==-1) { String [] newArray3=new String[1]; newArray3[0]=source; return newArray3;}
    while (f>-1) {
      f=source.toUpperCase().indexOf(findValue.toUpperCase(),f+1);
      totalMatches++;
    }
    String [] newArray2=new String[totalMatches];



    previousMatch=0;
    nextMatch=0;
    f=source.toUpperCase().indexOf(findValue.toUpperCase());
    newArray2[nextMatch]=source.substring(previousMatch,f);
    while (f>-1) {
      nextMatch++;
      previousMatch=f;
      f=source.toUpperCase().indexOf(findValue.toUpperCase(),previousMatch+1);
      if (f>-1) {
        newArray2[nextMatch]=source.substring(previousMatch,f);
      } else {
        newArray2[nextMatch]=source.substring(previousMatch);
      }
    }
    return newArray2;
}

  // Case-insensitive replacement of every occurrence of findValue
  public String replace(String source, String findValue, String replaceValue) {
    int findLength=findValue.length();
    replaceValue.length();
    if (findLength<1) return source;
    String result="";
    for (int x=0; x<source.length(); x++) {
      if (source.length() >= x+findLength) {
        if (source.substring(x, x+findLength).equalsIgnoreCase(findValue)) {
          result+=replaceValue;
          x=x+findLength-1;
        } else {
          result+=source.substring(x, x+1);
        }
      } else {
        result+=source.substring(x, x+1);
      }
    }
    return result;
  }

  // Fills the variable's placeholders in a screen template; returns the template unchanged on error
  public String ReplaceVarParams(String page, Variable var, int valueNum, boolean markValues) {
    String defaultValue="";
    int useDefault=0;
    try {
      String source=page;
      String result;
      if (garvezo_server_value.toUpperCase().startsWith("HTTP://")) {
        result=replace(source, "GARVEZO_SERVLET", garvezo_server_value+"?");
      } else {
        result=replace(source, "GARVEZO_SERVLET", "http://link ?");
      }
      if (!EmulateServlet) {
        result=replace(result, "GARVEZO_LINK_BASE", garvezo_link_base_value);
      }
      // forms are always sent with GET
      if (result.toUpperCase().indexOf("<FORM") > 0) {
        // Only these three spacings of METHOD="post" are rewritten.
        result=replace(replace(replace(result, "METHOD=\"post\"", "METHOD=\"get\""), "METHOD= \"post\"",
            "METHOD=\"get\""), "METHOD = \"post\"", "METHOD=\"get\"");
      }
      if (var != null) {
        int varNum=var.FindVarNumber();
        if (var.getDefaultValue().length() > 0 && var.getVType() == Variable.CONTINUOUS) {
          defaultValue=var.getDefaultValue();
        }
        String temp=replace(result, "VARIABLE_NAME", var.getName());
        String prefix="";
        if (temp.toUpperCase().indexOf("GARVEZO_REPLACE_") > 0) {
          // GARVEZO_REPLACE_10 first, so that GARVEZO_REPLACE_1 does not match its start
          temp=replace(temp, "GARVEZO_REPLACE_10", var.getSrvReplaceToUse(10));
          temp=replace(temp, "GARVEZO_REPLACE_1", var.getSrvReplaceToUse(1));
          temp=replace(temp, "GARVEZO_REPLACE_2", var.getSrvReplaceToUse(2));
          temp=replace(temp, "GARVEZO_REPLACE_3", var.getSrvReplaceToUse(3));
          temp=replace(temp, "GARVEZO_REPLACE_4", var.getSrvReplaceToUse(4));
          temp=replace(temp, "GARVEZO_REPLACE_5", var.getSrvReplaceToUse(5));
          temp=replace(temp, "GARVEZO_REPLACE_6", var.getSrvReplaceToUse(6));
          temp=replace(temp, "GARVEZO_REPLACE_7", var.getSrvReplaceToUse(7));
          temp=replace(temp, "GARVEZO_REPLACE_8", var.getSrvReplaceToUse(8));
          temp=replace(temp, "GARVEZO_REPLACE_9", var.getSrvReplaceToUse(9));
        }
        if (var.getUseLink() == 0) {
          temp=replace(temp, "VARIABLE_PROMPT", prefix+var.getPromptToUse());
        } else {
          temp=replace(temp, "VARIABLE_PROMPT",
              prefix+"<A HREF=\""+var.getHREFLink()+"\">"+var.getPromptToUse()+"</A>");
        }
        // The first "[." is checked for a "]" less than 25 characters on, but when it passes,
        // every "[." in the template is qualified. For example, "[.VALUE]" becomes "[name.VALUE]".
        int dot=temp.indexOf("[.");
        if (dot > 0) {
          int close=temp.indexOf("]", dot);
          if (close > 0 && close-dot < 25) {
            temp=replace(temp, "[.", "["+var.getName()+".");
          }
        }
        if (var.getVType() != Variable.STATICLIST && var.getVType() != Variable.DYNAMICLIST) {
          if (var.getVType() == Variable.COLLECTION && valueNum != -1 && valueNum < var.getRunCOLnumInList()) {
            temp=replace(replace(temp, "VARIABLE_VALUE_TEXT",
                var.dropSort(var.getRunCOLValueCol()[valueNum])), "VARIABLE_VALUE_NUM",
                new Long(valueNum).toString());
            if (temp.indexOf("VARIABLE_VALUE_SORT") > -1) {
              String colValue=var.getRunCOLValueCol()[valueNum];
              if (colValue.startsWith("#SORT=")) {
                // The search starts past the "#" at index 0, so this finds the closing "#". For
                // example, "#SORT=3#apple" gives "3".
                int end=colValue.indexOf("#", 4);
                if (end > 0) {
                  temp=replace(temp, "VARIABLE_VALUE_SORT", colValue.substring(6, end));
                }
              }
            }
          }
        } else if (valueNum != -1 && valueNum <= var.getSLDLNumValues()) {
          String altText;
          // Alternative text is used only when values are marked. It replaces the value text when
          // flagged to; otherwise it fills VALUE_EXTRA_TEXT.
          if (markValues) {
            altText=var.getSLValues()[valueNum].getSrvAltValueText();
          } else {
            altText="";
          }
          if (altText.length() > 0 && var.getSLValues()[valueNum].getSrvUseAltTextInstead()) {
            temp=replace(temp, "VARIABLE_VALUE_TEXT", altText);
          } else {
            temp=replace(temp, "VARIABLE_VALUE_TEXT", var.getValueTextToUse(valueNum));
          }
          if (altText.length() > 0 && !var.getSLValues()[valueNum].getSrvUseAltTextInstead()) {
            temp=replace(temp, "VALUE_EXTRA_TEXT", altText);
          }
          temp=replace(temp, "VARIABLE_VALUE_NUM", new Long(valueNum).toString());
          if (var.getVType() == Variable.STATICLIST) {
            temp=replace(temp, "VARIABLE_VALUE_SHORT", var.getSLValues()[valueNum].getShortText());
          }
        }
        result=ParseStr(temp, false, 2);
        if (markValues) {
          if (var.getVType() != Variable.STATICLIST && var.getVType() != Variable.DYNAMICLIST) {
            if (var.getVType() == Variable.CONTINUOUS) {
              int inputStart=result.toUpperCase().indexOf("<INPUT");
              int inputEnd;
              if (inputStart > 0) {
                inputEnd=result.indexOf(">", inputStart+5);
              } else {
                inputEnd=-1;
              }
              if (useDefault == 1) {
                int namePos=result.toUpperCase().indexOf("NAME=");
                if (namePos > inputStart && namePos < inputEnd) {
                  result=replace(result, "NAME=", "VALUE=\""+defaultValue+"\" NAME=");
                } else {
                  int namePos2=result.toUpperCase().indexOf("NAME =");
                  if (namePos2 > inputStart && namePos2 < inputEnd) {
                    result=replace(result, "NAME =", "VALUE=\""+defaultValue+"\" NAME =");
                  }
                }
              }
            }
          } else if (valueNum > 0 && valueNum <= var.getSLDLNumValues()) {
            int selected=0;
            var.getSLValues()[valueNum].getShortText();
            var.getDefaultValue();
            // Once the variable has been asked and DispCurrentValue is set, the earlier answer
            // decides the selection. Otherwise the short text is matched case-insensitively
            // against the default value.
            if (DispCurrentValue && GetAskedValues()[varNum].getHasBeenAsked()) {
              if (GetAskedValues()[varNum].getSLDLdata(valueNum)) {
                selected=1;
              }
            } else if (var.getSLValues()[valueNum].getShortText().equalsIgnoreCase(var.getDefaultValue())) {
              selected=1;
            }
            int inputStart=result.toUpperCase().indexOf("<INPUT");
            int inputEnd;
            if (inputStart > 0) {
              inputEnd=result.indexOf(">", inputStart+5);
            } else {
              inputEnd=-1;
            }
            if (selected == 1) {
              int valuePos=result.toUpperCase().indexOf("VALUE=");
              // The mark goes in only when the first VALUE= lies inside the first <INPUT ...> tag.
              // replace() then rewrites every VALUE= in the result, not just that one.
              if (valuePos > inputStart && valuePos < inputEnd) {
                // Both words are inserted so that a checkbox, a radio button and a list option
                // each see their own selection attribute.
                result=replace(result, "VALUE=", "checked selected VALUE=");
              } else {
                int valuePos2=result.toUpperCase().indexOf("VALUE =");
                if (valuePos2 > inputStart && valuePos2 < inputEnd) {
                  result=replace(result, "VALUE =", "checked selected VALUE =");
                }
              }
            }
            if (var.getNumberOfValues() == Variable.ONLYONE) {
              // A variable that allows only one value gets radio buttons, so the browser lets the
              // user choose just one.
              result=replace(result, "\"checkbox\"", "\"radio\"");
            }
          }
        }
      }
      return result;
    }
    catch (Exception e) {
      // On any exception the caller gets the unfilled template rather than a partly filled one.
      return page;
    }
  }


}
