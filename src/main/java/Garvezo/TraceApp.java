/*
 * Applet that collects trace messages in a text area, with a checkbox to pause ordinary tracing
 * and a case-insensitive find. processTraceMsg appends lines and findText selects matches. The
 * Find and Again buttons share the search position in SearchAtPt.
 */
package Garvezo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class TraceApp extends Applet {
	boolean isStandalone = false;
	BorderLayout borderLayout1 = new BorderLayout();
	Label label1 = new Label();
	TextArea txtTrace;
	Panel panel1 = new Panel();
	Button btnFind = new Button();
	TextField txtSearch = new TextField();
	Button btnAgain = new Button();
	String SearchStr = "";
	/**
	 * Start index for the next search; Find resets it to 0 and each hit moves it one past the
	 * hit's start, so overlapping hits are found.
	 */
	int SearchAtPt = 0;
	Checkbox cbxActive = new Checkbox();
	Label label2 = new Label();
	boolean WinActive = true;

	//Get a parameter value
	public String getParameter(String key, String def) {
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}

	//Construct the applet
	public TraceApp() {
	}

	//Initialize the applet
	public void init() {
		try  {
			// txtTrace is created only in buildLayout, so traces can be appended only after init
			// has run; layout errors are ignored.
			buildLayout();
		} catch(Exception e) {
		}
	}
	private void buildLayout() throws Exception {
		label1.setFont(new Font("Serif", Font.BOLD, 14));
		label1.setText("     Garvezo Trace");
		this.setLayout(borderLayout1);
		btnFind.setLabel("Find");
		btnFind.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnFind_actionPerformed(e);
			}
		});
		btnAgain.setLabel("Again");
		btnAgain.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnAgain_actionPerformed(e);
			}
		});
		txtSearch.setColumns(25);
		cbxActive.setLabel("Trace");
		cbxActive.setState(true);
		cbxActive.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				cbxActive_itemStateChanged(e);
			}
		});
		label2.setText("       ");
		this.add(label1, BorderLayout.NORTH);
		txtTrace = new TextArea();
		this.add(txtTrace, BorderLayout.CENTER);
		this.add(panel1, BorderLayout.SOUTH);
		panel1.add(cbxActive, null);
		panel1.add(label2, null);
		panel1.add(btnFind, null);
		panel1.add(txtSearch, null);
		panel1.add(btnAgain, null);
		// Appends an empty message, so the trace starts with a blank line.
		processTraceMsg("");
		this.doLayout();
	}

	//Get Applet information
	public String getAppletInfo() {
		return "Applet Information";
	}
	public void processTraceMsg(String sTrace) {
		if (sTrace==null) return;
		int msgp = sTrace.indexOf("ERROR:");
		// With the checkbox cleared, only messages containing ERROR: are still shown.
		if (WinActive==false && msgp<=-1) return;
		try {
			txtTrace.append(sTrace+"\n");
			// Colours the whole text area, not just this line, and it stays red for all later
			// messages.
			if (msgp>-1) txtTrace.setForeground(Color.red);
		}
		catch (Exception e) {txtTrace.append("Trace error\n");txtTrace.setForeground(Color.red);}
		}

	//Get parameter info
	public String[][] getParameterInfo() {
		return null;
	}

	void btnFind_actionPerformed(ActionEvent e) {
		SearchStr = txtSearch.getText();
		if (SearchStr.length()==0) return;
		SearchAtPt = 0;
		findText();
	}

	void findText() {
		String alltext = txtTrace.getText().toUpperCase();
		int nextLoc = alltext.indexOf(SearchStr.toUpperCase(),SearchAtPt);
		// With no further hit the caret moves to the end and SearchAtPt is left unchanged, so
		// Again repeats the same search from the same point.
		if (nextLoc < 0)
			txtTrace.select(alltext.length(),alltext.length());
		else {
			txtTrace.select(nextLoc,nextLoc+SearchStr.length());
			SearchAtPt = nextLoc+1;
		}
	}

	void btnAgain_actionPerformed(ActionEvent e) {
		findText();
	}

	void cbxActive_itemStateChanged(ItemEvent e) {
		WinActive = cbxActive.getState();
		}
}
