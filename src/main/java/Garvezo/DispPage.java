/*
 * Opens a page through the applet context on its own thread, from a spec of the form page or
 * page,target. run splits off the frame name and builds a URL: first it tries the page as written,
 * then as a file path or relative to the runtime's base URL. Each step is traced.
 */
package Garvezo;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

public class DispPage extends Thread 
{
	public String PageToDisp;	
	public AppletContext AppCtx;

	Runtime assocCLRuntime;

	public DispPage() 
	{
	}

	public DispPage(AppletContext a, String sPage, Runtime CLR)
	{
	assocCLRuntime = CLR;
	AppCtx = a;
	PageToDisp = sPage;
	}
	
	public void run()
	{
String targetName;
URL		thisUrl;

	if (AppCtx==null) {
		assocCLRuntime.ShowTrace("ERROR:  NULL applet context");
		return; }
		
	// Optional target frame follows a comma
	
	int iLoc = PageToDisp.indexOf(',');
	// Splits at the first comma only, so "help.html,main" gives page "help.html" and frame "main";
	// run overwrites PageToDisp with the page part.
	if (iLoc>-1) {
		targetName = PageToDisp.substring(iLoc + 1).trim();
		PageToDisp = PageToDisp.substring(0,iLoc).trim();
	} else
		targetName = "_blank";
	
	assocCLRuntime.ShowTrace(
		"Trying to display " + PageToDisp);
		
	setPriority(Thread.NORM_PRIORITY);
		
	try {
		thisUrl = new URL(PageToDisp);
	} catch (MalformedURLException e) {
		try {
			assocCLRuntime.ShowTrace(
				"First try failed - trying alternatives");
			if (PageToDisp.indexOf("http:") > 0)
				thisUrl = new URL(PageToDisp);
			else
				if (PageToDisp.indexOf(":") > 0)
					thisUrl = new URL("file:\\" + PageToDisp);
				else
					thisUrl = new URL(assocCLRuntime.baseURL,PageToDisp);
		} catch (MalformedURLException f) {
			assocCLRuntime.ShowTrace("ERROR: Invalid URL - "+PageToDisp);
			return;
		}
	}
	assocCLRuntime.ShowTrace("DISPLAY_HTML URL found "+
		thisUrl.toString() + "  frameName=" + targetName);

		// Bring up the page
	AppCtx.showDocument(thisUrl,targetName);
	
	assocCLRuntime.ShowTrace("DISPLAY_HTML showDocument called");
	
	return;
	}	

} // End class DispPage
