/*
 * Holds one clickable rectangle as two x and two y coordinates, plus what activating it yields: a
 * numeric value or a link to display, chosen by valueOrLink. Plain setters and getters store and
 * return each field without checks, and the object is serializable with default field handling.
 */
package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//****************************************************************************/
//*                                                                          */
//*  Class:           HotSpot                                                */
//*                                                                          */
//*  Description:     Defines a left-right, top-bottom area which can be     */
//*                   activated in either URL or value manner.					*/
//*                                                                          */
//****************************************************************************/
public class HotSpot implements Serializable
{
	/**
	 * All four coordinates start at zero, so a new spot covers an empty area at the origin until
	 * its bounds are set.
	 */
	private int 		x1 = 0;						// Data members
	private int 		x2 = 0;						
	private int 		y1 = 0;						
	private int 		y2 = 0;						
	private int			valueOrLink = 0;			// 0=value, 1=link
	private int			valNum = 0;					// Value to return
	/**
	 * Starts empty rather than null, so getLink on a spot whose link was never set returns "".
	 */
	private String		link = "";					// Link to display
	
//****************************************************************************/
//*                                                                          */
//*  Method:           setXX and getXX                                       */
//*                                                                          */
//*  Description:     Data member setting/returning methods.                  */
//*                                                                          */
//****************************************************************************/

public void setX1(int toThis) {x1 = toThis;}
/**
 * The setters never order the bounds, so x1 may exceed x2, or y1 exceed y2, if they are set that
 * way.
 */
public int getX1() {return x1;}
public void setX2(int toThis) {x2 = toThis;}
public int getX2() {return x2;}
public void setY1(int toThis) {y1 = toThis;}
public int getY1() {return y1;}
public void setY2(int toThis) {y2 = toThis;}
public int getY2() {return y2;}
/**
 * Accepts any int; only 0 (value) and 1 (link) are given a meaning by the field's comment.
 */
public void setValueOrLink(int toThis) {valueOrLink = toThis;}
public int getValueOrLink() {return valueOrLink;}
/**
 * valNum and link are kept independently, so both may hold data whichever mode valueOrLink
 * selects.
 */
public void setValNum(int toThis) {valNum = toThis;}
public int getValNum() {return valNum;}
public void setLink(String toThis) {link = toThis;}
public String getLink() {return link;}

//****************************************************************************/
//*                                                                          */
//*  Method:           readObject                                            */
//*                                                                          */
//*  Description:     Serialize input                                         */
//*                                                                          */
//****************************************************************************/

    void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Fills every non-transient field from the stream with the default mechanism, nothing
        // more.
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
        // Writes the fields with the default mechanism, the counterpart of readObject above.
        oos.defaultWriteObject();
    }

}  // End class
