/*
 * Loads an image named by an address or path, waits until it has loaded, and shows it at its
 * natural size on a canvas. The constructor resolves the name, blocks on a MediaTracker and turns
 * any failure into an IOException. It traces only the case where the image can't be found.
 */
package Garvezo;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class JPGimage extends Canvas {

	Image dispImg;
	Dimension prefSize;
	Dimension minSize;
	URL imageURL;
	String link;
	int myWidth;
	String msg;
	Runtime assocCLRuntime;
	
	public JPGimage(String IName,boolean errorOrWarn,Runtime corvidrt) throws IOException {
		Toolkit mytools;
		mytools = Toolkit.getDefaultToolkit();
		assocCLRuntime=corvidrt;
		
		try {
			// Names starting with HTTP: in any case are used as addresses directly; a name with no
			// colon, such as pics/a.jpg, is resolved against the runtime's base URL.
			if (IName.regionMatches(true,0,"HTTP:",0,5))
			  imageURL = new URL(IName);
			else
				// A scheme such as https: or file: is taken as an address; a drive letter
				// (C:\pics\a.jpg) as a local path.
				if (IName.indexOf(":")>0)
					imageURL = IName.indexOf(":")>1 ? new URL(IName) : new File(IName).toURI().toURL();
				else
				  imageURL = new URL(assocCLRuntime.baseURL,IName);
				}
		catch (Exception e) {throw new IOException();}
		dispImg = mytools.getImage(imageURL);
		MediaTracker t = new MediaTracker(this);
		t.addImage(dispImg,0);
		try {
			t.waitForID(0); }
		catch (Exception e) {throw new IOException();}
		// A width of -1 after loading means the image could not be read; errorOrWarn only chooses
		// the trace prefix.
		if (dispImg.getWidth(this) == -1) { // No such image
			if (errorOrWarn) msg="ERROR: ";  else msg="WARNING: ";
			msg = msg + "Can't find " + IName;
			assocCLRuntime.ShowTrace(msg);
			throw new IOException();
			}
		prefSize = new Dimension(dispImg.getWidth(this),dispImg.getHeight(this));
		myWidth = dispImg.getWidth(this);
		this.minSize = new Dimension(prefSize);
		this.repaint();
	}

	public String GetLink() {return link;}
	public void SetLink(String toThis) {link=toThis;}
	
	public Dimension getPreferredSize() {return prefSize;}
	public Dimension getMinimumSize() {return minSize;}
	public int getMyWidth() {return myWidth;}
	public void paint(Graphics g) {
		g.drawImage(dispImg,0,0,dispImg.getWidth(this),dispImg.getHeight(this),this);
	}
}
