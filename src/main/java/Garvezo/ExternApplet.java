package Garvezo;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applet showing a label, a text field and a Return button; the label shows the applet name or the
 * last command passed to garvezoReceiveCmd.
 */
public class ExternApplet extends Applet {
	boolean isStandalone = false;
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	Label lblInput = new Label();
	TextField txtRetData = new TextField();
	Panel panel1 = new Panel();
	FlowLayout flowLayout1 = new FlowLayout();
	Button btnReturn = new Button();
	boolean running = false;
	String origName;

	//Get a parameter value
	public String getParameter(String key, String def) {
		// Standalone reads a system property; otherwise the applet parameter, falling back to def
		// when it is absent.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}

	//Initialize the applet
	public void init() {
		// Only the first init builds the layout and records origName; later calls just put the
		// current name in the label.
		if (!running)
		  {
			try  {
				buildLayout();
				}
					catch(Exception e) {
				e.printStackTrace();
				}
			origName = this.getName();
		  } else {
			lblInput.setText(this.getName());
		}
		running=true;
		}
	private void buildLayout() throws Exception {
		lblInput.setFont(new Font("Dialog", Font.BOLD, 12));
		lblInput.setText("Input");
		this.setBackground(Color.orange);
		this.setLayout(verticalFlowLayout1);
		panel1.setLayout(flowLayout1);
		btnReturn.setLabel("Return");
		btnReturn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnReturn_actionPerformed(e);
			}
		});
		this.add(lblInput, null);
		this.add(txtRetData, null);
		this.add(panel1, null);
		panel1.add(btnReturn, null);
		this.doLayout();
	}

	//Get Applet information
	public String getAppletInfo() {
		return "Applet Information";
	}

	//Get parameter info
	public String[][] getParameterInfo() {
		return null;
	}

	/**
	 * Every event routed here only resets the label to the applet name; super.processEvent is not
	 * called.
	 */
	public void processEvent(AWTEvent e) {
		this.lblInput.setText(this.getName());
		}
	public void garvezoReceiveCmd(String cmd) {
		this.lblInput.setText(cmd);
		}
	void btnReturn_actionPerformed(ActionEvent e) {
    Applet garvezo = this.getAppletContext().getApplet("GarvezoRuntime");
    garvezo.setName(txtRetData.getText()); // init hands the name back as the returned data
    garvezo.init();
    }
}
