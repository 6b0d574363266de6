package Garvezo;

import java.io.IOException;

/**
 * Thread named after the KB file it reads; run() reads that KB, then runs it again each time an
 * undo is requested.
 */
public class ExecKBThread extends Thread
{
	public KBFile	ThreadKB;
	private Runtime	assocCLRuntime;

public ExecKBThread(String name,KBFile TheKB,Runtime corvidrt)
{
	super(name);
	ThreadKB = TheKB;
	assocCLRuntime = corvidrt;
}

/************************************************************************/
/* 			Thread run method - read KB, then run it					*/
/************************************************************************/

public void run() {

	yield();
	if (this.getName()!=null) {
		try {
			// Read errors are only traced; InitKb and the run loop still follow.
			ThreadKB.readKB(this.getName()); // Read the required KB
			}
		catch (IOException ee) {
			assocCLRuntime.ShowTrace("ERROR: Can not read file "+this.getName()); }
		catch (SecurityException se) {
			assocCLRuntime.ShowTrace("ERROR: Security restriction prevents reading file "+this.getName()+
				"  Not in CODEPATH or subdirectory?"); }
		catch (Exception ee) {
			assocCLRuntime.ShowTrace("ERROR: Problem reading file "+this.getName()); }

		try {
			ThreadKB.InitKb(); // Run the system
			assocCLRuntime.firstScr = true;
			// Entered only if doUndo is already true, and repeated while each run ends with a
			// fresh undo request and StopExec is clear.
			while (assocCLRuntime.doUndo && (!assocCLRuntime.StopExec)) {  // Undo pressed?
				assocCLRuntime.doUndo=false;
				ThreadKB.RunCmdBlock( ThreadKB.getStartingCmdBlock() );
				if (assocCLRuntime.doUndo && (!assocCLRuntime.StopExec)) { // Did we just catch an UNDO?
					if (assocCLRuntime.UndoInAsk) 	// Yes.  We were in the middle of a SCREEN?
						assocCLRuntime.UndoAtPt--; // If yes, must back up two to get prev successful scr
						
					// Restore the prev successfully stored state
					assocCLRuntime.UndoAvail--;		// 1 less undo avail
					if (assocCLRuntime.UndoAvail<0) assocCLRuntime.UndoAvail=0;

					if (assocCLRuntime.UndoAtPt<0) assocCLRuntime.UndoAtPt=0;
					assocCLRuntime.ShowTrace("Restarting system ");
					// At or below zero the spare slot UndoMaxAlloc+1 is restored and the KB
					// reinitialised; otherwise slot UndoAtPt mod UndoMaxAlloc is used, e.g.
					// UndoAtPt 7 with UndoMaxAlloc 5 restores slot 2.
					if (assocCLRuntime.UndoAtPt<=0) {
						assocCLRuntime.UndoSet[assocCLRuntime.UndoMaxAlloc+1].copyState(assocCLRuntime.KB,
							false,false);
						assocCLRuntime.KB.InitKb(); 	// AT very beginning: restart system
						assocCLRuntime.UndoAvail=0;
					} else {												// Are not yet at the beginning
						assocCLRuntime.UndoSet[assocCLRuntime.UndoAtPt % assocCLRuntime.UndoMaxAlloc].copyState(
							assocCLRuntime.KB,false,false);					// restore drop-off state
						assocCLRuntime.UndoAtPt--;
					}
				} // End UNDO detected
			}
		} catch (Exception f) {
			assocCLRuntime.ShowTrace("Run stopped by "+f.toString());
		}
		// Completely finished - turn off runningKBThread
		if (assocCLRuntime.StopExec) assocCLRuntime.doUndo=false;
		// Reached even when the run throws, because that exception is caught and traced above.
		assocCLRuntime.runningKBThread=null;
   }
  }
}
