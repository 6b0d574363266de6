package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class Runtime extends Applet implements MouseListener,KeyListener{
  boolean isStandalone = false;
  int appletWidth=700;
  MouseListener MouseEars;
  URL baseURL;

  public KBFile KB;

  Panel[] scrPanel;
  int numPanel;

  public void BuildScrVARPanel(String command, String optionList, String format, String VarText, String VarLink, String VarSort, String dfltassign, Panel parentPanel, boolean JustSizes) {
    //Builds one row panel for each variable that matches command and optionList.
    //optionList filters the variables (DISPLAY, ASKED or an expression using # for the variable name),
    //format holds the layout and font options, VarText is IMAGE=, TEXT= or FILE=,
    //VarLink is DEFAULT or a quoted link, VarSort is ASCENDING or DESCENDING for confidence variables.
    //With JustSizes set nothing is built, the strings are only parsed.
    String linkTarget = "";
    new Variable(this);
    int hasProperty = 0;
    String propertyName = "";
    JPGimage img = null;
    Panel rowPanel = new Panel();
    Panel filePanel = new Panel();
    new Panel();
    Panel collectionPanel = new Panel();
    Panel itemPanel = new Panel();
    try
    {
      // This local copy keeps the same value as the field for the whole build.
      int appletWidth = this.appletWidth;
      if (!JustSizes) {
        // The parent stacks rows vertically. It is only touched when panels are built.
        parentPanel.setLayout(new VerticalFlowLayout(0, 0, 0, true, true));
      }
      int firstVar;
      int lastVar;
      // A command in brackets names one variable. For "[Color.SHADE]" the property is "SHADE",
      // without the closing bracket. Any other command scans every variable from index 1 on.
      if (command.charAt(0) == '[') {
        Variable cmdVar = KB.FindVar(command, true, true);
        if (cmdVar == null) {
          ShowTrace("ERROR: Unknown variable in results: " + command);
          return;
        }
        firstVar = cmdVar.getIndex();
        lastVar = firstVar;
        int dot = command.indexOf('.');
        if (dot > 0) {
          hasProperty = 1;
          propertyName = command.substring(dot + 1, command.length() - 1);
        } else {
          hasProperty = 0;
        }
      } else {
        firstVar = 1;
        lastVar = KB.getVars().length - 1;
      }
      Variable[] vars = new Variable[1 + lastVar - firstVar];
      int varCount = 0;
      for (int v = firstVar; v <= lastVar; v++) {
        vars[varCount++] = KB.getVars()[v];
      }
      //1 = descending, 2 = ascending
      int sortOrder = 0;
      if (VarSort.length() > 0) {
        // "DECENDING" is accepted as well as "DESCENDING".
        if (VarSort.substring(0, 9).equalsIgnoreCase("ASCENDING")) {
          sortOrder = 2;
        } else if (VarSort.substring(0, 9).equalsIgnoreCase("DECENDING")
            || VarSort.substring(0, 10).equalsIgnoreCase("DESCENDING")) {
          sortOrder = 1;
        }
      }
      // For CONFIDENCE with a sort order, only confidence variables that already have a value are
      // kept. varCount can then be less than the array length, and only that many entries are
      // used.
      if (sortOrder > 0 && command.equalsIgnoreCase("CONFIDENCE")) {
        vars = new Variable[1 + lastVar - firstVar];
        varCount = 0;
        for (int v = firstVar; v <= lastVar; v++) {
          if (KB.getVars()[v].getVType() == Variable.CONFIDENCE && KB.getVars()[v].HasAValue(true)) {
            vars[varCount++] = KB.getVars()[v];
          }
        }
        _$6682(vars, varCount, sortOrder);
      }
      for (int v = 0; v < varCount; v++) {
        String filter = optionList;
        String fmt = format;
        String text = VarText;
        String link = VarLink;
        int promptOnly;
        // PROMPT_ONLY shows the prompt instead of the value. The check is case-insensitive.
        if (fmt.toUpperCase().indexOf("PROMPT_ONLY") > -1) {
          promptOnly = 1;
        } else {
          promptOnly = 0;
        }
        Variable var = vars[v];
        // A command that is none of these type names applies no type filter. Every variable must
        // still have a value.
        if (var.HasAValue(false)
            && (!command.equalsIgnoreCase("CONFIDENCE") || var.getVType() == Variable.CONFIDENCE)
            && (!command.equalsIgnoreCase("COLLECTION") || var.getVType() == Variable.COLLECTION)
            && (!command.equalsIgnoreCase("STATIC_LIST") || var.getVType() == Variable.STATICLIST)
            && (!command.equalsIgnoreCase("DYNAMIC_LIST") || var.getVType() == Variable.DYNAMICLIST)
            && (!command.equalsIgnoreCase("CONTINUOUS") || var.getVType() == Variable.CONTINUOUS)
            && (!command.equalsIgnoreCase("NUMERIC")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.NUMERICVAL)
            && (!command.equalsIgnoreCase("STRING")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.STRINGVAL)
            && (!command.equalsIgnoreCase("DATE")
            || var.getVType() == Variable.CONTINUOUS && var.getCNType() == Variable.DATEVAL)) {
          if (filter.length() > 0) {
            // The padding lets the 7- and 5-character prefix checks run on filters shorter than
            // the keywords.
            String padded = filter + "                    ";
            if (padded.substring(0, 7).equalsIgnoreCase("DISPLAY")) {
              if (!var.isDisplayWithResults()) {
                continue;
              }
            } else if (padded.substring(0, 5).equalsIgnoreCase("ASKED")) {
              if (!var.isRunValAsked()) {
                continue;
              }
            } else if (var.getVType() == Variable.CONTINUOUS
                && var.getCNType() == Variable.NUMERICVAL
                || var.getVType() == Variable.CONFIDENCE) {
              //the expression is enclosed by its first character
              String trimmed = padded.trim();
              char marker = trimmed.charAt(0);
              String expression = trimmed.substring(1);
              int end = expression.indexOf(marker);
              if (end > -1) {
                expression = expression.substring(0, end);
              }
              //replace each # outside of quotes with the variable's name
              boolean replaced = true;
              // Each pass replaces one # and restarts the scan, because the inserted name changes
              // the string's length and positions. A # between matching ", ' or ` quotes is never
              // replaced.
              while (replaced) {
                replaced = false;
                for (int c = 0; c < expression.length(); c++) {
                  if (expression.charAt(c) != '"' && expression.charAt(c) != '\'' && expression.charAt(c) != '`') {
                    if (expression.charAt(c) == '#') {
                      String before = expression.substring(0, c);
                      String after = expression.substring(c + 1);
                      expression = before + var.getName() + after;
                      replaced = true;
                      break;
                    }
                  } else {
                    char quote = expression.charAt(c);
                    c++;
                    // Skips to the matching closing quote. An unclosed quote skips the rest of the
                    // expression.
                    for (; c < expression.length() && expression.charAt(c) != quote; c++) {}
                  }
                }
              }
              Expr expr = new Expr(this);
              expr.setStr(expression, null);
              expr.Evaluate(false, false, false);
              // Only variables whose expression evaluates true are shown.
              if (!expr.isBValue()) {
                continue;
              }
            }
          }
          //0 = no link, 1 = variable's own link, 2 = quoted link
          int linkMode = 0;
          if (link.length() > 0) {
            if (link.substring(0, 7).equalsIgnoreCase("DEFAULT")) {
              linkMode = 1;
            } else {
              linkMode = 2;
              // The search starts at index 2, so "\"a.htm\"" gives "a.htm", while "\"\"" finds no
              // closing quote and is reported.
              int closeQuote = link.indexOf('"', 2);
              if (closeQuote > 0) {
                linkTarget = link.substring(1, closeQuote);
              } else {
                linkMode = 0;
                ShowTrace("ERROR: No closing quote on link : " + link);
              }
            }
          }
          if (!JustSizes) {
            Component label = new Label();
            if (linkMode == 2) {
              label.setName(linkTarget);
              label.addMouseListener(MouseEars);
            } else if (link.length() == 0 && var.getUseLink() > 0) {
              label.setName(var.getHREFLink());
              label.addMouseListener(MouseEars);
            }
            label.setFont(new Font("Sanserif", 0, 10));
            FlowLayout layout = new FlowLayout(0, 10, 0);
            rowPanel = new Panel();
            _$3436(rowPanel, fmt);
            // Every built panel takes the next slot in scrPanel. An overflow throws and is caught
            // by the outer handler, which stops the build.
            scrPanel[numPanel++] = rowPanel;
            _$4523(label, fmt);
            _$3794(layout, fmt, "");
            rowPanel.setLayout(layout);
          }
          if (text.length() > 0) {
            if (text.substring(0, 6).equalsIgnoreCase("IMAGE=")) {
              String rest = text.substring(6).trim();
              char marker = rest.charAt(0);
              String imageName = rest.substring(1);
              int end = imageName.indexOf(marker);
              if (end > -1) {
                imageName = imageName.substring(0, end);
              }
              if (!JustSizes) {
                try {
                  img = new JPGimage(imageName, true, this);
                } catch (Exception e) {
                  ShowTrace("ERROR: Can't find or add image " + imageName);
                }
                if (linkMode == 2) {
                  img.SetLink(linkTarget);
                  img.addMouseListener(MouseEars);
                } else if (linkMode == 1 && var.getUseLink() > 0) {
                  img.SetLink(var.getHREFLink());
                  img.addMouseListener(MouseEars);
                }
                rowPanel.add(img);
              }
            } else if (text.substring(0, 5).equalsIgnoreCase("TEXT=")) {
              String rest = text.substring(5).trim();
              char marker = rest.charAt(0);
              String body = rest.substring(1);
              int end = body.indexOf(marker);
              if (end > -1) {
                String shown = body.substring(0, end);
                if (!JustSizes) {
                  Panel textPanel = new Panel();
                  _$3436(textPanel, fmt);
                  scrPanel[numPanel++] = textPanel;
                  BuildComplexTEXTPanel(shown, fmt, link, appletWidth, -1, textPanel);
                  if (linkMode == 2) {
                    textPanel.setName(linkTarget);
                    textPanel.addMouseListener(MouseEars);
                  } else if (linkMode == 1 && var.getUseLink() > 0) {
                    textPanel.setName(var.getHREFLink());
                    textPanel.addMouseListener(MouseEars);
                  }
                  rowPanel.add(textPanel);
                } else {
                  // When only sizes are wanted, the same strings are parsed but no panel is built.
                  ParseStr(shown, false, 2);
                  ParseStr(fmt, false, 2);
                  ParseStr(link, false, 2);
                }
              }
            } else if (text.substring(0, 5).equalsIgnoreCase("FILE=")) {
              String rest = text.substring(5).trim();
              char marker = rest.charAt(0);
              String body = rest.substring(1);
              int end = body.indexOf(marker);
              if (end == -1) {
                ShowTrace("ERROR: No marking character around text: " + text);
              } else {
                String fileName = body.substring(0, end);
                try {
                  URL url;
                  // A name containing ':' is taken as a local path. A name without one is resolved
                  // against baseURL.
                  if (fileName.substring(0, 5).equalsIgnoreCase("HTTP:")) {
                    url = new URL(fileName);
                  } else if (fileName.indexOf(":") > 0) {
                    url = new URL("file:\\" + fileName);
                  } else {
                    url = new URL(baseURL, fileName);
                  }
                  // The file is read even when only sizes are wanted, so that each line can still
                  // be parsed.
                  BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                  if (!JustSizes) {
                    VerticalFlowLayout layout = new VerticalFlowLayout(0, 0, 0, true, true);
                    filePanel = new Panel();
                    _$3436(filePanel, fmt);
                    scrPanel[numPanel++] = filePanel;
                    _$3794(layout, fmt, "");
                    filePanel.setLayout(layout);
                  }
                  //one text panel for each line of the file
                  for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!JustSizes) {
                      Panel linePanel = new Panel();
                      _$3436(linePanel, fmt);
                      scrPanel[numPanel++] = linePanel;
                      BuildComplexTEXTPanel(line, fmt, link, appletWidth, -1, linePanel);
                      filePanel.add(linePanel);
                    } else {
                      ParseStr(line, false, 2);
                      ParseStr(fmt, false, 2);
                      ParseStr(link, false, 2);
                    }
                  }
                  reader.close();
                  if (!JustSizes) {
                    rowPanel.add(filePanel);
                  }
                } catch (IOException e) {
                  ShowTrace("ERROR: Not able to open file: " + text);
                } catch (SecurityException e) {
                  ShowTrace("ERROR: Security error prevented opening file: " + text);
                } catch (Exception e) {
                  ShowTrace("ERROR: Could not read file: " + text);
                }
              }
            } else if (fmt.length() > 0 && fmt.toUpperCase().indexOf("USEJPG") > -1) {
              if (!JustSizes) {
                try {
                  img = new JPGimage(var.getName(), true, this);
                } catch (Exception e) {
                  ShowTrace("ERROR: Can't find or add image " + var.getName());
                }
                if (linkMode == 2) {
                  img.SetLink(linkTarget);
                  img.addMouseListener(MouseEars);
                } else if (linkMode == 1 && var.getUseLink() > 0) {
                  img.setName(var.getHREFLink());
                  img.addMouseListener(MouseEars);
                }
                rowPanel.add(img);
                parentPanel.add(rowPanel);
              }
              continue;
            }
          } else if (hasProperty == 1 && !propertyName.substring(0, 3).equalsIgnoreCase("TOP")) {
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              // The whole command, including its property, is the reference to the value.
              promptToUse = var.GetVariableValue(command, false, false, false, false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          } else if (dfltassign.length() > 0 && !propertyName.substring(0, 3).equalsIgnoreCase("TOP")) {
            //the property to show is the first word of dfltassign
            int space = dfltassign.indexOf(' ');
            if (space == -1) {
              propertyName = dfltassign;
            } else {
              propertyName = dfltassign.substring(0, space);
            }
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              // For command "[Color]" and dfltassign "SHADE 3" this asks for "[Color].SHADE".
              promptToUse = var.GetVariableValue(command + "." + propertyName, false, false, false,
                  false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          } else {
            if (var.getVType() == Variable.COLLECTION) {
              if (!JustSizes) {
                collectionPanel = new Panel();
                scrPanel[numPanel++] = collectionPanel;
                VerticalFlowLayout layout = new VerticalFlowLayout(0, 0, 0, true, true);
                _$3794(layout, fmt, "");
                collectionPanel.setLayout(layout);
              }
              String[] items = var.GetCollectionValues(propertyName);
              if (items != null) {
                int count = items.length;
                //TOPn limits the number of items shown
                int top = fmt.indexOf("TOP");
                // The TOP check is case-sensitive. "TOP5 BOLD" gives "5", and the count is capped
                // at the number of items. A non-numeric count throws and ends the whole build.
                if (top > -1) {
                  String number = fmt.substring(top + 3);
                  int space = number.indexOf(' ');
                  if (space > -1) {
                    number = number.substring(0, space);
                  }
                  count = Long.valueOf(number).intValue();
                  if (items.length < count) {
                    count = items.length;
                  }
                }
                for (int n = 0; n < count; n++) {
                  if (!JustSizes) {
                    itemPanel = new Panel();
                    scrPanel[numPanel++] = itemPanel;
                    collectionPanel.add(itemPanel);
                  }
                  //strip a leading #SORT=...# key
                  if (items[n].length() > 6 && items[n].substring(0, 6).equalsIgnoreCase("#SORT=")) {
                    int hash = items[n].indexOf('#', 5);
                    items[n] = items[n].substring(hash + 1);
                  }
                  if (!JustSizes) {
                    // Items are 20 pixels narrower than the applet width.
                    BuildComplexTEXTPanel(items[n], fmt, link, this.appletWidth - 20, -1, itemPanel);
                  } else {
                    ParseStr(items[n], false, 2);
                    ParseStr(fmt, false, 2);
                    ParseStr(link, false, 2);
                  }
                }
              }
              if (!JustSizes) {
                rowPanel.add(collectionPanel);
                parentPanel.add(rowPanel);
              }
              // The row was already added above, so the common add at the end is skipped.
              continue;
            }
            String promptToUse;
            if (promptOnly == 1) {
              promptToUse = var.getPromptToUse();
            } else {
              promptToUse = var.GetVariableValue("[" + var.getName() + "]", false,
                  false, false, false, "", "");
            }
            if (!JustSizes) {
              Panel valuePanel = new Panel();
              scrPanel[numPanel++] = valuePanel;
              // With no link given, the variable's own link is used.
              if (link.length() == 0) {
                link = var.getHREFLink();
              }
              BuildComplexTEXTPanel(promptToUse, fmt, link, this.appletWidth, -1, valuePanel);
              rowPanel.add(valuePanel);
            } else {
              ParseStr(promptToUse, false, 2);
              ParseStr(fmt, false, 2);
              ParseStr(link, false, 2);
            }
          }
          if (!JustSizes) {
            parentPanel.add(rowPanel);
          }
        }
      }
    }
    catch (Exception ex1)
    {
      // Any exception ends the build for the remaining variables. Rows already added stay in
      // parentPanel.
      ShowTrace("ERROR:  Error building screen for command: " + command);
    }
  }

  /**
   * Run standalone, parameters come from system properties. As an applet, an absent parameter
   * gives def.
   */
  public String getParameter(String key, String def) {
    return isStandalone ? System.getProperty(key, def) :
        (getParameter(key) != null ? getParameter(key) : def);
  }

}
