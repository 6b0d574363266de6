package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//****************************************************************************/
//*                                                                          */
//*  Class:           SLVarValue                                             */
//*                                                                          */
//*  Description:     Defines a single value for an SL variable, with a      */
//*					 short name and full text entries [1]-[5]		*/
//*                                                                          */
//****************************************************************************/
public class SLVarValue implements Serializable
{
	private String		shortText = null;			// Unique short name (kernel)
	private String[]	fullText = new String[6];	// Fulltext (display) [1]-[5]
	private String		sqlCall;					// Retrieve answers via this call
	private String		srvAltValueText;			// Val to use instead of short
	private boolean		srvUseAltTextInstead;		// Use alt text instead of short
	private boolean		selected;					// Selected (server)

	/**
	 * Leaves every field null or false, but the alternative text empty, as a value read with no
	 * alternative text has it; slot 0 of fullText is not set here.
	 */
	public SLVarValue()
	{
		for (int i=1; i<=5; i++) fullText[i]=null;
		sqlCall=null;
		srvAltValueText="";
		srvUseAltTextInstead=false;
		selected=false;
	}

//****************************************************************************/
//*                                                                          */
//*  Method:           setXX and getXX                                       */
//*                                                                          */
//*  Description:     Data member setting/returning methods.                  */
//*                                                                          */
//****************************************************************************/

public void setShortText(String toThis) {shortText = toThis;}
public String getShortText() {return shortText;}
/**
 * Valid indexes are 0-5 by array size, with 1-5 the documented ones; 6 or more throws
 * ArrayIndexOutOfBoundsException.
 */
public void setFullText(int index,String toThis) {fullText[index] = toThis;}
/**
 * Returns the internal array, so a caller writing to it changes this object.
 */
public String[] getFullText(){return fullText;}
public void setSQLCall(String toThis) {sqlCall = toThis;}
public String getSQLCall() {return sqlCall;}
public void setSrvAltValueText(String toThis) {srvAltValueText = toThis;}
public String getSrvAltValueText() {return srvAltValueText;}
/**
 * Nothing ties this flag to srvAltValueText; it can be true while that text is still null.
 */
public void setSrvUseAltTextInstead(boolean toThis) {srvUseAltTextInstead = toThis;}
public boolean getSrvUseAltTextInstead() {return srvUseAltTextInstead;}
public void setSelected(boolean toThis) {selected = toThis;}
public boolean isSelected() {return selected;}

//****************************************************************************/
//*                                                                          */
//*  Method:           readObject                                            */
//*                                                                          */
//*  Description:     Serialize input                                         */
//*                                                                          */
//****************************************************************************/

    void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // defaultReadObject restores all fields including the fullText array. With no
        // serialVersionUID declared, the id is computed from the class shape, so changing fields
        // or methods stops previously stored objects from loading.
        ois.defaultReadObject(); 
    }
    
//****************************************************************************/
//*                                                                          */
//*  Method:           writeObject                                           */
//*                                                                          */
//*  Description:     Serialize output                                        */
//*                                                                          */
//****************************************************************************/

    void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.defaultWriteObject();
    }

}  // End class
