package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class AskedData implements Serializable  {

	//the value that is chosen as the answer or other text asked
	private String strValue;
	//list of choices made
	private boolean[] sldlData;
	//Date asked
	private Date dateValue;

	//flag determines if the data was asked this session or loaded from file
	private boolean hasBeenAsked;

    //Methods used when serializing this class
	void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException {
		stream.defaultReadObject();
	}

	void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	public AskedData(){
		strValue = "";
		sldlData = null;
		hasBeenAsked = false;
	}

	public void setStrValue(String val) {
		strValue = val;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setHasBeenAsked(boolean val){
		hasBeenAsked = val;
	}

	public boolean getHasBeenAsked(){
		return hasBeenAsked;
	}

	public void setSLDLdata(int i, boolean val) {
		sldlData[i] = val;
	}

	public boolean getSLDLdata(int i) {
		return sldlData[i];
	}

	public void AllocateSLDLdata(int numSlot) {
		sldlData = new boolean[numSlot];
	}

	public void setDateValue(Date val){
		dateValue = val;
	}

	public Date getDateValue(){
		return dateValue;
	}

}
