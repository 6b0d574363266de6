package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

public class Runtime extends Applet implements MouseListener,KeyListener
       {    
       MouseListener MouseEars;

       // BuildComplexTEXTPanel() vars
    Panel [] scrPanel;
    int numPanel;
    // ************************************************************************************
    // Replaces every occurrence of a character with a string
    private String _$5078 (String src, char oldCh, String newCh)
       {
       int idx;
       String pre;
       String post;
       String sorc=src;
       
       idx = sorc.indexOf(oldCh);
       while (idx > -1)
         {
         pre = sorc.substring(0,idx);
         post = sorc.substring(idx+1);
         sorc=pre+newCh+post;
         idx = sorc.indexOf(oldCh);
         }
       return sorc;
       }
    // ************************************************************************************
    public void BuildComplexTEXTPanel(  String strText,
                                        String strFormat,
                                        String strName,
                                        int iWidth,
                                        int iPad,
                                        Panel panel)
   {
   VerticalFlowLayout TBPVL = new VerticalFlowLayout (0, 0,0, true,true);
   int iLine=0;
   int iLifeLink=-1;
   String strAfter="";
   String strRest;
   int idx;
   JPGimage imgPage=null;
   String sURL="";
   char[] charArray;
   FontMetrics fmLocal=null;
   int iPlace;
   int i;
   String strWip;
   String strLocal=new String("");
   boolean bWrap;
   Label lblAny;
   int iWidMax;
   int iAnchor;
   String strSection;
   String strTail=new String("     ");
   Long lxxx;
   TextArea taText;
   
   Font fd;
   // Default usable line width leaves 150 pixels of margin, e.g. iWidth 600 gives 450; a positive
   // WIDTH= in the format overrides it.
   iWidMax=iWidth-150;
   // format string if necessary
   strRest=ParseStr(strText, false, 2);      
   // Empty text becomes two spaces so the loop below still runs and emits one row.
   if (strRest.length()==0) strRest="  ";
   
   _$3794(TBPVL,strFormat,"");
   // A negative iPad keeps the gap the format set.
   if (iPad > -1) TBPVL.setHgap(iPad);
   panel.setLayout(TBPVL);
   _$3436(panel,strFormat);
   Panel TBLRow=new Panel();
   FlowLayout TBLRowLO=new FlowLayout(FlowLayout.LEFT,0,0);
   TBLRow.setLayout(TBLRowLO);
   // Every row panel is recorded in scrPanel, so the array must have room for each row this method
   // creates.
   scrPanel[numPanel++]=TBLRow;
   _$3794(TBLRowLO,strFormat,"");
   TBLRowLO.setHgap(0);

   String strSelect = "";
   if (strName.length() > 0)
       strSelect = new String(strName).trim();
              
   strRest=new String (strRest);
   while (strRest.length() > 0)   // process "request"
         {
         strWip=strRest;
         // strRest stays empty unless a closing tag is found, so an unclosed <A or <IMG is shown
         // as plain text and ends the loop.
         strRest=strAfter="";
         strSection="";
         
         // Whichever of <A and <IMG comes first splits off the plain text before it.
         iAnchor=strWip.indexOf("<A");
         iLifeLink=strWip.indexOf("<IMG");
      
         if ((iAnchor > -1) && ((iLifeLink==-1) || (iAnchor < iLifeLink)))
            {
            strAfter="</A>";
            idx=strWip.indexOf(strAfter,iAnchor);
            if (idx > -1)
               {
               strRest=strWip.substring(idx+strAfter.length());
               // Skips "<A"; the section holds attributes and link text, e.g. HREF="x.html">Go.
               strSection=strWip.substring(iAnchor+2,idx).trim();
               strWip=strWip.substring(0,iAnchor);
               }
            }
         else if ((iLifeLink>-1) && ((iAnchor==-1) || (iLifeLink<iAnchor)))
                 {
                 strAfter=">";
                 idx=strWip.indexOf(strAfter,iLifeLink);
                 if (idx > -1)
                    {
                    strRest=strWip.substring(idx+strAfter.length());
                    // Skips "<IMG"; the section holds its attributes, e.g. SRC="a.jpg".
                    strSection=strWip.substring(iLifeLink+4,idx).trim();
                    strWip=strWip.substring(0,iLifeLink);
                    }
                 }

     // --------------------------- BUILD STATIC TEXT
           if ((strFormat.toUpperCase().indexOf("TEXTAREA")>-1) && (strWip.length()>0))
                  {
                  taText=_$5344(strWip,strFormat);
                  TBLRow.add(taText);
                  if (strSelect.length() > 0)
                     {
                     taText.setName(strSelect);
                     taText.addMouseListener(MouseEars);
                     }
                  strWip="";
                  panel.add(TBLRow);
                  TBLRow=new Panel();
                  TBLRow.setLayout(TBLRowLO);
                  scrPanel[numPanel++]=TBLRow;
                  iLine=0;
                  }

           // Uses the last WIDTH= in the format; substring(6) skips "WIDTH=", so "WIDTH=300 BOLD"
           // gives 300. Text that is not a number throws from new Long.
           int iWid=strFormat.toUpperCase().lastIndexOf("WIDTH=");
           if (iWid > -1)
            {
            strLocal=strFormat.substring(iWid).trim();
            int iSpace = strLocal.indexOf(" ");
            if (iSpace > -1)
                strLocal = strLocal.substring(6,iSpace);
            else strLocal = strLocal.substring(6);
            lxxx=new Long(strLocal);
            if (lxxx.intValue() > 0)
               iWidMax=lxxx.intValue();
             }
         fd=new Font("Sanserif",Font.PLAIN,10);
         lblAny=new Label("x");
         lblAny.setFont(fd);
         _$4523(lblAny,strFormat);
         // Metrics come from a probe label carrying the same format, so widths match the labels
         // built below.
         fmLocal=lblAny.getFontMetrics(lblAny.getFont());

         // lay out the text one line at a time, wrapping at spaces
         while (strWip.length() > 0)
               {
               charArray = strWip.toCharArray();
               strLocal = "";
               
               // measure next word; prepare to wrap if necessary
               i           = 0;
               // 32 is the space character; with no space, iPlace 0 makes the loop below measure
               // an empty prefix.
               iPlace      = strWip.indexOf(32,i);
               if (iPlace == -1) iPlace = 0;
               bWrap       = false;
               // Wrapping happens only when the whole remaining text is wider than what is left of
               // the current row.
               if (fmLocal.charsWidth(charArray,0,strWip.length()) > iWidMax - iLine)
                                                 bWrap = true;

               if (bWrap)
                  {
                  // Moves i to the last space whose prefix still fits the row.
                  while (fmLocal.charsWidth(charArray,0,iPlace) <= iWidMax - iLine)
                        {
                        i=iPlace;
                        iPlace=strWip.indexOf(32,i+1);
                        if (iPlace > -1)
                            fmLocal.charsWidth(charArray,0,iPlace);
                        else break;
                        }

                  // text up to the last space that still fits
                  strLocal = strWip.substring(0,i);
                  // i+1 drops the space at the break.
                  strWip   = strWip.substring(i+1);
                  }
               else
                  {
                  strLocal = strWip;
                  strWip   = "";
                  }
               lblAny = new Label (strLocal,Label.CENTER);
               fd=new Font("Sanserif",Font.PLAIN,10);
               lblAny.setFont(fd);
               _$4523(lblAny,strFormat);
               lblAny.doLayout();
               TBLRow.add(lblAny,-1);
               if (strSelect.length()>0)
                  {
                  lblAny.setName(strSelect);
                  lblAny.addMouseListener(MouseEars);
                  }
               // A wrapped line closes its row; otherwise the width is kept so a following link or
               // image continues on the same row.
               if (bWrap)
                  {
                  panel.add(TBLRow);
                  TBLRow=new Panel();
                  scrPanel[numPanel++]=TBLRow;
                  iLine=0;
                  TBLRow.setLayout(TBLRowLO);
                  }
               else iLine+=fmLocal.stringWidth (strLocal);
                 
               }
           
            if (strSection.length() > 0)
               {
               strLocal=strSection;
               if (strLocal.substring(0,5).equalsIgnoreCase("HREF="))   // link follows
                 {
                 strLocal=strLocal.substring(5).trim();
                 iAnchor=strLocal.indexOf('"');
                 sURL="";
                 if (iAnchor > -1)
                    {
                    idx=strLocal.indexOf('"',iAnchor+1);
                    if (idx > -1)
                       {
                       sURL=strLocal.substring(iAnchor+1,idx);
                       strLocal=strLocal.substring(idx+1);
                       strLocal=strLocal.trim();
                       }
                   }

                 // Only a quoted URL followed by '>' produces a link.
                 if (sURL.length() > 0)   // well formed string up to this point?
                    {
                    if (strLocal.charAt(0) == '>')
                       {
                       // Five trailing spaces make sure the four-character check below has enough
                       // characters even for short link text; they are trimmed again before use.
                       strLocal=strLocal.substring(1).trim()+strTail;
                       if (strLocal.substring(0,4).equalsIgnoreCase("<IMG"))
                           {
                           strLocal=strLocal.trim();
                           
                           // The image path is the first quoted value inside the IMG tag.
                           iAnchor=strLocal.indexOf('"');
                           if (iAnchor > -1)
                              {
                              idx=strLocal.indexOf('"',iAnchor+1);
                              if (idx > -1)
                                 {
                                 strLocal=strLocal.substring(iAnchor+1,idx);
                                 strLocal=strLocal.trim();
                                 try {
                                     imgPage=new JPGimage(strLocal,true,this);
                                     TBLRow.add(imgPage);
                                     // The image carries the link URL and the shared mouse
                                     // listener.
                                     imgPage.SetLink(sURL);
                                     imgPage.addMouseListener(MouseEars);
                                     iLine+=imgPage.getMyWidth();
                                     }
                                 catch (Exception e) {ShowTrace("ERROR: Can't find or add image "+strLocal);}
                                 }
                              }
                           }
                     else
                           {
                           strLocal=strLocal.trim();
                           lblAny= new Label (strLocal,Label.CENTER);
                           fd=new Font("Sanserif",Font.PLAIN,10);
                           lblAny.setFont(fd);
                           _$4523(lblAny,strFormat);

                           // Link text is never split; if it does not fit, it starts a new row.
                           if (fmLocal.stringWidth(strLocal) > iWidMax - iLine)
                              {
                              panel.add(TBLRow);
                              TBLRow=new Panel();
                              TBLRow.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
                              scrPanel[numPanel++] = TBLRow;
                              iLine=0;
                              }
   
                           TBLRow.add(lblAny);
                           iLine+=fmLocal.stringWidth (strLocal);
                           lblAny.setForeground(Color.blue);
                           // Blue marks the label as a link, and its component name holds the URL.
                           lblAny.setName(sURL);
                           lblAny.addMouseListener(MouseEars);                       
                           }
                       }
                    }
                 }
                else if (strLocal.substring(0,3).equalsIgnoreCase("SRC"))
                        {
                        iAnchor=strLocal.indexOf('"');
                        if (iAnchor > -1)
                           {
                           idx=strLocal.indexOf('"',iAnchor+1);
                           if (idx > -1)
                              {
                              strLocal=strLocal.substring(iAnchor+1,idx);
                              strLocal=strLocal.trim();
                              try {
                                  imgPage=new JPGimage(strLocal,true,this);
                                  TBLRow.add(imgPage);
                                  iLine+=imgPage.getMyWidth();
                                  }
                              catch (Exception e) {ShowTrace("ERROR: Can't find or add image "+strLocal);}
                              }
                          }
                         }
                 }
                 
           }
         
   // Adds the last, partly filled row.
   panel.add(TBLRow);

    return;
    }
     
    // Builds a TextArea from the TEXTAREA=rows,cols,wrap,scroll format option
    private TextArea _$5344(String strWip, String strFormat)
       {
       int rows=5;
       int cols=50;
       int wrap=0;
       int scroll=0;
       int lposa, lpos;
       String fsxxx;
       int aOn;
       TextArea taText;
       Long lxxa;
       
       lposa = strFormat.lastIndexOf("TEXTAREA=");
       if (lposa > -1)
          {
          fsxxx = strFormat.substring(lposa+9);
          lpos = fsxxx.indexOf(',');
          if (lpos > -1)
             {
             lxxa = new Long(fsxxx.substring(0,lpos));
             rows = lxxa.intValue();
             fsxxx = fsxxx.substring(lpos+1);
             lpos=fsxxx.indexOf(',');
             if (lpos > -1)
                {
                lxxa = new Long(fsxxx.substring(0,lpos));
                cols = lxxa.intValue();
                fsxxx = fsxxx.substring(lpos+1);
                lpos=fsxxx.indexOf(',');
                if (lpos > -1)
                   {
                   String wrXX=fsxxx.substring(0,lpos);
                   if (wrXX.equalsIgnoreCase("TRUE")) wrap = 1;
                   // scroll is everything after the third comma, so it counts as TRUE only when it
                   // ends the format string.
                   String scrXX=fsxxx.substring(lpos+1);
                   if (scrXX.equalsIgnoreCase("TRUE")) scroll = 1;                   
                   }
                }
             }
          }
        // Values are the AWT TextArea constants: 0 both scrollbars, 1 vertical only, 2 horizontal
        // only, 3 none.
        aOn=3;
        if (wrap == 1) aOn=2;
        if (scroll == 1) aOn=1;
        if ((wrap == 1) && (scroll == 1)) aOn=0;
        
        taText=new TextArea(strWip,rows,cols,aOn);
        Font fd=new Font("Sanserif",Font.PLAIN,10);
        taText.setFont(fd);    
        _$4523(taText,strFormat);
        return taText;
        }

   }
