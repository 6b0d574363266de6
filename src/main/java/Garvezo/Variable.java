/*
 * Models a variable whose value is derived by firing block nodes, taken from external sources or
 * asked of the user, in one of five kinds chosen by vType: static list, dynamic list, continuous,
 * collection or confidence. ReadVar fills its definition from a text stream with one value per
 * line, InitVar and ClearVar reset its run fields, and AssignVal parses incoming text into the
 * kind's storage. GetVariableValue drives derivation: it runs To Be commands, fires the recorded
 * block nodes, reads external sources and finally asks through the runtime, and then
 * GetStringValueOfVar formats the result by a suffix such as VALUE or COUNT. External data arrives
 * from applet parameters, from other applets on the page, or from HTTP GET and POST requests made
 * by doCGIcall. Much state is shared with the Runtime object: runtime.doUndo aborts derivation
 * when set, and the trace, display mode and asked-values table also live there.
 */
package Garvezo;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Holds both the authored definition, which ReadVar fills, and the per-run fields whose names
 * start with run, which InitVar, ClearVar and copyState reset or copy. Default serialization
 * writes all of these fields, including the runtime reference, so that object must be serializable
 * as well.
 */
public class Variable implements Serializable{

  private String name=null;
  private int index=0;
  /**
   * Kind selector, compared against STATICLIST, DYNAMICLIST, CONTINUOUS, COLLECTION and
   * CONFIDENCE. It stays -1 until ReadVar or setVType runs, and with -1 none of the kind-specific
   * branches below is taken.
   */
  private int vType=-1;
  /**
   * Kind codes stored in vType. ReadVar copies the number straight from the stream, so the stream
   * must use these same values, 0 to 4.
   */
  static int STATICLIST=0;
  static int DYNAMICLIST=1;
  static int CONTINUOUS=2;
  static int COLLECTION=3;
  static int CONFIDENCE=4;
  /**
   * Five alternative prompt texts at indexes 1 to 5, with index 0 unused. getPromptToUse picks one
   * by the key variable and passes it through runtime.ParseStr.
   */
  private String[] prompt=null;
  /**
   * Name of the key variable that picks entry 1 to 5 of the prompts, the server replacement texts
   * and the value full texts. The entry is its first selected value number for a static list, or
   * its truncated numeric value otherwise. An empty string selects entry 1 without any lookup.
   */
  private String altPromptKeyVar=null;
  /**
   * External call whose reply, when non-empty, replaces the prompt texts in getPromptToUse. Each
   * list value's own SQL call overrides its value text the same way in getValueTextToUse.
   */
  private String promptSQLCall=null;
  private int numToBeCmds=0;
  /**
   * Commands of the form IF: condition THEN: value, stored at indexes 1 to numToBeCmds.
   * processToBe parses and runs them.
   */
  private String[] toBeCmds=null;
  /**
   * Parallel to toBeCmds: an entry turns true once GetVariableValue has tried that command. Each
   * command is therefore tried at most once until InitVar or ClearVar sets the flags back to
   * false.
   */
  private boolean[] toBeDone;
  /**
   * When set and a To Be command has assigned a value, GetVariableValue skips firing the use
   * blocks.
   */
  private boolean stopDerivOnToBe=false;
  /**
   * When set, AssignVal ends with setRunFinalValue(true), which marks the value final even if that
   * call stored nothing. The early returns taken on rejected input skip this step.
   */
  private boolean finalOnAssign=false;
  /**
   * For static lists only, lets GetVariableValue pass over a node whose nodeAddsNoData(this)
   * reports true instead of firing it.
   */
  private boolean checkNodeData=false;
  /**
   * Forces the forward-derivation flag off in GetVariableValue, so no use blocks fire for this
   * variable.
   */
  private boolean noDerivation=false;
  /**
   * ReadVar fills rows 1 to 10 and columns 1 to 5, leaving row 0 and column 0 null.
   * getSrvReplaceToUse chooses the column by the key variable.
   */
  private String[][] srvReplace=null;  // [replacement][alternate text number]
  private boolean alwaysObtainValue=false;
  private boolean displayWithResults=false;
  /**
   * Together with a non-empty defaultValue, makes assignDefaultValue assign the default instead of
   * asking. It also keeps an asked value from reporting STATUS 2 in GetStringValueOfVar.
   */
  private boolean neverAsk=false;
  private String defaultValue=null;
  /**
   * Text that InitVar assigns, as weTyp 5, when useInitialize is set.
   */
  private String initialize=null;
  /**
   * Besides enabling the initial assignment, a true value makes GetVariableValue treat the value
   * as final after derivation.
   */
  private boolean useInitialize=false;
  /**
   * When set, checkVarExtSources reads the applet parameter named "[name]" if the variable still
   * has no value after its external source has been read.
   */
  private boolean checkParam=false;
  /**
   * A non-zero value enables externalDataSource in checkVarExtSources. The getter
   * isUseExternDataSource returns this int, not a boolean.
   */
  private int useExternDataSource=0;
  private String externalDataSource=null;
  /**
   * Call sent through doCGIcall after a user-input assignment (weTyp 1), when non-empty. Any reply
   * it returns only goes to the trace.
   */
  private String afterAskCall=null;
  /**
   * Selection limit mode: ONLYONE, SPECIFICLIMIT or ANYNUMBER. The initial 3 matches none of them,
   * so AssignVal enforces no limit until ReadVar supplies a mode.
   */
  private int numberOfValues=3;
  static int ONLYONE = 0;
  static int SPECIFICLIMIT = 1;
  static int ANYNUMBER = 2;
  /**
   * Upper bound on the number of selected values, used only when numberOfValues is SPECIFICLIMIT.
   */
  private int maxNumberOfValues=0;
  private int slDlNumMaxValues=0;

  /**
   * Count of list values; valid value numbers run from 1 to sldlNumValues. For a dynamic list, 0
   * means the values are not built yet, which makes AssignVal, GetVariableValue and
   * GetStringValueOfVar call setDLValueList.
   */
  private int sldlNumValues=0;  // only for static or dynamic lists
  /**
   * List values at indexes 1 to sldlNumValues. Index 0 is null after ReadVar and after
   * setDLValueList, and each entry carries its own selected flag.
   */
  private SLVarValue[] slValues=null;  // only for static or dynamic lists
  private String[] dlValues=null;

  /**
   * Source flags for dynamic lists. setDLValueList checks them in the order collection, file,
   * database, then the tabbed file named by dlMBSourceID, and the first true one wins.
   */
  private boolean dlDBSource=false;
  private boolean dlColSource=false;  // use values from a Collection Variable
  private boolean dlFileSource=false;
  private boolean dlMBSource=false;
  /**
   * URL of a tab-separated file whose first line names the columns, and the name of the column
   * whose distinct values become the list when dlMBSource is set.
   */
  private String dlMBSourceID="";
  private String dlMBColID="";

  /**
   * External call, collection variable name or URL for the matching dynamic-list source flag.
   */
  private String dlDBSourceID=null;
  private String dlColSourceID=null;  // variable name for the Collection to use to set the values
  private String dlFileSourceID=null;

  /**
   * Continuous subtype, NUMERICVAL, STRINGVAL or DATEVAL. It selects which of runCONTNumValue,
   * runCONTStringValue or runCONTDateValue holds the value.
   */
  private int cnType=0;
  static int NUMERICVAL = 0;
  static int STRINGVAL = 1;
  static int DATEVAL = 2;
  private boolean cnNumHasLowerLimit=false;
  private double cnNumLowerLimit=0;
  private boolean cnNumHasUpperLimit=false;
  private double cnNumUpperLimit=0;
  private boolean cnNumIntOnly=false;
  /**
   * Pattern checked with StrLike against string values; an empty mask skips the check.
   */
  private String cnStrMask=null;
  private boolean cnDateRequirePast=false;
  /**
   * Day limits used with the RequirePast and RequireFuture flags. AssignVal compares them,
   * converted to seconds, with the distance between the date and the assignment time.
   */
  private int cnDateDaysPast=0;
  private boolean cnDateRequireFuture=false;
  private int cnDateDaysFuture=0;

  private boolean colLoadDB=false;
  private String colUseSQL=null;
  private boolean colUseMaxLimit=false;
  private int colMaxLimit=0;
  /**
   * What AddToCollection does once colMaxLimit is reached: DROPFROMBOTTOM, DROPFROMTOP or
   * REPORTERROR. It matters only when colUseMaxLimit is set.
   */
  private int colOnMax=0;
  static int DROPFROMBOTTOM = 0;
  static int DROPFROMTOP = 1;
  static int REPORTERROR = 2;
  private boolean colDoInit=false;
  /**
   * Initial collection entries, stored from index 0 unlike the 1-based list arrays. InitVar copies
   * them into a fresh runCOLValueCol when colDoInit is set.
   */
  private String[] colInitList=null;
  private int colNumInInitList=0;

  private boolean confInpUseMin=false;
  private double confInpMinValue=0;
  private boolean confInpUseMax=false;
  private double confInputMaxValue=0;
  private boolean confInpReqInt=false;
  /**
   * Default combination mode is AVERAGE. The static field already holds 1 when this instance
   * initializer runs, even though it is declared below.
   */
  private int confCalcMode=AVERAGE;
  static int SUM=0;
  static int AVERAGE=1;
  static int INDEPPROB=2;
  static int DEPPROB=3;
  static int MULTIPLY=4;
  static int ProbMAX=5;
  static int ProbMIN=6;
  static int MICIN=7;
  private boolean confCalcUseMin=false;
  private double confCalcMinValue=0;
  private boolean confCalcUseMax=false;
  private double confCalcMaxValue=0;
  private boolean confCalcReqInt=false;
  /**
   * Lock tests at indexes 1 to confLockTestNum, each written as condition:value. CheckCONFLockTest
   * runs them after every confidence value is added.
   */
  private String[] confLockTest=null;
  private int confLockTestNum=0;

  private boolean displayAtEnd=false;
  private int useLink=0; // 1=static  2-dynamic
  private String hrefLink=null;
  private int editBoxSize=1;

  private String pendingText="";

  private String valueLink="";

  // Use for HYPERTEXT and HTML only
  private int appAskWith=1;  // 1=editbox 2=Combo 3=radio vertical 4=checkbox vertical 5=radio horiz 6=checkbox horiz, 7-imagemap, 8 - custom
  private int appLastClearsOthers=0;
  private int appLastClearState=0;
  // 0 - none, 1 - last always clears all others. 2 - all but last clears all others
  private int appArrange=1; // 1=below 2=left  3=right 4-above 5-across 6-down
  private int appNumOnLine=1; // if arrange = across
  private String imageMap="";
  private int hsCount=0;
  /**
   * Hot spots for the image-map ask mode (appAskWith 7). ReadVar creates hsCount+2 slots, with an
   * empty one at index 0 and the real ones at 1 to hsCount.
   */
  private HotSpot[] hs=null;
  private int appWidth=25;  // if Combo
  private int appRows=5;    // if Combo
  private int appUseJPG=0; // 0=none, 1=value, 2=link 3=both 4=default - imagemap
  private String appPromptFormatStr="";
  private String appValueFormatStr="";
  private String[] dispCmdBefore=null;
  private int numDispCmdBefore=0;
  private String[] dispCmdAfter=null;
  private int numDispCmdAfter=0;
  private String[] alsoAsk=null;
  private int numAlsoAsk=0;
  private String servletTemplate="";

  /**
   * Collection entries at indexes 0 to runCOLnumInList-1. Sorted entries keep a #SORT=n# prefix,
   * which dropSort removes for display.
   */
  private String[] runCOLValueCol=null;
  private int runCOLnumInList=0;
  /**
   * Usually one less than the array length (49 for 50). This keeps a spare slot for
   * AddToCollection's shift loops, which write up to index runCOLnumInList+1.
   */
  private int runCOLnumAllocated=0;
  /**
   * Confidence inputs at indexes 0 to runCONFnumInList-1. Here the allocated count equals the
   * array length.
   */
  private double[] runCONFValueCol=null;
  private int runCONFnumInList=0;
  private int runCONFnumAllocated=0;
  /**
   * Set by a passing lock test. After that, AssignVal adds no more values and CalcConfValue
   * returns runCONFLockedValue.
   */
  private boolean runCONFValueLocked=false;
  private double runCONFLockedValue=0;
  private String runCONTStringValue=null;
  /**
   * True once a continuous value has been stored. runCONTNumValue starts at 0, so without this
   * flag a stored 0 could not be told apart from no value.
   */
  private boolean runCONTvalueSet=false;
  private double runCONTNumValue=0;
  private Date runCONTDateValue;
  /**
   * Time of the latest AssignVal call, set after the redirection check. Date range checks measure
   * from it, and the TIME, TIMESTR and AGE suffixes report it. It stays null until the first
   * AssignVal, so those suffixes need an assignment first.
   */
  private Date startTime;
  private boolean runValLocked=false;
  /**
   * True when the value came from user input, an external source, a parameter or a default.
   * GetVariableValue then skips all derivation for this variable.
   */
  private boolean runValAsked=false;
  /**
   * History texts reported by HowValWasSet, kept as growable arrays: entries sit at 0 to count-1,
   * and the Alloc field holds the array length.
   */
  private String[] runValSetByToBe=null;
  private int numSetByToBe=0;
  private int setByToBeAlloc=0;
  private String[] runValSetByBlocks=null;
  private int numSetByBlocks=0;
  private int setByBlocksAlloc=0;
  /**
   * Set by AssignVal when it stores a value. GetVariableValue counts it as a reason to make the
   * value final.
   */
  private boolean runValueAssigned=false;
  /**
   * A final value stops further derivation: GetVariableValue skips its work, and its use-block
   * loop ends once this turns true.
   */
  private boolean runFinalValue=false;
  private int numUseBlocks=0;
  /**
   * Use-block references at indexes 1 to numUseBlocks, each encoded as block*10000+node. A
   * positive entry is still pending, a negative one is being fired, and 0 means done.
   */
  private long[] useBlocks=null;
  /**
   * Copy of the entries as read. InitVar and ClearVar use it to make every reference pending
   * again.
   */
  private long[] resetUseBlocks=null;
  private int blockStatus=0; // 0=not run, 1=not allowed, 2=used ok, 3=NEVERNEDED
  private int toBeStatus=0; // for To Be Cmds Status (if any are found)
  private boolean imageFound=false;

  /**
   * Shared engine state: trace output, undo and ask control, and the applet used for parameters
   * and for calls to other applets.
   */
  private Runtime runtime;


  /**
   * Only stores the runtime. prompt, slValues, useBlocks and the other arrays stay null until
   * ReadVar runs, and methods that index them need that call first.
   */
  public Variable(Runtime r)
  {
     runtime = r;
  }

  // Restores the fields through default serialization.
  void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
     stream.defaultReadObject();
  }

  // Writes the fields through default serialization.
  void writeObject(ObjectOutputStream stream) throws IOException
  {
     stream.defaultWriteObject();
  }

  public void setName(String _name) {name = _name;}
  public String getName(){return name;}
  public void setIndex(int _index) {index = _index;}
  public int getIndex() {return index;}
  public void setVType(int _vType) {vType = _vType;}
  public int getVType() {return vType;}

  public void setPrompt(String[] _prompt) {prompt = _prompt;}
  public String[] getPrompt(){return prompt;};

  public void setSrvReplace(String[][] _srvReplace) {srvReplace = _srvReplace;}
  /**
   * Returns the five alternate texts of replacement replaceNum, which runs from 1 to 10, with slot
   * 0 unused.
   */
  public String[] getSrvReplace(int replaceNum){return srvReplace[replaceNum];};

  public void setAltPromptKeyVar(String _altPromptKeyVar) {altPromptKeyVar = _altPromptKeyVar;}
  public String getAltPromptKeyVar(){return altPromptKeyVar;}

  public void setPromptSQLCall(String _promptSQLCall) {promptSQLCall = _promptSQLCall;}
  public String getPromptSQLCall()
  {
     return promptSQLCall.trim();
  }

  public void setNumToBeCmds(String _numToBeCmds) {numToBeCmds = numToBeCmds;}
  public int getNumToBeCmds(){return numToBeCmds;}

  public void setToBeCmds(String[] _toBeCmds) {toBeCmds = _toBeCmds;}
  public String[] getToBeCmds(){return toBeCmds;}

  public void setStopDerivOnToBe(boolean _stopDerivOnToBe) {stopDerivOnToBe = _stopDerivOnToBe;}
  public boolean isStopDerivOnToBe(){return stopDerivOnToBe;}

  public void setAlwaysObtainValue(boolean _alwaysObtainValue) {alwaysObtainValue = _alwaysObtainValue;}
  public boolean isAlwaysObtainValue(){return alwaysObtainValue;}

  public void setDisplayWithResults(boolean _displayWithResults) {displayWithResults = _displayWithResults;}
  public boolean isDisplayWithResults(){return displayWithResults;}

  public void setNeverAsk(boolean _neverAsk) {neverAsk = _neverAsk;}
  public boolean isNeverAsk(){return neverAsk;};

  public void setDefaultValue(String _defaultValue) {defaultValue = _defaultValue;}
  public String getDefaultValue(){return defaultValue;}

  public void setInitialize(String _initialize) {initialize = _initialize;}
  public String getInitialize(){return initialize;}

  public void setUseInitialize(boolean _useInitialize) {useInitialize = _useInitialize;}
  public boolean isUseInitialize(){return useInitialize;}

  public boolean isCheckParam() {return checkParam;}

  public void setUseExternDataSource(int _useExternDataSource) {useExternDataSource = _useExternDataSource;}
  public int isUseExternDataSource(){return useExternDataSource;}

  public void setExternalDataSource(String _externalDataSource) {externalDataSource = _externalDataSource;}
  public String getExternalDataSource(){return externalDataSource;}

  public void setAfterAskCall(String _afterAskCall) {afterAskCall = _afterAskCall;}
  public String getAfterAskCall(){return afterAskCall;}

  public void setNumberOfValues(int _numberOfValues) {numberOfValues = _numberOfValues;}
  public int getNumberOfValues(){return numberOfValues;}

  public void setMaxNumberOfValues(int _maxNumberOfValues) {maxNumberOfValues = _maxNumberOfValues;}
  public int getMaxNumberOfValues() {return maxNumberOfValues;}

  public void setSLDSLNumMaxValues(int _slDlNumMaxValues) {slDlNumMaxValues = _slDlNumMaxValues;}
  public int getSLDLNumMaxValues() {return slDlNumMaxValues;}

  public void setSLDLNumValues(int _sldlNumValues) {sldlNumValues = _sldlNumValues;}
  public int getSLDLNumValues(){return sldlNumValues;}

  /**
   * slValueNum is 1-based, matching slValues. Unlike AssignVal, this applies no limit checks.
   */
  public void SetSLValueAsSelected(int slValueNum, boolean valueTF)
  {
     slValues[slValueNum].setSelected(valueTF);
  }

  public SLVarValue[] getSLValues(){return slValues;}

  public void setDLValues(String[] _dlValues) {dlValues = _dlValues;}
  public String[] getDLValues(){return dlValues;}

  public void setDLDBSource(boolean _dlDBSource) {dlDBSource = _dlDBSource;}
  public boolean isDLDBSource(){return dlDBSource;}

  public void setDLColSource(boolean _dlColSource) {dlColSource = _dlColSource;}
  public boolean isDLColSource(){return dlColSource;}

  public void setDLFileSource(boolean _dlFileSource) {dlFileSource = _dlFileSource;}
  public boolean isDLFileSource(){return dlFileSource;}

  public boolean isDLMBSource(){return dlMBSource;}
  public String getDLMBSourceID() {return dlMBSourceID;}
  public String getDLMBColID() {return dlMBColID;}


  public void setDLDBSourceID(String _dlDBSourceID) { dlDBSourceID = _dlDBSourceID;}
  public String getDLDBSourceID() {return dlDBSourceID;}

  public void setDLColSourceID(String _dlColSourceID) { dlColSourceID = _dlColSourceID;}
  public String getDLColSourceID() {return dlColSourceID;}

  public void setDLFileSourceID(String _dlFileSourceID) { dlFileSourceID = _dlFileSourceID;}
  public String getDLFileSourceID() {return dlFileSourceID;}

  public void setCNType(int _cnType) { cnType = _cnType;}
  public int getCNType() { return cnType;}

  public void setCNNumHasLowerLimit(boolean _cnNumHasLowerLimit) {cnNumHasLowerLimit = _cnNumHasLowerLimit;}
  public boolean isCNNumHasLowerLimit() {return cnNumHasLowerLimit;}

  public void setCNNumLowerLimit(double _cnNumLowerLimit) {cnNumLowerLimit = _cnNumLowerLimit;}
  public double getCNNumLowerLimit() {return cnNumLowerLimit;}

  public void setCNNumHasUpperLimit(boolean _cnNumHasUpperLimit) {cnNumHasUpperLimit = _cnNumHasUpperLimit;}
  public boolean isCNNumHasUpperLimit() {return cnNumHasUpperLimit;}

  public void setCNNumUpperLimit(double _cnNumUpperLimit) {cnNumUpperLimit = _cnNumUpperLimit;}
  public double getCNNumUpperLimit() {return cnNumUpperLimit;}

  public void setCNNumIntOnly(boolean _cnNumIntOnly) {cnNumIntOnly = _cnNumIntOnly;}
  public boolean getCNNumIntOnly(){return cnNumIntOnly;}

  public void setCNStrMask(String _cnStrMask){cnStrMask = _cnStrMask;}
  public String getCNStrMask(){return cnStrMask;}

  public void setCNDateRequirePast(boolean _cnDateRequirePast){cnDateRequirePast = _cnDateRequirePast;}
  public boolean isCNDateRequirePast(){return cnDateRequirePast;}

  public void setCNDateDaysPast(int _cnDateDaysPast){cnDateDaysPast = _cnDateDaysPast;}
  public int getCNDateDaysPast(){return cnDateDaysPast;}

  public void setCNDateRequireFuture(boolean _cnDateRequireFuture){cnDateRequireFuture = _cnDateRequireFuture;}
  public boolean isCNDateRequireFuture(){return cnDateRequireFuture;}

  public void setCNDateDaysFuture(int _cnDateDaysFuture){cnDateDaysFuture = _cnDateDaysFuture;}
  public int getCNDateDaysFuture(){return cnDateDaysFuture;}

  public void setCOLLoadDB(boolean _colLoadDB){colLoadDB = _colLoadDB;}
  public boolean isCOLLoadDB(){return colLoadDB;}

  public void setCOLUseSQL(String _colUseSQL){colUseSQL = _colUseSQL;}
  public String getCOLUseSQL(){return colUseSQL;}

  public void setCOLUseMaxLimit(boolean _colUseMaxLimit){colUseMaxLimit = _colUseMaxLimit;}
  public boolean isCOLUseMaxLimit(){return colUseMaxLimit;}

  public void setCOLMaxLimit(int _colMaxLimit){colMaxLimit = _colMaxLimit;}
  public int getCOLMaxLimit(){return colMaxLimit;}

  public void setCOLOnMax(int _colOnMax){colOnMax = _colOnMax;}
  public int getCOLOnMax(){return colOnMax;}

  public void setCOLNumInInitList(int _colNumInInitList){colNumInInitList = _colNumInInitList;}
  public int getCOLNumInInitList(){return colNumInInitList;}

  public void setCOLDoInit(boolean _colDoInit){colDoInit = _colDoInit;}
  public boolean isCOLDoInit(){return colDoInit;}


  public void setImageFound(boolean _imageFound){imageFound = _imageFound;}
  public boolean isImageFound(){return imageFound;}

  public void setCOLInitList(String[] _colInitList){colInitList = _colInitList;}
  public String[] getCOLInitList(){return colInitList;}

  public void setCONFInpUseMin(boolean _confInpUseMin){confInpUseMin = _confInpUseMin;}
  public boolean isCONFInpUseMin(){return confInpUseMin;}

  public void setCONFInpMinValue(double _confInpMinValue){confInpMinValue = _confInpMinValue;}
  public double getCONFInpMinValue(){return confInpMinValue;}

  public void setCONFInpUseMax(boolean _confInpUseMax){confInpUseMax = _confInpUseMax;}
  public boolean isCONFInpUseMax(){return confInpUseMax;}

  public void setCONFInputMaxValue(double _confInputMaxValue){confInputMaxValue = _confInputMaxValue;}
  public double getCONFInputMaxValue(){return confInputMaxValue;}

  public void setCONFInpReqInt(boolean _confInpReqInt){confInpReqInt = _confInpReqInt;}
  public boolean isCONFInpReqInt(){return confInpReqInt;}

  public void setCONFCalcMode(int _confCalcMode){confCalcMode = _confCalcMode;}
  public int getCONFCalcMode() { return confCalcMode; }

  public boolean isCONFCalcUseMin(){return confCalcUseMin;}

  public double getCONFCalcMinValue(){return confCalcMinValue;}

  public boolean isCONFCalcUseMax(){return confCalcUseMax;}

  public double getCONFCalcMaxValue(){return confCalcMaxValue;}

  public boolean isCONFCalcReqInt(){return confCalcReqInt;}


  public String[] getCONFLockTest(){return confLockTest;}


  public HotSpot[] getHS(){return hs;}
  public int getHScount(){ return hsCount;}

  public boolean isDisplayAtEnd(){return displayAtEnd;}

  public int getUseLink(){return useLink;}

  public String getHREFLink(){ return hrefLink;}

  public int getEditBoxSize(){return editBoxSize;}

  public String getApp_PromptFormatStr(){return appPromptFormatStr;}

  public String getImageMap() { return imageMap;}

  public String getApp_ValueFormatStr(){return appValueFormatStr;}

  /**
   * useLink 1 returns hrefLink unchanged, and 2 makes it relative with a leading ./. Any other
   * value yields an empty string, not null.
   */
  public String getPrmptLink()
  {
     if (useLink==1)
	    return getHREFLink();
	 if (useLink == 2)
	    return "./" + getHREFLink();
	 return "";

  }

  public String getValueLink()
  {
     return valueLink;
  }


  public int getApp_AskWith(){ return appAskWith;}

  public int getApp_LastClearsOthers(){ return appLastClearsOthers;}

  public int getApp_LastClearState(){ return appLastClearState;}

  public void setApp_LastClearState(int _appLastClearState){appLastClearState = _appLastClearState;}

  public int getApp_arrange(){return appArrange;}

  public int getApp_NumOnLine(){ return appNumOnLine;}

  public int getApp_Width() {return appWidth;}

  public int getApp_Rows() {return appRows;}

  public int getApp_UseJPG() {return appUseJPG;}

  public String[] getAlsoAsk(){return alsoAsk;}

  public String getServletTemplate(){ return servletTemplate;}

  public String[] getDispCmdBefore(){return dispCmdBefore;}
  public int getNumDispCmdBefore(){return numDispCmdBefore;}

  public String[] getDispCmdAfter() {return dispCmdAfter;}
  public int getNumDispCmdAfter() {return numDispCmdAfter;}

  public int getNumAlsoAsk() {return numAlsoAsk;}

  public String[] getRunCOLValueCol(){ return runCOLValueCol;}
  public void setRunCOLValueCol(String[] valColNew){ runCOLValueCol = valColNew;}
  /**
   * Writes one slot only and leaves runCOLnumInList unchanged, so readers never see a slot at or
   * past the count.
   */
  public void setRunCOLValueColItem(int colNum, String colValue){ runCOLValueCol[colNum] = colValue;}

  public int getRunCOLnumInList(){return runCOLnumInList;}
  public void setRunCOLnumInList(int numNew){ runCOLnumInList = numNew;}
  public int getRunCOLnumAllocated(){return runCOLnumAllocated;}

  public void setRunCONFValueCol(double[] valColNew){ runCONFValueCol = valColNew;}
  public double[] getRunCONFValueCol(){return runCONFValueCol;}
  public int getRunCONFnumInList(){return runCONFnumInList;}
  public int getRunCONFnumAllocated(){return runCONFnumAllocated;}


  /**
   * Traces and stores the text but does not touch runCONTvalueSet; AssignVal sets that flag
   * itself.
   */
  public void setRunCONTStringValue(String _runCONTStringValue)
  {
     runtime.ShowTrace("Assigning [" + getName() + "] = " + _runCONTStringValue);
     this.runCONTStringValue = _runCONTStringValue;
  }
  public boolean isrunCONTvalueSet(){return runCONTvalueSet;}

  public String getRunCONTStringValue(){return runCONTStringValue;}

  public void setRunCONTNumValue(double _runCONTNumValue)
  {
     runtime.ShowTrace("Assigning [" + getName() + "] = " + _runCONTNumValue);
     this.runCONTNumValue = _runCONTNumValue;
  }
  public double getRunCONTNumValue(){return runCONTNumValue;}

  public Date getRunCONTDateValue(){return runCONTDateValue;}

  public void setRunValLocked(boolean _runValLocked) {this.runValLocked = _runValLocked;}
  public boolean isRunValLocked(){return runValLocked;}

  public void setRunValueAssigned(boolean _runValueAssigned) {this.runValueAssigned = _runValueAssigned;}
  public boolean isRunValueAssigned(){return runValueAssigned;}

  public void setRunCONFLockedValue(double _confLockedValue) {this.runCONFLockedValue = _confLockedValue;}
  public boolean getRunCONFValueLocked(){ return runCONFValueLocked;}
  public double getRunCONFLockedValue(){return runCONFLockedValue;}

  public void setRunValAsked(boolean _valAsked) {this.runValAsked = _valAsked;}
  public boolean isRunValAsked(){return runValAsked;}

  public void setRunValSetByToBe(String[] _valSetByToBe) {this.runValSetByToBe = _valSetByToBe;}
  public String[] getRunValSetByToBe(){return runValSetByToBe;}

  public void setRunValSetByBlocks(String[] _valSetByBlocks) {this.runValSetByBlocks = _valSetByBlocks;}
  public String[] getRunValSetByBlocks(){return runValSetByBlocks;}

  /**
   * The trace is written whatever the argument, so clearing the flag also logs the FINAL VALUE
   * message.
   */
  public void setRunFinalValue(boolean _finalValue) {
     runtime.ShowTrace("["+ name +"] value set as FINAL VALUE");
     this.runFinalValue =  _finalValue;
  }
  public boolean isRunFinalValue(){return runFinalValue;}

  public int getNumUseBlocks(){return numUseBlocks;}
  public void setNumUseBlocks(int _numUseBlocks){ numUseBlocks = _numUseBlocks;}

  public void setUseBlocks(long[] ubs){useBlocks = ubs;}
  public long[] getUseBlocks(){return useBlocks;}

  public void setResetUseBlocks(long[] rubs){resetUseBlocks = rubs;}
  public long[] getResetUseBlocks(){return resetUseBlocks;}

  public void setBlockStatus(int blkStatus){blockStatus = blkStatus;}
  public int getBlockStatus(){return blockStatus;}

  public void setToBeStatus(int toBeStatus2){toBeStatus = toBeStatus2;}
  public int getToBeStatus(){return toBeStatus;}



/**
 * Reads the definition one value per line, in a fixed order that must match the writer exactly.
 * Each block below consumes its lines whether or not the variable is of that kind; the hot-spot
 * block is the one exception. Integer lines go through Long, so text such as 2.0 throws
 * NumberFormatException. Boolean lines yield true only for "true" in any case, and false for
 * anything else. A stream that ends early makes readLine return null, and the next trim then
 * throws NullPointerException. IOException passes to the caller.
 */
public void ReadVar(BufferedReader in) throws IOException
{
int i,j;
  name = in.readLine();
  // The kind code is trimmed, parsed as a Long and narrowed to int.
  vType = new Long(in.readLine().trim()).intValue();

  // Six slots so that prompts can be addressed 1 to 5; exactly five lines are read.
  prompt = new String[6];
  for (i=1;i<=5;i++)
    prompt[i] = in.readLine();
  altPromptKeyVar = in.readLine();
  promptSQLCall = in.readLine();

  numToBeCmds = new Long(in.readLine().trim()).intValue();
  // Both arrays are sized count+1 for 1-based access; with a count of 0, no command lines follow.
  toBeCmds = new String[numToBeCmds+1];
  toBeDone = new boolean[numToBeCmds+1];
  for (i=1; i<=numToBeCmds;i++)
  {
     toBeCmds[i] = in.readLine();
     toBeDone[i] = false;
  }

  // Seven flags follow in this order; a line such as yes or 1 reads as false.
  stopDerivOnToBe = new Boolean(in.readLine().trim()).booleanValue();

  finalOnAssign = new Boolean(in.readLine().trim()).booleanValue();

  checkNodeData = new Boolean(in.readLine().trim()).booleanValue();

  noDerivation = new Boolean(in.readLine().trim()).booleanValue();

  alwaysObtainValue = new Boolean(in.readLine().trim()).booleanValue();

  displayWithResults = new Boolean(in.readLine().trim().toUpperCase()).booleanValue();

  neverAsk = new Boolean(in.readLine().trim()).booleanValue();

  defaultValue = in.readLine();

  useInitialize = new Boolean(in.readLine().trim()).booleanValue();

  initialize = in.readLine();

      checkParam = new Boolean(in.readLine().trim()).booleanValue();

  useExternDataSource = new Long(in.readLine().trim()).intValue();

  externalDataSource = in.readLine();

  afterAskCall = in.readLine();

  servletTemplate = in.readLine();

  // Fifty lines: ten replacements with five alternate texts each, replacement by replacement.
  srvReplace = new String[11][6];
  for (i=1;i<=10;i++)
  {
     for (j = 1; j <=5; j++)
     {
        srvReplace[i][j] = in.readLine();
     }
  }


  /* Includes SL and DL variable data */
  numberOfValues = new Long(in.readLine().trim()).intValue();
  // The SPECIFICLIMIT maximum follows the limit mode read on the previous line.
  maxNumberOfValues = new Long(in.readLine().trim()).intValue();
  /* For SL variables */
  slDlNumMaxValues = new Long(in.readLine().trim()).intValue();
  // Value count. Each value then takes nine lines: short text, five full texts, SQL call,
  // alternate server text and its use-instead flag.
  sldlNumValues = new Long(in.readLine().trim()).intValue();
  slValues = new SLVarValue[sldlNumValues+1];
  for (i=1; i<=sldlNumValues; i++)
  {
     slValues[i] = new SLVarValue();
     // All nine value lines are trimmed, unlike most other text lines in this method.
     slValues[i].setShortText(in.readLine().trim());
     for (j=1; j<=5; j++)
     {
        slValues[i].setFullText(j, in.readLine().trim());
     }
     slValues[i].setSQLCall(in.readLine().trim());
     slValues[i].setSrvAltValueText(in.readLine().trim());
     slValues[i].setSrvUseAltTextInstead(new Boolean(in.readLine().trim()).booleanValue());
  }

  /* For Dynamic List kinds */
  dlDBSource = new Boolean(in.readLine().trim()).booleanValue();
  // The collection, file and tabbed-file source flags follow the database flag. The two
  // tabbed-file settings after them are kept untrimmed.
  dlColSource = new Boolean(in.readLine().trim()).booleanValue();
  dlFileSource = new Boolean(in.readLine().trim()).booleanValue();
  dlMBSource = new Boolean(in.readLine().trim()).booleanValue();
  dlMBSourceID = in.readLine();
  dlMBColID = in.readLine();

  // Source identifiers for the database, collection and file sources, stored untrimmed.
  dlDBSourceID = in.readLine();
  dlColSourceID = in.readLine();
  dlFileSourceID = in.readLine();


  /* For continuous */
  cnType = new Long(in.readLine().trim()).intValue();
  // Continuous settings after the subtype: numeric limits as flag-and-value pairs parsed as
  // Double, then the string mask, then the past and future date limits.
  cnNumHasLowerLimit = new Boolean(in.readLine().trim()).booleanValue();
  cnNumLowerLimit = new Double(in.readLine().trim()).doubleValue();
  cnNumHasUpperLimit = new Boolean(in.readLine().trim()).booleanValue();
  cnNumUpperLimit = new Double(in.readLine().trim()).doubleValue();
  cnNumIntOnly = new Boolean(in.readLine().trim()).booleanValue();
  cnStrMask = in.readLine();
  cnDateRequirePast = new Boolean(in.readLine().trim()).booleanValue();
  cnDateDaysPast = new Long(in.readLine().trim()).intValue();
  cnDateRequireFuture = new Boolean(in.readLine().trim()).booleanValue();
  cnDateDaysFuture = new Long(in.readLine().trim()).intValue();

  /* For collection */
  colLoadDB = new Boolean(in.readLine().trim()).booleanValue();
  // Collection settings follow the load flag; the init list entries come last.
  colUseSQL = in.readLine();
  colUseMaxLimit = new Boolean(in.readLine().trim()).booleanValue();
  colMaxLimit = new Long(in.readLine().trim()).intValue();
  colOnMax = new Long(in.readLine().trim()).intValue();
  colDoInit = new Boolean(in.readLine().trim()).booleanValue();
  colNumInInitList = new Long(in.readLine().trim()).intValue();
  // Sized count+1 but filled from index 0 to count-1, so the last slot stays null.
  colInitList = new String[colNumInInitList+1];
  for (i=0; i< colNumInInitList; i++)
  {
     colInitList[i] = in.readLine();
  }

  /* For Confidence */
  confInpUseMin = new Boolean(in.readLine().trim()).booleanValue();
  confInpMinValue = new Double(in.readLine().trim()).doubleValue();
  confInpUseMax = new Boolean(in.readLine().trim()).booleanValue();
  confInputMaxValue = new Double(in.readLine().trim()).doubleValue();
  confInpReqInt = new Boolean(in.readLine().trim()).booleanValue();
  // In the stream, the calculation integer flag comes before the calculation mode, unlike the
  // field order, so these reads must keep this sequence.
  confCalcReqInt = new Boolean(in.readLine().trim()).booleanValue();
  confCalcMode = new Long(in.readLine().trim()).intValue();
  confCalcUseMin = new Boolean(in.readLine().trim()).booleanValue();
  confCalcMinValue = new Double(in.readLine().trim()).doubleValue();
  confCalcUseMax = new Boolean(in.readLine().trim()).booleanValue();
  confCalcMaxValue = new Double(in.readLine().trim()).doubleValue();

  // Lock tests go to indexes 1 to confLockTestNum.
  confLockTestNum = new Long(in.readLine().trim()).intValue();
  confLockTest = new String[confLockTestNum+1];
  for (i=1; i<= confLockTestNum; i++)
  {
     confLockTest[i] = in.readLine();
  }

  /* For Hypertext */
  displayAtEnd = new Boolean(in.readLine().trim()).booleanValue();
  // Display settings for the hypertext forms: link mode, link, edit box size, ask style, clear
  // rule, arrangement and items per line.
  useLink = new Long(in.readLine().trim()).intValue();
  hrefLink = in.readLine();
  editBoxSize = new Long(in.readLine().trim()).intValue();

  appAskWith = new Long(in.readLine().trim()).intValue();
  appLastClearsOthers = new Long(in.readLine().trim()).intValue();
  appArrange = new Long(in.readLine().trim()).intValue();
  appNumOnLine = new Long(in.readLine().trim()).intValue();
  // A stored zero for items per line is raised to 1.
  if (appNumOnLine==0)
    appNumOnLine = 1;
  // The image map name and its hot spots appear in the stream only for ask style 7. A writer must
  // apply the same condition, or every later line is read into the wrong field.
  if (appAskWith == 7)
  {
    imageMap = in.readLine();

    hsCount = new Long(in.readLine().trim()).intValue();
    // Seven lines per hot spot: X1, X2, Y1, Y2, value-or-link flag, value number and link.
    hs = new HotSpot[hsCount+2];
    hs[0] = new HotSpot();
    for (i=1;i<=hsCount; i++)
    {
       hs[i] = new HotSpot();
       hs[i].setX1(new Long(in.readLine().trim()).intValue());
       hs[i].setX2(new Long(in.readLine().trim()).intValue());
       hs[i].setY1(new Long(in.readLine().trim()).intValue());
       hs[i].setY2(new Long(in.readLine().trim()).intValue());
       hs[i].setValueOrLink(new Long(in.readLine().trim()).intValue());
       hs[i].setValNum(new Long(in.readLine().trim()).intValue());
       hs[i].setLink(in.readLine());
    }
  }
  // Both format strings are trimmed after reading.
  appPromptFormatStr = in.readLine().trim();
  appValueFormatStr = in.readLine().trim();

  numDispCmdBefore = new Long(in.readLine().trim()).intValue();
  // These command arrays are exact-sized and 0-based, unlike the 1-based arrays above.
  dispCmdBefore = new String[numDispCmdBefore];
  for (i=0; i<numDispCmdBefore; i++)
  {
     dispCmdBefore[i] = in.readLine();
  }

  numDispCmdAfter = new Long(in.readLine().trim()).intValue();
  dispCmdAfter = new String[numDispCmdAfter];
  for (i=0; i<numDispCmdAfter; i++)
  {
     dispCmdAfter[i] = in.readLine();
  }

  appUseJPG = new Long(in.readLine().trim()).intValue();

  /* For HTML and HYPERTEXT */
  numAlsoAsk = new Long(in.readLine().trim()).intValue();
  // Also-ask names use indexes 1 to numAlsoAsk.
  alsoAsk = new String[numAlsoAsk+1];
  for (i=1;i<=numAlsoAsk;i++)
  {
     alsoAsk[i] = in.readLine();
  }

  // Use-block references come last. Each is copied into resetUseBlocks, so InitVar and ClearVar
  // can restore it after GetVariableValue has negated or zeroed it.
  int numUseBlks = new Long(in.readLine().trim()).intValue();
  numUseBlocks = numUseBlks;
  useBlocks = new long[numUseBlks+1];
  resetUseBlocks = new long[numUseBlks+1];
  for (i=1;i<=numUseBlks;i++)
  {
     useBlocks[i] = new Long(in.readLine().trim()).longValue();
     resetUseBlocks[i] = useBlocks[i];
  }

}


/**
 * Prepares the variable for a new run. It clears selections and run values, rebuilds a collection
 * from its init list or database call, restores the use-block references, applies the initial
 * value and re-arms the To Be commands.
 */
public void InitVar()
{
int j;
boolean undoWas = runtime.doUndo;

  // doUndo is held false while the reset runs and is given back as it was on return. Code in this
  // class that sees it true abandons the derivation in progress.
  runtime.doUndo = false;
  // Value numbers run from 1 to sldlNumValues, so slot 0 is skipped.
  for (j=1;j<= sldlNumValues;j++)
	  slValues[j].setSelected(false);
  // Run state is dropped before the kind-specific rebuild below.
  runCOLValueCol = null;
  runCOLnumInList = 0;
  runCOLnumAllocated = 0;
  runCONFValueCol = null;
  runCONTStringValue = null;
  runCONTNumValue = 0;
  runValLocked = false;
  runCONFLockedValue = 0;
  runValAsked = false;
  runValSetByToBe = null;
  runValSetByBlocks = null;
  runFinalValue = false;
  blockStatus = 0;  // 0=not run, 1=not allowed, 2=used ok, 3=NEVERNEDED
  toBeStatus=0;

  if (vType == CONTINUOUS)
	  runCONTvalueSet = false;
  else if (vType == COLLECTION)
  {
     // runCOLValueCol was nulled above, so this branch always allocates: the init list length plus
     // 50 slots, with the allocated count one less than the length. For 3 init entries that gives
     // an array of 53 and an allocated count of 52.
     if (isCOLDoInit() && (getCOLNumInInitList() > 0))
     {
        if (getRunCOLValueCol() == null)
        {
           runCOLValueCol = new String[getCOLNumInInitList() + 50];
           runCOLnumAllocated = getCOLNumInInitList() + 49;
           runCOLnumInList = getCOLNumInInitList();
        }
        for (j = 0; j < getCOLNumInInitList(); j++)
           runCOLValueCol[j] = getCOLInitList()[j];
     }
     // A database load replaces any init list. The call's reply is requested tab-joined
     // (returnType 1), then counted and split into a fresh array.
     if (isCOLLoadDB() && getCOLUseSQL().length() > 0 )
     {
        String tempIDLst = getExtSourceValue(getCOLUseSQL(),1);
        if (tempIDLst.length() > 0)
        {
           // Obtain the number of tab separated values.
           int numSfx = 1;
           // Counts tabs to size the array: a reply a<TAB>b<TAB>c gives 3 values, an array of 53
           // and an allocated count of 52.
           int tabNum2 = tempIDLst.indexOf("\t",0);
           while (tabNum2 > 0)
           {
              numSfx++;
              tabNum2 = tempIDLst.indexOf("\t",tabNum2+1);
           }

           runCOLValueCol = new String[numSfx + 50];
           runCOLnumAllocated = numSfx + 49;
           runCOLnumInList = numSfx;
           int tabNum = 0;
           int tabNum1 = 0;
           String sfxStr = "";
           int numFnd = 0;
           // Splits on tabs. When no tab follows, the segment runs to the end of the reply; the
           // loop stops after the last segment or at an empty one.
           tabNum1 = tempIDLst.indexOf("\t");
           if (tabNum1 <= 0)
              tabNum1 = tempIDLst.length();
           sfxStr = tempIDLst.substring(tabNum,tabNum1);
           while (sfxStr.length() > 0)
           {
              runCOLValueCol[numFnd] = sfxStr;
              numFnd++;
              if (tabNum1 >= tempIDLst.length())
                 break;
              tabNum = tabNum1+1;
              tabNum1 = tempIDLst.indexOf("\t",tabNum);
              if (tabNum1 <= 0)
                 tabNum1 = tempIDLst.length();
              sfxStr = tempIDLst.substring(tabNum,tabNum1);
           }

        }
     }
  }
  // Every reference, including slot 0, goes back to its value as read, which makes each block node
  // pending again.
  for (j = 0; j < getUseBlocks().length; j++)
  {
	     useBlocks[j] = resetUseBlocks[j];
  }
  // The initial value goes through AssignVal with weTyp 5, so it is stored without the user-input
  // bookkeeping, and is then logged in the block history.
  if (useInitialize)
  {
     AssignVal(getInitialize(), 5, false);
     AddToSetByBlocks("Initial value assigned: " + getInitialize());
  }
  // Re-arms each To Be command so that the next GetVariableValue may try it again.
  if (numToBeCmds > 0)
  {
     for (j=1; j<=numToBeCmds; j++)
         toBeDone[j] = false;
  }
  runtime.doUndo = undoWas;
}

/**
 * Stores InpVal according to the variable's kind. weTyp marks the source: the traces call 1 user
 * input and 7 an external source; InitVar, CheckParamData and assignDefaultValue pass 5, and
 * processToBe passes 3. Only 1 and 7 update the asked-values table, and only 1 runs the after-ask
 * call. Rejected input is traced, and the method returns without storing anything.
 * isXBrokenIntoInpVal only stops string values from being evaluated as expressions.
 */
public void AssignVal(String InpVal, int weTyp, boolean isXBrokenIntoInpVal)
{
  Expr selectValue = new Expr(runtime);
  String initStr = "", tempStr;
  int tempInt = 0;

  boolean actionDone;

    actionDone = false;
    // A reply of the form *[Name]=value is handed to the named variable instead. For *[Age]=42,
    // the text [Age] is looked up and AssignVal(42) runs on that variable with the same weTyp,
    // while this variable is left untouched.
    if ((InpVal.length()>2) && (InpVal.substring(0, 2).compareToIgnoreCase("*[") == 0))
    {
       tempInt = InpVal.indexOf("=");
       if (tempInt > 0)
       {
         String otherVarInX = InpVal.substring(1, tempInt).trim();
         Variable otherVar = runtime.KB.FindVar(otherVarInX, true, true);
         if (otherVar != null)
         {
            otherVar.AssignVal(InpVal.substring(tempInt+1).trim(), weTyp, false);
         }
         else
            runtime.ShowTrace("ERROR: External source returned data for unknown variable [" + otherVarInX + "] ");
       }
       else
          runtime.ShowTrace("ERROR: External syntax error in returned data : " + InpVal);
       return;
    }


    if (weTyp == 7)
        runtime.ShowTrace("External source: setting [" + getName() + "] = " + InpVal);
    // Records the assignment time used by the date checks below and by the TIME and AGE suffixes.
    startTime = new Date();

  // String and date continuous values are handled completely in this block when accepted; numeric
  // ones go on to the generic evaluation below.
  if ((getVType() == CONTINUOUS) && (getCNType() != NUMERICVAL))
  {
    if (getCNType() == STRINGVAL)
    {
       // The mask is tested on the raw input, before any expression evaluation.
       if (cnStrMask.length() > 0 )
// Can do this check right here, since if a mask is specified, little to be gained by assuming
// that the string should be processed further.
       {
		    StrLike mask = new StrLike();
			mask.setStr(getCNStrMask(),InpVal);
			if (mask.isLike() == false)
			{
                runtime.ShowTrace("WARNING: Value for [" + getName() + "] did not match mask: " +
					     getCNStrMask());
                return;
			}
		}
        runtime.ShowTrace("Assigning [" + getName() + "] = " + InpVal);
        runCONTvalueSet = true;
        actionDone = true;
        // Text from a source other than user input, an external source or an initial value is
        // evaluated as an expression, and its string result is used when evaluation succeeds. Text
        // from those three sources is stored literally.
        if ((isXBrokenIntoInpVal == false) && (weTyp != 7) && (weTyp != 1) && (weTyp != 5))
        {
          selectValue.setStr(InpVal, null);
          try
          {
             selectValue.Evaluate(true, true, true);
          }
          catch (Exception ex)
          {
            runtime.ShowTrace(ex.toString());
            return;
          }
          if (selectValue.isEvaluated())
             tempStr = selectValue.getSValue();
          else
             tempStr = InpVal;
        }
        else
            tempStr = InpVal;
        // One pair of surrounding double quotes is removed, so "abc" is stored as abc.
        if ((tempStr != null) && (tempStr.length() > 0))
           tempStr = dropQuote(tempStr).trim();
        setRunCONTStringValue(tempStr);
        // User and external values are also recorded at this variable's slot in the asked-values
        // table, found by FindVarNumber.
        if ((weTyp == 1) || (weTyp == 7))
        {
          setRunValAsked(true);
          AddToSetByBlocks("User input set the value to " + tempStr);
          runtime.GetAskedValues()[FindVarNumber()].setStrValue(tempStr);
          runtime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
        }
        else
        {
           AddToSetByBlocks("[" + getName() + "] set to " + tempStr);
           runtime.ShowTrace("[" + getName() + "] set to " + tempStr);
        }
        if (weTyp == 1)
        {
           if (getAfterAskCall().length() > 0)
              runAfterAskCall();
        }
        // This block returns here after handling finalOnAssign itself, so the common tail at the
        // end of the method does not run for string values.
        setRunValueAssigned(true);
        if (finalOnAssign)
           setRunFinalValue(true);
        return;
   }
   else if (getCNType() == DATEVAL)
    {
       // Dates go through parseDate. An unreadable date yields null and falls through to the code
       // below, which does not evaluate DATEVAL input, so no date is stored.
       Date tempDate = parseDate(InpVal);
       if (tempDate != null)
       {
          // The future limit compares the seconds ahead with days times 86400. With a 7-day limit,
          // a date 10 days ahead is 864000 seconds away, more than 604800, so it is rejected.
          if ((isCNDateRequireFuture() == true)
                &&
              (((tempDate.getTime()-startTime.getTime())/1000) >  (getCNDateDaysFuture()*24*60*60)))
          {
             runtime.ShowTrace("WARNING: Date not in range specified");
             return;
          }
          // The past limit mirrors this with the difference reversed. A past date passes the
          // future test because its difference is negative, and likewise a future date passes the
          // past test.
          if ((isCNDateRequirePast() == true)
                &&
              (((startTime.getTime()-tempDate.getTime())/1000) >  (getCNDateDaysPast()*24*60*60)))
          {
             runtime.ShowTrace("WARNING: Date not in range specified");
             return;
          }
          setRunValueAssigned(true);
          actionDone = true;
          runCONTDateValue = tempDate;
          runCONTvalueSet = true;
          if ((weTyp == 1) || (weTyp == 7))
          {
             setRunValAsked(true);
             AddToSetByBlocks("User input set the value to " + InpVal);
             runtime.GetAskedValues()[FindVarNumber()].setDateValue(tempDate);
             runtime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
          }
          if (finalOnAssign)
             setRunFinalValue(true);
          if (weTyp == 1)
          {
             if (getAfterAskCall().length() > 0)
                runAfterAskCall() ;
          }

          return;
       }
    }
  }
  // The generic path: continuous numeric values and confidence values are evaluated as
  // expressions, while lists and collections are split into tokens instead.
  selectValue.setStr(InpVal, null);
  if ((getVType() == CONTINUOUS) || (getVType() == CONFIDENCE))
  {
     try {
         if (getVType() == CONTINUOUS)
         {
            if (getCNType() == STRINGVAL)
               selectValue.Evaluate(true, true, false);
            else if (getCNType() != DATEVAL)
               selectValue.Evaluate(true, false, true);
         }
         else
           selectValue.Evaluate(true, false, false);
     }
     catch (Exception ex)
     {
       runtime.ShowTrace(ex.toString());
       return;
     }
     // Falls back to the unevaluated text when the expression reports no result.
     if (selectValue.isEvaluated())
        initStr = selectValue.getSValue();
     else
        initStr = selectValue.getStr();
  }
  else
  {
    // Lists and collections consume the input token by token until initStr is empty.
    initStr = InpVal;
    // A dynamic list with no values builds them first, so that tokens can be matched.
    if ((getVType() == DYNAMICLIST) && (getSLDLNumValues()==0))
       setDLValueList();
    while (initStr.length()>0)
    {
      // Tabs separate tokens for every kind; lists also split on a comma, or else on a space. For
      // a list, "Red, Blue" gives Red and then Blue, while a collection keeps New York as one
      // entry.
      tempInt = initStr.indexOf("\t");
      if (getVType() != COLLECTION)
      {
	      if (tempInt== -1)
		     tempInt = initStr.indexOf(",");
	      if (tempInt== -1)
		     tempInt = initStr.indexOf(" ");
      }
      if (tempInt>-1)
      {
        tempStr = initStr.substring(0, tempInt);
        initStr = initStr.substring(tempInt + 1).trim();
      }
      else
      {
        tempStr = initStr;
        initStr = "";
      }
      tempStr = runtime.dropQuote(tempStr);
      if (getVType() != COLLECTION)
      {
        tempInt = 0;
        boolean found = false;
        // A token is matched, ignoring case, against the short texts of a static list or the
        // displayed value texts of a dynamic list; getValueTextToUse may run a value's SQL call
        // for this. Otherwise the token is read as a number and truncated, so 2.7 selects value 2.
        for (int j = 1; j <= sldlNumValues; j++)
        {
           if ((((getVType() == STATICLIST) && tempStr.equalsIgnoreCase(getSLValues()[j].getShortText())) ||
               ((getVType() == DYNAMICLIST) && tempStr.equalsIgnoreCase(getValueTextToUse(j)))))
            {
              tempInt = j;
              found = true;
              break;
            }
        }
        if (!found)
        {
          try
          {
            tempInt = new Double(tempStr).intValue();
          }
          catch (Exception ex)
          {
             // As a last resort, the whole InpVal, not just this token, is evaluated and its
             // integer value is used. An error there aborts the whole assignment.
             selectValue.setStr(InpVal, null);
             try
             {
               selectValue.Evaluate(true, false, false);
               tempInt = selectValue.getIValue();
             }
             catch (Exception ex1)
             {
               runtime.ShowTrace("ERROR: Invalid Value:  [" + getName() + "] assigned " + tempStr);
               return;
             }
          }
        }
        // A dynamic list's value count can change between runs, so the asked record is sized to it
        // before the selections are copied in.
        if (((weTyp == 1) || (weTyp == 7)) && (getVType() == DYNAMICLIST))
           runtime.GetAskedValues()[FindVarNumber()].AllocateSLDLdata(getSLDLNumValues()+1);
        // Only value numbers 1 to sldlNumValues select anything. 0 or a negative number is ignored
        // without a trace, and a larger number is traced as out of range.
        if ((tempInt > 0) && (tempInt <= getSLDLNumValues()))
        {
		  runtime.ShowTrace("Assigning [" + getName() + "] = " + getSLValues()[tempInt].getShortText());
		  getSLValues()[tempInt].setSelected(true);
          // With LastClearsOthers set to 1, choosing the last value deselects all the others: for
          // 4 values, selecting 4 clears 1 to 3.
          if (getApp_LastClearsOthers() == 1)
          {
             if (tempInt == getSLDLNumValues())
             {
               for (int k = 1; k < sldlNumValues; k++)
               {
                 getSLValues()[k].setSelected(false);
			     runtime.ShowTrace("Assigning last value for [" + getName() + "] clears all other values");
               }
             }
          }
          // The limit is checked after the new selection. With ONLYONE and value 2 already
          // selected, assigning 3 counts 2 selections, deselects 3 again and returns; value 2
          // stays selected and any remaining tokens are skipped.
          if (getNumberOfValues() != ANYNUMBER)
          {
             int numSelected = 0;
             for (int k=1; k <= getSLDLNumValues(); k++)
             {
                if (getSLValues()[k].isSelected())
                   numSelected++;
             }
             if (((getNumberOfValues() == ONLYONE) && (numSelected > 1))
                 || ((getNumberOfValues() == SPECIFICLIMIT) && (numSelected > getMaxNumberOfValues())))
             {
                runtime.ShowTrace("WARNING: [" + getName() + "] - More values than allowed ");
                getSLValues()[tempInt].setSelected(false);
                return;
             }
          }
        }
        else
            if (tempInt > 0)
               runtime.ShowTrace("ERROR: Assigning [" + getName() + "] - Value out of range: " + InpVal);
          // Only a valid value number has a text to record.
          if ((tempInt > 0) && (tempInt <= getSLDLNumValues()))
          {
             // Only valid value numbers are logged, using the displayed value text, for user and
             // external sources.
             if (weTyp == 1)
                AddToSetByBlocks("User input assigned the value " + getValueTextToUse(tempInt));
             else if (weTyp == 7)
                AddToSetByBlocks("External source assigned the value " + getValueTextToUse(tempInt));
          }
      }
      else
      {
         // Each collection token goes straight to AddToCollection, which applies the limits and
         // expands variable references.
         runtime.ShowTrace("Adding to Collection [" + getName() + "] : " + selectValue.getSValue());
         AddToCollection(tempStr,false, -1, false, "", false);
      }
      actionDone = true;
      // After each token, user and external input copies every selection flag, for indexes 1 to
      // sldlNumValues, into the asked record.
      if ((weTyp == 1) || (weTyp == 7))
      {
         int asknNum = FindVarNumber();
         runtime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
         for (int j=1; j<=sldlNumValues; j++)
         {
           runtime.GetAskedValues()[asknNum].setSLDLdata(j, getSLValues()[j].isSelected());
         }
      }
    }
  }
  // Continuous values that reach this point were evaluated above. The expression type chooses what
  // is stored, and the subtype must agree with it.
  if (getVType() == CONTINUOUS)
  {
    if (selectValue.isEvaluated())
    {
      // expression types: 0 = number, 1 = string, 2 = boolean
      if ((selectValue.getType()==0) && (getCNType() == NUMERICVAL))
      {
         // Limits reject the value rather than clamp it: with a lower limit of 0 and an upper
         // limit of 100, 150 is traced and nothing is stored.
         if (isCNNumHasLowerLimit())
            if (selectValue.getNValue() < getCNNumLowerLimit())
            {
               runtime.ShowTrace("WARNING: Value for [" + getName() + "] is less than lower limit of " + getCNNumLowerLimit());
               return;
            }
         if (isCNNumHasUpperLimit())
            if (selectValue.getNValue() > getCNNumUpperLimit())
            {
               runtime.ShowTrace("WARNING: Value for [" + getName() + "] is greater than upper limit of " + getCNNumUpperLimit());
               return;
            }
         // An integer-only value is rejected when its integer and double readings differ, as they
         // do for 3.5.
         if (cnNumIntOnly == true)
            if (selectValue.getIValue() != selectValue.getNValue())
            {
               runtime.ShowTrace("WARNING: Value for [" + getName() +"] is required to be an integer");
               return;
            }
         actionDone = true;
         setRunCONTNumValue(selectValue.getNValue());
         setRunValueAssigned(true);
      }
      else if ((selectValue.getType()==2) && (getCNType() == NUMERICVAL))
      {
         // A boolean result is stored as 1.0 for true and 0.0 for false.
         if (selectValue.isBValue())
            setRunCONTNumValue(1.0);
         else
            setRunCONTNumValue(0.0);
         setRunValueAssigned(true);
         actionDone = true;
      }
      else if ((selectValue.getType()==1) && (getCNType() == STRINGVAL))
      {
         if (getCNStrMask().length() > 0 )
		 {
		    StrLike mask = new StrLike();
			mask.setStr(getCNStrMask(),selectValue.getSValue());
			if (mask.isLike() == false)
			{
                runtime.ShowTrace("WARNING: Value for [" + getName() + "] did not match mask: " +
					     getCNStrMask());
                return;
			}
		}
          setRunCONTStringValue(selectValue.getSValue());
          setRunValueAssigned(true);
          actionDone = true;
      }
      else
      {
         runtime.ShowTrace("Illegal Assignment: SET " + getName() + " " + InpVal);
         return;
      }
      // Reached only after one of the accepting branches, since every other branch returns.
      runCONTvalueSet = true;
      // The asked record keeps the raw input text, not the evaluated number.
      if ((weTyp == 1) || (weTyp == 7))
      {
          runtime.GetAskedValues()[FindVarNumber()].setStrValue(InpVal);
          runtime.GetAskedValues()[FindVarNumber()].setHasBeenAsked(true);
      }
      if (weTyp == 1)
        AddToSetByBlocks("User input assigned the value " + InpVal);
      else if (weTyp == 7)
            AddToSetByBlocks("External source assigned the value " + InpVal);
    }
  }
  else if (getVType() == COLLECTION)
  {
    runtime.ShowTrace("Adding to Collection [" + getName() + "] : " + selectValue.getSValue());
    // Non-empty input was already added token by token above, which leaves initStr empty here.
    // This call therefore adds only the single empty entry produced by an empty InpVal.
    if ((initStr.length() > 0) || (InpVal.length() == 0))
    {
      AddToCollection(initStr,false,-1, false, "", false);
      actionDone = true;
    }
  }
  else if (getVType() == CONFIDENCE)
  {
    // Confidence values are clamped, unlike continuous ones: with a maximum of 1, an input of 1.3
    // becomes 1.0. A minimum works the same way, and the integer rule then truncates.
    if (selectValue.isEvaluated())
    {
      runtime.ShowTrace("Adding to Confidence Variable [" + getName() + "] : " + selectValue.getNValue());
      double confValToAdd = selectValue.getNValue();
      if (isCONFInpUseMax() && confValToAdd > getCONFInputMaxValue())
         confValToAdd = getCONFInputMaxValue();
      if (isCONFInpUseMin() && confValToAdd < getCONFInpMinValue())
         confValToAdd = getCONFInpMinValue();
      if (isCONFInpReqInt())
         confValToAdd = new Double(confValToAdd).intValue();
      runtime.ShowTrace("Assigning Confidence Variable [" + getName() + "] : " + confValToAdd);
      // A locked variable ignores further input but records the attempt in the block history.
      if (runCONFValueLocked == false)
      {
        if (getRunCONFValueCol() == null)
        {
          runCONFValueCol = new double[50];
          runCONFnumAllocated = 50;
          runCONFnumInList = 0;
        }
        double[] tempConf;
        // The list doubles when full: 50 slots grow to 100 when the 51st value arrives.
        if (runCONFnumInList >= runCONFnumAllocated)
        {
          tempConf =  new double[runCONFnumAllocated];
          for (int j=0;j<runCONFnumInList; j++)
             tempConf[j] = runCONFValueCol[j];
          runCONFValueCol = new double[runCONFnumAllocated*2];
          runCONFnumAllocated = runCONFnumAllocated*2;
          for (int j=0;j<runCONFnumInList; j++)
             runCONFValueCol[j] = tempConf[j];
        }
        runCONFValueCol[runCONFnumInList] = confValToAdd;
        runCONFnumInList++;
        actionDone = true;
        // Lock tests run after every added value, and the first test that passes fixes the locked
        // value.
        if (CheckCONFLockTest(confValToAdd))
            runCONFValueLocked = true;
      }
      else
      {
         runtime.ShowTrace("Value for Variable [" + getName() + "] was NOT added due to value being locked");
         AddToSetByBlocks("Tried to add value " + confValToAdd + ", but value was locked");
      }
    }
  }

  // Common bookkeeping for the paths that stored something.
  if (actionDone)
  {
     setRunValueAssigned(true);
     if ((weTyp == 1) || (weTyp ==7))
     {
        setRunValAsked(true);
        if (weTyp == 1)
        {
           if (getAfterAskCall().length() > 0)
          	  runAfterAskCall() ;
        }

     }
  }

  // Runs even when nothing was stored, as long as no early return was taken.
  if (finalOnAssign)
     setRunFinalValue(true);
}


/**
 * Tries three readings in turn: a strict long date in the default locale, then a short date, then
 * the text as an expression. A positive numeric result from the expression is taken as
 * milliseconds since the epoch; otherwise a non-empty string result is parsed in the default date
 * format. Returns null when every reading fails, tracing a warning unless the expression gave
 * neither a positive number nor any text.
 */
private Date parseDate(String InpVal)
{
   Expr selectValue = new Expr(runtime);
   String tempStr = dropQuote(InpVal.trim());
   try
   {
      DateFormat df = DateFormat.getDateInstance( DateFormat.LONG);
      df.setLenient(false);
      return df.parse(tempStr);
   }
   catch (ParseException pex)
   {
      try
      {
          // The short format keeps DateFormat's default lenient parsing, so out-of-range fields
          // roll over instead of failing.
          DateFormat df1 = DateFormat.getDateInstance( DateFormat.SHORT);
          return df1.parse(tempStr);
      }
      catch (ParseException pex2)
      {
         try
         {
            String tempStr2 = "";
            selectValue.setStr(tempStr,null);
            selectValue.Evaluate(true,false,false);
            tempStr2 = selectValue.getSValue();
            long tempLong = (long)selectValue.getNValue();
            if (tempLong > 0)
               return new Date(tempLong);
            else if (tempStr2.length() > 0)
            {
                 DateFormat df2 = DateFormat.getDateInstance();
                 return df2.parse(tempStr2);
           }

         }
         catch (Exception expn)
         {
             runtime.ShowTrace("WARNING: Invalid date format: " + tempStr);
             return null;
         }

      }
   }
   return null;
}


/**
 * Sends the after-ask call with returnType 0, so only the first non-blank reply line comes back,
 * and traces that line.
 */
private void runAfterAskCall()
{
String tempStr = "";

   runtime.ShowTrace("Executing After Ask command:" + getAfterAskCall());
   tempStr = doCGIcall(getAfterAskCall(),0);
   if (tempStr.length() > 0)
   {
      runtime.ShowTrace(tempStr);
   }

}


/**
 * Trims the text and removes a leading double quote and, if one is also present, a trailing one,
 * so both "abc" and "abc give abc. Text of one character or less after trimming is returned
 * untrimmed.
 */
public String dropQuote (String InpVal)
{
  if (InpVal.trim().length() <= 1)
     return InpVal;
  String tempStr = InpVal.trim();
  if (tempStr.charAt(0) == '\"')
  {
     tempStr = tempStr.substring(1);
     if (tempStr.charAt(tempStr.length()-1) == '\"')
        tempStr = tempStr.substring(0,tempStr.length()-1);
  }
  return tempStr;
}

  /**
   * Adds one or more tab-separated entries. The text goes through runtime.ParseStr and dropQuote
   * first. With doSort, the sort expression is evaluated once in the context of block xBlockPos,
   * which must then be a valid index, and its number orders every entry added by this call. A
   * {label} text is replaced by the block's current value for that meta block label. Each piece
   * starting with [ is replaced by that variable's value, and noDuplicates skips pieces already
   * present, compared without their sort prefix and ignoring case.
   */
  public void AddToCollection(String InpValIn, boolean addAtStart, int xBlockPos, boolean doSort, String sortExpr, boolean noDuplicates)
  {
  String InpVal;
  String tempStr;
  int tabCnt = 0;
  Expr selectValue = new Expr(runtime);
  // Tabs are counted on the raw text, so a first allocation already fits every piece.
  for (int i=0; i< InpValIn.length(); i++)
  {
     if (InpValIn.charAt(i)=='\t')
        tabCnt++;
  }

  InpVal = dropQuote(runtime.ParseStr(InpValIn,false,2));

  if (doSort)
  {
      selectValue.setStr(sortExpr,runtime.KB.getBlk()[xBlockPos]);
      try
      {
         selectValue.Evaluate(false,false,false );  // do not allow backward searches
      }
      catch (Exception ex)
      {
         runtime.ShowTrace(ex.toString());
         return;
      }
  }
  // The first use allocates 50 slots plus the tab count, with the allocated count one less than
  // the length.
  if (getRunCOLValueCol() == null)
  {
    runCOLValueCol = new String[50+tabCnt];
    runCOLnumAllocated = 49 + tabCnt;
    runCOLnumInList = 0;
  }
  try
  {
      // a {label} value is replaced by the current value of the matching meta block label
      if (((InpVal.trim().length() > 0) && (InpVal.trim().charAt(0) == '{')) && (xBlockPos > -1))
      {
 	      // Tried only with a valid block position. Any exception while reading the block's labels
 	      // leaves the text unchanged.
 	      Block blkMB = runtime.KB.getBlk()[xBlockPos];
	      String metaBlkTbl = blkMB.getMetaBlockFile(false);
	      if (metaBlkTbl.length()>0)
	      {
	         tempStr = InpVal;
 	         // Strips the first and last characters, so {Price} looks up the label Price.
 	         tempStr = tempStr.substring(1,tempStr.length()-1);
	         for (int i=0; i<blkMB.getMetaBlockLabels().length; i++)
		         if (tempStr.equalsIgnoreCase(blkMB.getMetaBlockLabels()[i]) == true)
		         {
		            InpVal = blkMB.getMetaBlockCurrentValues()[i];
		            break;
		         }
 	      }
      }
  }
  catch (Exception ex)
  {
  }


  // One loop pass per tab-separated piece; InpVal shrinks to whatever follows the first tab.
  do
  {

	  // This applies once the count has reached the limit. REPORTERROR refuses the value.
	  // For unsorted lists, DROPFROMBOTTOM cuts the list to limit-1 entries before the add, and
	  // DROPFROMTOP first moves entries down one slot. Sorted lists are trimmed after insertion
	  // instead.
	  if ((isCOLUseMaxLimit() == true) && (runCOLnumInList >= getCOLMaxLimit() ))
      {
         if (getCOLOnMax() == REPORTERROR)
         {
	         runtime.ShowTrace("ERROR: Attempt to assign [" + getName() + "] more than " + getCOLMaxLimit() + " values");
    	     return;
	     }
         else if (doSort == false)
         {
            // For a limit of 3 holding a, b and c, adding d gives a, b, d with DROPFROMBOTTOM and
            // b, c, d with DROPFROMTOP.
            if (getCOLOnMax() == DROPFROMBOTTOM)
               runCOLnumInList = getCOLMaxLimit() - 1;
            else if (getCOLOnMax() == DROPFROMTOP)
            {
               for (int i=1; i< runCOLnumInList; i++)
                  runCOLValueCol[i-1] = runCOLValueCol[i];
               runCOLnumInList = getCOLMaxLimit() - 1;
            }
         }
      }
      // Doubling keeps the spare slot: an allocated count of 49 with 50 slots becomes 97 with 98.
      if  (runCOLnumInList >= runCOLnumAllocated)
      {
        String[] tempCol =  new String[runCOLnumAllocated];
        for (int j=0;j<runCOLnumInList; j++)
           tempCol[j] = runCOLValueCol[j];
        runCOLValueCol = new String[runCOLnumAllocated*2];
        runCOLnumAllocated = (runCOLnumAllocated*2) -1;
        for (int j=0;j<runCOLnumInList; j++)
           runCOLValueCol[j] = tempCol[j];
      }

      int tabNum1 = InpVal.indexOf("\t");
      if (tabNum1 > -1)
      {
         tempStr = InpVal.substring(0,tabNum1);
         InpVal = InpVal.substring(tabNum1+1);
      }
      else
      {
         tempStr = InpVal;
         InpVal = "";
      }

    // resolve variable references
    if ((tempStr.length() > 1) && (tempStr.charAt(0) == '['))
     {
       // A bracketed piece is replaced by the other variable's string value, read without forcing
       // derivation, and the result is parsed again.
       Variable iterVar = runtime.KB.FindVar(tempStr, true, true);
       if (iterVar !=  null)
       {
         String resultStr = iterVar.GetStringValueOfVar(tempStr, false, "", "");
         tempStr = runtime.ParseStr(resultStr,false,2);
       }
      }

      boolean addTheValue = true;
      if ((noDuplicates) && (tempStr.length() > 0) && (getRunCOLnumInList() > 0))
      {
         for (int j = 0; j < getRunCOLnumInList(); j++)
         {
            if (tempStr.equalsIgnoreCase(dropSort(getRunCOLValueCol()[j])) == true)
            {
               addTheValue = false;
               break;
            }
         }
      }
      if (addTheValue)
      {
    	 if (doSort)
    	 {
    	    // Sorted entries are stored as #SORT=<number>#text and kept in descending order. The
    	    // new entry goes before the first entry whose number is not greater, so among equal
    	    // numbers the newest comes first; an entry without the prefix stops the search.
    	    String tempSORTstr = "#SORT=" + selectValue.getNValue() + "#" +  tempStr;
            int tempSLdestPos = runCOLnumInList;

            // insert before the first entry whose sort value is not greater than the new one
            for (int i = 0; i < runCOLnumInList; i++)
            {
               String d = runCOLValueCol[i];
               if (d.startsWith("#SORT="))
               {
                  // The number sits between index 6 and the closing #, which is found by searching
                  // from index 5.
                  tempStr = d.substring(6,d.indexOf('#',5));
                  if (new Double(tempStr).doubleValue() <= selectValue.getNValue())
                  {
                    tempSLdestPos = i;
                    break;
                  }
               }
               else
               {
                  tempSLdestPos = i;
                  break;
               }
            }


            // Shifts entries up from the spare slot at index runCOLnumInList+1 down to the
            // insertion point. With a sorted at 5 and b at 2, adding c at 3 lands at index 1,
            // giving a, c, b.
            for (int i=runCOLnumInList+1; i>tempSLdestPos; i--)
            {
               runCOLValueCol[i] = runCOLValueCol[i-1];
            }
            runCOLValueCol[tempSLdestPos] = tempSORTstr;
    	    runCOLnumInList++;

    	 }
    	 else if (addAtStart == false)
    	 {
             runCOLValueCol[runCOLnumInList] = tempStr;
             runCOLnumInList++;
         }
    	 else
    	 {
            // Adding at the start shifts every entry up one, again using the spare slot.
            for (int j=runCOLnumInList+1;j>0;j=j-1)
              runCOLValueCol[j] = runCOLValueCol[j-1];
            runCOLValueCol[0] = tempStr;
            runCOLnumInList++;
         }
    	 // Sorted lists are trimmed after insertion. DROPFROMBOTTOM drops the lowest sort values
    	 // at the end, while DROPFROMTOP shifts out index 0, which holds the highest.
    	 if ((isCOLUseMaxLimit() == true) && (runCOLnumInList > getCOLMaxLimit() ))
         {
            if (doSort)
            {
               if (getCOLOnMax() == DROPFROMBOTTOM)
               {
                  runCOLnumInList = getCOLMaxLimit();
               }
               else if (getCOLOnMax() == DROPFROMTOP)
               {
                for (int i=1; i< runCOLnumInList; i++)
                    runCOLValueCol[i-1] = runCOLValueCol[i];
                runCOLnumInList = getCOLMaxLimit();
               }
            }
         }
      }
   } while (InpVal.length() > 0);

  }

  /**
   * Appends the entries of another collection to this one, keeping this variable's own entries as
   * they are. With noDuplicates, each incoming entry is compared, ignoring case and including any
   * #SORT= prefix, with everything copied so far. The result is a fresh array sized to the
   * combined total plus 50, with the usual allocated count of length minus one. A missing or
   * non-collection source leaves this variable unchanged.
   */
  public void CopyToCollection(String varToCopyFrom, boolean noDuplicates)
  {
     Variable tempColVar = runtime.KB.FindVar(varToCopyFrom, true, true);
     if ((tempColVar == null) || (tempColVar.getVType() != COLLECTION))
        return;
     int totalColSize = (getRunCOLnumInList()+tempColVar.getRunCOLnumInList());
     String[] tempColCopied = new String[totalColSize];
     boolean itemFound;
     int newColPos = 0;
     for (int i = 0; i < getRunCOLnumInList(); i++)
     {
         tempColCopied[newColPos] = runCOLValueCol[i];
         newColPos++;
     }
     for (int i = 0; i < tempColVar.getRunCOLnumInList(); i++)
     {
        itemFound = false;
        if ( noDuplicates == true )
        {
           for (int j = 0; j < newColPos; j++)
            if (tempColCopied[j].equalsIgnoreCase(tempColVar.runCOLValueCol[i]) == true)
            {
               itemFound = true;
               break;
            }
        }
        if (itemFound == false)
        {
           tempColCopied[newColPos] = tempColVar.runCOLValueCol[i];
           newColPos++;
        }
     }
     runCOLValueCol = new String[totalColSize+50];
     runCOLnumAllocated = totalColSize+49;
     for (int i = 0; i < newColPos; i++)
     {
        runCOLValueCol[i] = tempColCopied[i];
     }
     runCOLnumInList = newColPos;
  }

  /**
   * Removes the first entry equal to xStr, ignoring case, and shifts the rest down. The comparison
   * uses the stored text, which for sorted entries still carries the #SORT= prefix.
   */
  public void RemoveFromCollection(String xStr)
  {
  for (int i=0; i < getRunCOLnumInList(); i++)
  {
     if (xStr.equalsIgnoreCase(runCOLValueCol[i]) == true)
     {
       for (int j=i; j < getRunCOLnumInList()-1; j++)
          runCOLValueCol[j] = runCOLValueCol[j+1];
       runCOLnumInList--;
       break;
     }
  }
  }

/**
 * The next AddToCollection or InitVar allocates a new array.
 */
public void ClearCollection()
{
   runCOLValueCol  = null;
   runCOLnumInList = 0;
   runCOLnumAllocated = 0;
}


/**
 * Returns the stored entries in a new array, or null when there are none. A TOP n flag limits the
 * count, so TOP 2 over 5 entries gives the first 2; a non-numeric n throws NumberFormatException.
 * Entries keep any sort prefix.
 */
public String[] GetCollectionValues(String flags)
{
int i,j;
String[] retStr;

   if (getRunCOLnumInList() <= 0)
     return null;

   j = getRunCOLnumInList();
   if ((flags.length() > 3) &&
       (flags.substring(0,3).equalsIgnoreCase("TOP") == true))
   {
      Double tempD = new Double(flags.substring(3).trim());
      if (tempD.intValue() < j)
         j = tempD.intValue();
   }
   retStr = new String[j];
   for (i=0; i<j; i++)
     retStr[i] = getRunCOLValueCol()[i];
   return retStr;
}

/**
 * Resets value and run status for a RESET. It clears selections, empties dynamic values so they
 * are rebuilt on next use, gives collections and confidence lists fresh 50-slot arrays, unlocks
 * confidence, re-arms To Be commands and restores use blocks. The initial value and external
 * sources are not applied here.
 */
public void ClearVar()
{
int i;

  if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
  {
   for (i=1; i<=getSLDLNumValues(); i++)
   {
       getSLValues()[i].setSelected(false);
   }
   // Dropping the count makes the next value access call setDLValueList again.
   if (getVType() == DYNAMICLIST)
   {
     setSLDLNumValues(0);
     dlValues = null;
    }
  }
  else if (getVType() == COLLECTION)
  {
    runCOLValueCol  = new String[50];
    runCOLnumInList = 0;
    runCOLnumAllocated = 49;
  }
  else if (getVType() == CONFIDENCE)
  {
    runCONFValueCol = new double[50];
    runCONFnumInList = 0;
  }
  for (i=1; i<=getNumToBeCmds(); i++)
     toBeDone[i] = false;
  // Confidence counters are reset for every kind; the allocated count of 50 matches the array
  // created above.
  runCONFnumInList = 0;
  runCONFnumAllocated = 50;
  runCONTvalueSet = false;
  runCONFValueLocked = false;
  runCONFLockedValue = 0;
  runCONTStringValue = null;
  runCONTNumValue = 0;
  runValLocked = false;
  runValAsked = false;
  runValueAssigned = false;

  runValSetByToBe = null;
  numSetByToBe = 0;
  setByToBeAlloc = 0;
  runValSetByBlocks = new String[50];
  setByBlocksAlloc = 50;
  // The note sits in slot 0 while numSetByBlocks is 0, so the next AddToSetByBlocks writes over
  // it.
  runValSetByBlocks[0] = "[" + getName() + "]  value and status cleared by RESET - all earlier data deleted";
  numSetByBlocks = 0;
  // Restores slots 0 to numUseBlocks.
  for (i=0; i<=getNumUseBlocks(); i++)
     useBlocks[i] = resetUseBlocks[i];
  runFinalValue = false;
  blockStatus = 0;  // 0=not run, 1=not allowed, 2=used ok, 3=NEVERNEDED
  toBeStatus = 0;
}


/**
 * Copies this variable's run state into copyTo. With alsoDOLlists, copyTo first gets fresh
 * slValues and useBlocks arrays sized like this variable's and takes its kind. Without it, copyTo
 * must already hold arrays at least as long as these.
 */
public void copyState(Variable copyTo, boolean alsoDOLlists)
{
int i;
// Copies the run state; arrays are duplicated, not shared.
   if (copyTo == null)
      return;

   if (alsoDOLlists == true)
   {
     copyTo.slValues = new SLVarValue[slValues.length];
     for (i=0; i < slValues.length;i++)
     {
        copyTo.slValues[i] = new SLVarValue();
     }
     copyTo.setVType(getVType());

     copyTo.useBlocks = new long[useBlocks.length];
  }

  // Only the selection flags of values 1 to sldlNumValues are copied, not the value texts.
  if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
  {
    for (i=1; i<=getSLDLNumValues(); i++)
    {
      copyTo.getSLValues()[i].setSelected(getSLValues()[i].isSelected());
    }
  }
  else if (getVType() == COLLECTION)
  {
     if (runCOLValueCol != null)
     {
       copyTo.runCOLValueCol = new String[runCOLValueCol.length];
       // The copy gets the full array length and the usual allocated count of length minus one.
       copyTo.runCOLnumAllocated = runCOLValueCol.length-1;
       for (i=0; i<runCOLValueCol.length; i++)
         copyTo.runCOLValueCol[i] = runCOLValueCol[i];
     }
     copyTo.runCOLnumInList = runCOLnumInList;
  }
  else if (getVType() == CONFIDENCE)
  {
    if (runCONFValueCol != null)
    {
       copyTo.runCONFValueCol = new double[runCONFValueCol.length];
       copyTo.runCONFnumAllocated = runCONFValueCol.length;
       for (i=0; i<runCONFValueCol.length; i++)
         copyTo.runCONFValueCol[i] = runCONFValueCol[i];
    }
    copyTo.runCONFnumInList = runCONFnumInList;
  }
  else if (getVType() == CONTINUOUS)
  {
    copyTo.runCONTvalueSet = runCONTvalueSet;
    copyTo.runCONTNumValue = runCONTNumValue;
    copyTo.runCONTStringValue = runCONTStringValue;
    copyTo.runCONTDateValue = runCONTDateValue;
  }


  copyTo.runCONFValueLocked = runCONFValueLocked;
  copyTo.runCONFLockedValue = runCONFLockedValue;
  copyTo.runValLocked = runValLocked;
  copyTo.runValAsked = runValAsked;
  copyTo.runValueAssigned = runValueAssigned;
  if (runValSetByToBe != null)
  {
     copyTo.runValSetByToBe = new String[runValSetByToBe.length];
     for (i = 0; i < runValSetByToBe.length; i++)
        copyTo.runValSetByToBe[i] = runValSetByToBe[i];
     copyTo.setByToBeAlloc = runValSetByToBe.length;
  }
  copyTo.numSetByToBe = numSetByToBe;

  if (runValSetByBlocks != null)
  {
     copyTo.runValSetByBlocks = new String[runValSetByBlocks.length];
     copyTo.setByBlocksAlloc = runValSetByBlocks.length;
     for (i = 0; i < runValSetByBlocks.length; i++)
        copyTo.runValSetByBlocks[i] = runValSetByBlocks[i];
  }
  copyTo.setNumUseBlocks(getNumUseBlocks());
  copyTo.numSetByBlocks = numSetByBlocks;
  for (i=0; i< useBlocks.length; i++)
  {
      copyTo.useBlocks[i] = useBlocks[i];
      // A negative entry, one that was being fired at copy time, is stored as positive, so that
      // node is pending again in the copy.
      if (copyTo.useBlocks[i] < 0)
         copyTo.useBlocks[i] = -copyTo.useBlocks[i];
  }

  copyTo.runFinalValue = runFinalValue;
  copyTo.blockStatus = blockStatus;
  copyTo.toBeStatus = toBeStatus;

}

/**
 * Runs the lock tests after confValueJustAdded was added, and returns true at the first test that
 * passes, after storing its lock value. Each test is written condition:value; a test without a
 * colon aborts with false, and so does an evaluation error. With 0.75 just added, the test [#] >=
 * 0.7:1 becomes 0.75 >= 0.7 and sets the lock value to 1.0.
 */
public boolean CheckCONFLockTest(double confValueJustAdded)
{
int i;
String condition="";
// Uses the Double.toString form, so small values appear as 1.0E-4 in the substituted test.
String testVal = new Double(confValueJustAdded).toString();
String lockValue = "", tempStr;
boolean doLoop;

  for (i=1; i <= confLockTestNum; i++)
  {
    condition = getCONFLockTest()[i];
    int tempInt = condition.indexOf(":");
    if (tempInt>0)
    {
       lockValue = condition.substring(tempInt+1);
       condition = condition.substring(0,tempInt).trim();
    }
    else
    {
       runtime.ShowTrace("ERROR: Lock test for [" + getName() + "] has no value to assign.");
       return false;
    }
    // replace [#] with the value just added and # with the variable name
    doLoop = true;
    // Each substitution restarts the scan from the beginning, until no [#] or # remains outside
    // quotes.
    while (doLoop)
    {
      doLoop = false;
      for (tempInt=0; tempInt < condition.length(); tempInt++)
      {
         // Quoted text is skipped up to its matching quote character.
         if ((condition.charAt(tempInt) == '\"') || (condition.charAt(tempInt) == '\'') ||
         (condition.charAt(tempInt) == '`' ))
         {
            char quoteType = condition.charAt(tempInt);
            tempInt++;
            while ((tempInt < condition.length()) && (condition.charAt(tempInt) != quoteType))
               tempInt++;
         }
         // Text inside '"', ''' or '`' quotes is skipped. For "[#] > 0.8" after adding 0.9 the
         // test becomes "0.9 > 0.8".
         if (((tempInt+3) <= condition.length()) && (condition.substring(tempInt, tempInt+3).equalsIgnoreCase("[#]"))==true)
         {
            if (tempInt > 0)
               tempStr = condition.substring(0,tempInt);
            else
               tempStr = "";
            if (tempInt+3 < condition.length())
               condition = tempStr + testVal + condition.substring(tempInt+3);
            else
               condition = tempStr + testVal;
            doLoop = true;
            break;
         }
         else if ((tempInt < condition.length()) && (condition.charAt(tempInt) ==  '#'))
         {
            // A # outside [#] becomes the variable name, so # > 2 in a variable named Score reads
            // Score > 2.
            condition = condition.substring(0, tempInt) + getName() + condition.substring(tempInt+1);
            doLoop = true;
            break;
         }
      }
    }

    if (condition.length() > 0)
    {
      Expr confTestExpr = new Expr(runtime);
	  confTestExpr.setStr(condition,null);
  	  try
	  {
    	 confTestExpr.Evaluate(true,false, true);
	   }
       catch (Exception ex)
       {
          runtime.ShowTrace(ex.toString());
          return false;
       }
       if (confTestExpr.isEvaluated() && confTestExpr.isBValue())
       {
          // The text after the colon, parsed as a double, becomes the locked value.
          setRunCONFLockedValue(new Double(lockValue).doubleValue());
          return true;
       }
    }
  }
  return false;

}



  /**
   * A non-empty prompt SQL call wins: its reply is used, or the parsed call text when the reply is
   * empty. Otherwise, with altPromptKeyVar set, the key variable's value chooses among prompts 1
   * to 5. A static list uses its first selected value number, and any other type uses its numeric
   * value truncated. Numbers outside 1 to 5 fall back to prompt 1.
   */
  public String getPromptToUse()
  {
  int   keyVarSelNum = 0;


    if (getPromptSQLCall().trim().length() > 0)
    {
       String parsedSQLcmd = runtime.ParseStr(getPromptSQLCall(),false,2);
       String promptValue = getExtSourceValue(parsedSQLcmd,0);
       if (promptValue.length() > 0)
          return promptValue;
       else
          return parsedSQLcmd;
    }

    if (altPromptKeyVar.length() == 0)
    {
      return getPrompt()[1];
    }
  else
  {
	    Variable keyVar = runtime.KB.FindVar(altPromptKeyVar, true, true);
    	// Makes the key variable obtain its value, which may derive or ask for it, before its
    	// selection picks the prompt.
    	keyVar.GetVariableValue(keyVar.name, true, true, false, false, "","");
    	if (keyVar.getVType() == STATICLIST)
    	{
 			// With no value selected, keyVarSelNum stays 0 and prompt 1 is used.
 			for (int i=1; i <= keyVar.getSLDLNumValues(); i++)
   			 if (keyVar.getSLValues()[i].isSelected() == true)
   			 {
  			        keyVarSelNum = i;
  			        break;
  			 }
  		}
  		else
        	keyVarSelNum = new Double(keyVar.getRunCONTNumValue()).intValue();
  }

    String tempStr;

    if ((keyVarSelNum >= 1) && (keyVarSelNum<=5))
      tempStr = getPrompt()[keyVarSelNum];
    else
      tempStr = getPrompt()[1];

   // The chosen prompt, unlike the SQL reply above, is passed through runtime.ParseStr.
   return runtime.ParseStr(tempStr,false,2);
  }


  /**
   * Returns replacement srReplNumber in the form chosen by the key variable. It uses the same rule
   * as getPromptToUse but has no SQL override, and the key variable is made to obtain its value
   * first.
   */
  public String getSrvReplaceToUse(int srReplNumber)
  {
  int   keyVarSelNum = 0;

    if (altPromptKeyVar.length() == 0)
    {
      return getSrvReplace(srReplNumber)[1];
  }
  else
  {
	    Variable keyVar = runtime.KB.FindVar(altPromptKeyVar, true, true);
    	keyVar.GetVariableValue(keyVar.name, true, true, false, false, "","");
    	if (keyVar.getVType() == STATICLIST)
    	{
 			for (int i=1; i <= keyVar.getSLDLNumValues(); i++)
   			 if (keyVar.getSLValues()[i].isSelected() == true)
   			 {
  			        keyVarSelNum = i;
  			        break;
  			 }
  		}
  		else
        	keyVarSelNum = new Double(keyVar.getRunCONTNumValue()).intValue();
  }

    String tempStr;
    if ((keyVarSelNum >= 1) && (keyVarSelNum<=5))
      tempStr = getSrvReplace(srReplNumber)[keyVarSelNum];
    else
      tempStr = getSrvReplace(srReplNumber)[1];

   return runtime.ParseStr(tempStr,false,2);
  }

  /**
   * Routes an external call by its first word. APPLET name args calls another applet on the page
   * and returns what it sent back; PARAM name reads an applet parameter; anything else becomes an
   * HTTP request through doCGIcall. Only doCGIcall honours returnType. Any exception is traced and
   * yields an empty string.
   */
  public String getExtSourceValue(String extCall, int returnType)
  {
  // returnType 0 = 1 value only
  //            1 = tab delim string
  //            2 = data assigned to variables
   String stringToCheck = extCall + "         ";
   try
   {
   // The call was padded with nine spaces, so the prefix tests can take seven characters even from
   // short calls.
   if (stringToCheck.substring(0,7).compareToIgnoreCase("APPLET ") == 0)
       {
          String tempAppXArgs = stringToCheck.substring(7).trim();
          String appName;
          String pmterStr;
          int tempInt = tempAppXArgs.indexOf(' ');
          if (tempInt == -1)
          {
             appName = tempAppXArgs;
             pmterStr = "";
          }
          else
          {
            appName = tempAppXArgs.substring(0,tempInt);
            pmterStr = tempAppXArgs.substring(tempInt+1);
          }
       // Waits for the other applet's reply, then returns runtime.extReturnedData.
       RunExtApp(appName, pmterStr, true);
       return runtime.extReturnedData;
       }
      else if (stringToCheck.substring(0,6).compareToIgnoreCase("PARAM ") ==0)
      {
        String tempStr = stringToCheck.substring(6).trim();
        String SEPARATOR;

        try
        {
           SEPARATOR="";
           // The first character of the SEPARATOR parameter, when given, is turned into a tab:
           // with SEPARATOR set to |, the parameter value a|b returns a<TAB>b.
           SEPARATOR =  runtime.GarvezoApp.getParameter("SEPARATOR");
           if (SEPARATOR == null)
              SEPARATOR = "";
        }
        catch (Exception ex)
        {
          SEPARATOR = "";
        }
        String paramStr;
        try
        {
  	         paramStr="";
  	         // A missing or empty parameter ends in the empty-string return below.
  	         paramStr = runtime.GarvezoApp.getParameter(tempStr);
  	         if (paramStr.length() > 0)
  	         {
  	           if (SEPARATOR.length() > 0)
  	           {
  	              paramStr = paramStr.replace(SEPARATOR.charAt(0),'\t');
  	           }
  	           return paramStr;
  	         }
       }
       catch (Exception ex)
       {
       }
    return "";

  }
  else
  {
       String tempStr = runtime.ParseStr(stringToCheck, true, 1);
       // Any other call is parsed first. A "GARVEZO_DB " prefix turns it into a POST to
       // runtime.appletDBcall with the rest of the call appended.
       if (tempStr.startsWith("GARVEZO_DB ") == true)
       {
          extCall = "CGI POST " + runtime.appletDBcall.trim() + tempStr.substring(10).trim();
       } else
          extCall = tempStr;
       // Everything else is handed to doCGIcall with the caller's returnType.
       return doCGIcall(extCall, returnType);
   }

  }
  catch (Exception ex)
  {
    runtime.ShowTrace("ERROR: Error executing external call:" + stringToCheck + " - " + ex);
  }

   return "";

  }

  /**
   * Sends an HTTP request and reads the reply line by line. An optional CGI prefix is removed, and
   * the text passes through runtime.ParseStr twice. POST url?data posts the part after ? as the
   * body; anything else is a GET. Blank reply lines are skipped and the others trimmed and
   * unquoted. returnType 0 returns the first line and 1 joins all lines with tabs. 2 assigns each
   * line to this variable as external input, so *[Name]=value lines reach other variables, and
   * returns an empty string. URL and read errors are traced and give an empty string.
   */
  public String doCGIcall(String extCall, int returnType)
  {
  String DataStr = "";
  URL BaseURL=null;
  boolean usePost = false;
  String postStr = "";
  URLConnection postConn = null;
  String tempStr2;

  if (extCall.toUpperCase().startsWith("CGI ") == true)
  {
     extCall =extCall.substring(4).trim();
  }
  else
  {
     extCall = extCall.trim();
  }

  tempStr2 = runtime.ParseStr(runtime.ParseStr(extCall, true, 2), true, 1);
  runtime.ShowTrace("Calling CGI " + tempStr2);
  if (tempStr2.regionMatches(true, 0, "POST ", 0, 5))
  {
     usePost = true;
     int tempInt = 0;
   tempStr2 = tempStr2.substring(5).trim();
     if ((tempInt  = tempStr2.indexOf('?')) > 0)
     {
        // the part after '?' is sent as the POST data
        postStr = tempStr2.substring(tempInt+1).trim();
        tempStr2 = tempStr2.substring(0,tempInt);
     }
  }


  try
  {
    // Text starting with http:, in any case, is used as a full URL; anything else is resolved
    // against runtime.baseURL.
    if (tempStr2.regionMatches(true, 0, "HTTP:", 0, 5))
       BaseURL = new URL(tempStr2);
    else
      BaseURL = new URL(runtime.baseURL, tempStr2);
  }
  catch (MalformedURLException e)
  {
     runtime.ShowTrace("ERROR:  Invalid URL: " + tempStr2);
     return "";
  }
  if (usePost)
  {
     try
     {
  	   // use this way to bypass cache problems
  	    postConn= BaseURL.openConnection();
  	    // Caching is turned off, and output is enabled before getOutputStream is requested, as
  	    // URLConnection requires.
  	    postConn.setUseCaches(false);
  	    postConn.setDoOutput(true);
  	  	OutputStreamWriter out = new OutputStreamWriter ( postConn.getOutputStream());
        out.write( postStr);
        // The body ends with CRLF. A failure while posting is only traced, and the reply is still
        // read afterwards.
        out.write("\r\n");
        out.flush();
        out.close();
     }
     catch (Exception ex)
     {
        runtime.ShowTrace("ERROR:  Error POSTing data: " + ex.getMessage() + "  :" + tempStr2);
     }
  }


    try
    {
  	   BufferedReader in;
  	   if (usePost == false)
  	   {
       	 in = new BufferedReader( new InputStreamReader(BaseURL.openStream()));
  	   }
       else
       {
     	 in = new BufferedReader( new InputStreamReader(postConn.getInputStream()));
  	   }
  	   String str;
  	   str = in.readLine();
  	   while (str != null)
  	   {
  	      if (str.trim().length() > 0)
  	      {
  	         str = runtime.dropQuote(str.trim());
    	      if (returnType == 0)
    	      {
       	         in.close();
    	      	 return str;
    	      }
    	      else if (returnType == 1)
    	      {
       	         // For returnType 1, reply lines a and "b" give a<TAB>b.
       	         if (DataStr.length() == 0)
    		        DataStr = str;
    	         else
      	            DataStr = DataStr + "\t" + str;
    	      }
    	      else if (returnType == 2)
    	      {
    	         // Each line goes through AssignVal as weTyp 7, and DataStr stays empty on this
    	         // path.
    	         AssignVal(str, 7, false);
    	      }
          }
  	      str = in.readLine();
   	   }

       in.close();
 	   return DataStr;
   }
   catch (IOException e)
   {
      runtime.ShowTrace("ERROR:  Error reading URL data: " + e.getMessage());
      return "";
   }

  }


  /**
   * Returns the display text of value selectedValue, which is 1-based. The value's own SQL call
   * wins, returning its reply or, when the reply is empty, the parsed call text. Otherwise full
   * text 1 to 5 is chosen by the key variable as in getPromptToUse, except that the key variable
   * is read as it stands, without making it obtain a value.
   */
  public String getValueTextToUse(int selectedValue)
  {
    if (getSLValues()[selectedValue].getSQLCall().length() > 0)
    {
       String parsedSQLcmd = runtime.ParseStr(getSLValues()[selectedValue].getSQLCall(), false, 2);
       String valueReturned = getExtSourceValue(parsedSQLcmd,0);
       if (valueReturned.length() > 0)
          return valueReturned;
       else
          return parsedSQLcmd;
    }

    int keyVarSelNum=0;
    if (altPromptKeyVar.equalsIgnoreCase(""))
    {
       return getSLValues()[selectedValue].getFullText()[1];
    }
    else
    {
       Variable keyVar = runtime.KB.FindVar(altPromptKeyVar, true, true);
       if (keyVar.getVType() == STATICLIST)
       {
          // With no value selected, keyVarSelNum stays 0 and full text 1 is used.
          for (int i=1; i <= keyVar.getSLDLNumValues(); i++)
             if (keyVar.getSLValues()[i].isSelected() == true)
             {
                keyVarSelNum = i;
                break;
             }
       }
      else
        keyVarSelNum = new Double(keyVar.getRunCONTNumValue()).intValue();
    }
    String tempStr;
    if ((keyVarSelNum >= 1) && (keyVarSelNum<=5))
      tempStr = getSLValues()[selectedValue].getFullText()[keyVarSelNum];
    else
      tempStr = getSLValues()[selectedValue].getFullText()[1];

    return runtime.ParseStr(tempStr,false,2);
  }

  /**
   * Tests this variable's name against a StrLike mask.
   */
  public boolean FitsMask(String mask)
  {
     StrLike wl = new StrLike();
     wl.setStr(mask,getName());
     return wl.isLike();
  }

/**
 * Removes leading [ characters and cuts at the first ] after them. [Age.COUNT] gives Age.COUNT,
 * while [Age].COUNT gives only Age, so a suffix must sit inside the brackets.
 */
private String stripLeadingBrackets(String xInpVar)
{
   String tempStr = xInpVar.trim();
   while (tempStr.charAt(0) == '[')
      tempStr = tempStr.substring(1).trim();
   int endBracket = tempStr.indexOf(']');
   if (endBracket > 0)
      tempStr = tempStr.substring(0,endBracket);
   return tempStr;
}

/**
 * Loads values from the external data source. Then, if the variable still has no value and
 * checkParam is set, it reads the applet parameter named after the variable. With returnType 2, an
 * HTTP source assigns each reply line itself inside doCGIcall and returns an empty string, so the
 * tab splitting below only sees replies from APPLET and PARAM sources.
 */
public void checkVarExtSources()
{

   if ((isUseExternDataSource() !=  0) && (getExternalDataSource().length() > 0))
   {
      String tempStr = getExtSourceValue(runtime.ParseStr(getExternalDataSource(),false,2),2);
      if (tempStr.length() > 0)
      {
         String tempVar="";
         String tempVal4Var="";
         int rightBracket=0;
         String[] parsedVals = runtime.BreakOnTabs(tempStr);
         for (int i=0; i<parsedVals.length; i++)
         {
            // A piece such as [Age] 42 assigns 42 to Age; a piece with no ] assigns its whole text
            // to this variable.
            rightBracket = parsedVals[i].trim().indexOf(']');
            if (rightBracket > -1)
            {
               tempVar = parsedVals[i].trim().substring(1,rightBracket);
               tempVal4Var = parsedVals[i].trim().substring(rightBracket+1).trim();
            }
            else
            {
               tempVar = getName();
               tempVal4Var = parsedVals[i].trim();
            }

            runtime.KB.AssignVar(tempVar,tempVal4Var,true,false,0);
         }
      }
   }
   // HasAValue(true) also counts a final value as present.
   if (HasAValue(true) == false)
   {
      if (isCheckParam() == true)
      {
        CheckParamData("[" + getName() + "]");
      }
   }
}



  /**
   * Obtains the value and returns it formatted by GetStringValueOfVar. Unless the value is already
   * asked or final, or a .STATUS query is made, it runs each untried To Be command, fires the
   * recorded block nodes when forward derivation is allowed, and reads external sources. If
   * askUser holds and there is still no value, it then assigns the default or asks through
   * runtime.AskVar. Whenever runtime.doUndo becomes true, it returns an empty string at once.
   */
  public String GetVariableValue(String InpVar, boolean fwdDeriv, boolean askUser, boolean valueOnly, boolean dontDerive, String beforePrfxStr, String afterSufxStr)
  {
  // Search for the value of a variable
  int tempInt;
  boolean blockFired;

  // A .STATUS query skips derivation, so asking for the status cannot trigger questions; the test
  // requires .STATUS to appear after the first character.
  if ((runValAsked == false) && (runFinalValue == false) && (InpVar.toUpperCase().indexOf(".STATUS") <= 0))
  {
    if (InpVar.substring(0,1).equals("["))
    	runtime.ShowTrace("Attempting to get value for " + InpVar);
    else
       runtime.ShowTrace("Attempting to get value for [" + InpVar + "]");

    if (noDerivation == true)
      fwdDeriv = false;

    if ((vType == DYNAMICLIST) && (getSLDLNumValues() == 0))
 	        setDLValueList();

    String strippedVar = stripLeadingBrackets(InpVar);
    String jString="";
    String fnString="";
    tempInt = strippedVar.indexOf('.');
    if (tempInt > 0)
    {
        fnString = strippedVar.substring(0,tempInt).trim();
        jString = strippedVar.substring(tempInt+1);
   }

   boolean ranToBe = false;
   // Each To Be command is marked tried before it runs, so a recursive request for this variable
   // during processToBe does not run it again.
   if (numToBeCmds > 0)
   {
      for (int i=1; i <= numToBeCmds; i++)
      {
         if (toBeDone[i])
            continue;
         else
         {
            toBeDone[i] = true;
            if (processToBe(i) == true)
            {
               runtime.ShowTrace("     To Be Command set a value: " + getToBeCmds()[i]);
               if (runtime.doUndo)
                  return "";
               ranToBe = true;
            }
         }
      }
   }

    tempInt = 0;
    int oldNumSetByBlocks = numSetByBlocks;
    // Use blocks fire only when forward derivation is on. They are skipped when stopDerivOnToBe is
    // set and a To Be command has already assigned a value.
    if ((fwdDeriv) && (! (stopDerivOnToBe && ranToBe)))
{
  int useBlock, useNode;
  // The loop stops as soon as the value becomes final or runtime.exitHit is set.
  for (int i=1; (isRunFinalValue() == false) && (i <=numUseBlocks) && (runtime.exitHit == false); i++)
  {
     if (useBlocks[i] > 0)
     {
       // each entry encodes block * 10000 + node
       useBlock = (int) (useBlocks[i]/10000);
       // An entry of 120003 names block 12, node 3.
       useNode = (int) (useBlocks[i]%10000);
       blockFired = true;
       // Negating the entry first marks it as in progress, so a recursive request for this
       // variable made while the node fires skips it instead of firing it again.
       useBlocks[i] = -useBlocks[i];
  	   // The node fires only if its block is allowed and the node has not already fired. For a
  	   // static list with checkNodeData, a node that adds no data for this variable is passed over
  	   // but still counted as done.
  	   if ((runtime.KB.getBlk()[useBlock].isAllowed()) &&
           (runtime.KB.getBlk()[useBlock].getRN()[useNode].getState() != RunNode.NODEFIRED) && ((vType != STATICLIST) || (checkNodeData == false) || (runtime.KB.getBlk()[useBlock].getRN()[useNode].nodeAddsNoData(this) == false)))
       {
           runtime.KB.getBlk()[useBlock].getRN()[useNode].FireNode(fwdDeriv,null);
       }
       // On undo, the entry is made positive again so it is tried on the next request; otherwise
       // it is zeroed as done.
       if (runtime.doUndo)
       {
          useBlocks[i] = -useBlocks[i];
    	  return "";
       }
       else
          useBlocks[i] = 0;
     }
    }
  }
  if (runtime.doUndo)
    return "";

	// The value becomes final once any source has set it: a question, a To Be command, block
	// history (also from before this call), an initial value or a direct assignment.
	if ((dontDerive == false) && (runValAsked || (runValSetByToBe != null)  || (oldNumSetByBlocks > 0) || (numSetByBlocks > oldNumSetByBlocks) || useInitialize  || isRunValueAssigned()))
      runFinalValue = true;

  // Confidence and collection values are never asked for; they only gather values through
  // derivation.
  if ((getVType() == CONFIDENCE) || (getVType() == COLLECTION))
      askUser = false;

  checkVarExtSources();

  try
  {
    // Asks only when no value is present, or dontDerive forces it, and the value is not final.
    if (askUser && ((HasAValue(true) == false) || dontDerive) && (isRunFinalValue() == false))
    {
      // A never-ask variable with a default takes the default instead, which counts as asked.
      if (assignDefaultValue() == false)
      {
         runValAsked = false;
         while (runValAsked == false)
         {
             // displayMode 2 marks a question as open. Unless EmulateServlet is set, the thread
             // polls every 100 ms until displayMode changes or StopExec is set, and the question
             // repeats until runValAsked turns true.
             runtime.displayMode = 2;
             runtime.AskVar(getName());
             if (!runtime.EmulateServlet)
                while ((runtime.displayMode == 2) &&
                      (runtime.StopExec == false))
                {
                try
                {
                  Thread.sleep(100);
                }
                catch (InterruptedException iex)
                {
                }
             }

             if (runtime.doUndo)
                return "";
             // Nothing was set, so the undo point reserved for this question is given back.
             if (HasAValue(true) == false)
               runtime.UndoAtPt--;  // don't save if didn't set
        }
        // Each answered question adds one undo step, capped at UndoMaxAlloc-1.
        runtime.UndoAvail = runtime.UndoAvail + 1;
        if (runtime.UndoAvail >= runtime.UndoMaxAlloc-1)
           runtime.UndoAvail = runtime.UndoMaxAlloc-1;
      }
      else
        runValAsked = true;  /* asked OR default value assigned */
    }
    else if (askUser == false)
        setRunFinalValue(true);

  }
  catch (Exception eUsr)
  {
    // Any exception while asking returns a string of spaces, without formatting a value.
    return "         ";
  }

  // Repeats the finality test from before asking, so an answer or a default makes the value final.
  if ((dontDerive == false) && (runValAsked || (runValSetByToBe != null)  || (oldNumSetByBlocks > 0) || (numSetByBlocks > oldNumSetByBlocks) || useInitialize  || isRunValueAssigned()))
     runFinalValue = true;
}

  return GetStringValueOfVar(InpVar, valueOnly, beforePrfxStr, afterSufxStr);

}

/**
 * Assigns the applet parameter named xVname, for example [Age], as weTyp 5, then marks the value
 * final and asked. For a collection, the first character of the SEPARATOR parameter becomes a tab
 * so that the value splits into entries. A missing parameter, or any other exception, is ignored.
 */
public void CheckParamData(String xVname)
{
   try
   {
    String val4Param = "";
    val4Param = runtime.GarvezoApp.getParameter(xVname);
    if (val4Param.length() > 0)
    {
       if (getVType() == COLLECTION)
       {
          String SEPARATOR;
          try
          {
            SEPARATOR = "";
            SEPARATOR =  runtime.GarvezoApp.getParameter("SEPARATOR");
            if (SEPARATOR == null)
               SEPARATOR = "";
          }
          catch (Exception ex)
          {
            SEPARATOR = "";
         }

          if (SEPARATOR.length() > 0)
          {
             val4Param = val4Param.replace(SEPARATOR.charAt(0),'\t');
          }
       }
       AssignVal(val4Param, 5, false);
       AddToSetByBlocks("Applet PARAM value assigned: " + val4Param);
	   setRunFinalValue(true);
  	   setRunValAsked(true);
   }
   }
   catch (Exception ex)
   {
   }

}


/**
 * Formats the current value by the suffix after the first dot inside the brackets, without
 * deriving anything. TIME, TIMESTR, AGE, HOW, PROMPT and STATUS work for every kind; the other
 * suffixes depend on the kind. An unknown suffix is traced as invalid syntax and gives an empty
 * string. beforePrfStr and afterSuffStr wrap the result, though some list and collection forms
 * wrap each item or omit the wrappers.
 */
public String GetStringValueOfVar(String InpVar, boolean valueOnly, String beforePrfStr, String afterSuffStr)
{
   String tempStr;
   String jString="",fnString="", UsePrompt="";
   int tempInt;
   String kString = "";
   String varStr;

   if (InpVar==null)
     return "";

   varStr = stripLeadingBrackets(InpVar).trim();
   tempInt = varStr.indexOf('.');
   if (tempInt > -1)
   {
        fnString = varStr.substring(0,tempInt).trim();
        jString = varStr.substring(tempInt+1).trim();
        // Padding lets the fixed-length prefix tests below take up to eight characters even from
        // short suffixes.
        jString = jString + "          ";

        if (jString.trim().equalsIgnoreCase("TIMESTR") == true)
           return beforePrfStr + startTime.toString() + afterSuffStr;
        if (jString.trim().equalsIgnoreCase("TIME") == true)
           return beforePrfStr + startTime.toString() + afterSuffStr;
        if (jString.trim().equalsIgnoreCase("AGE") == true)
        {
           // AGE is the number of milliseconds since the last assignment.
           return beforePrfStr + (new Date().getTime() - startTime.getTime()) + afterSuffStr;

        }
        if (jString.trim().equalsIgnoreCase("HOW") == true)
           return beforePrfStr + HowValWasSet() + afterSuffStr;
        if (jString.substring(0,6).equalsIgnoreCase("PROMPT") == true)
           return beforePrfStr + getPromptToUse() + afterSuffStr;
        // STATUS codes: 2 means asked, but not through an initial value or a never-ask default; 4
        // means final with no block or To Be history; 3 means final with history; 1 means history
        // but not final; and 0 means nothing at all.
        if (jString.substring(0,6).equalsIgnoreCase("STATUS") == true)
        {
           if (runValAsked && (isUseInitialize() == false) && (isNeverAsk() == false))
              return beforePrfStr + "2" + afterSuffStr;
           else if (runFinalValue)
           {
              if ((numSetByBlocks == 0) && (numSetByToBe == 0))
                 return beforePrfStr + "4" + afterSuffStr;
              else
                 return beforePrfStr + "3" + afterSuffStr;
           }
           else
              if (HowValWasSet().length()>0)
                 return beforePrfStr + "1" + afterSuffStr;
              else
                 return beforePrfStr + "0" + afterSuffStr;
        }
   }
   else
     jString = "            ";

   if ((getVType() == DYNAMICLIST) && (getSLDLNumValues()==0))
 	        setDLValueList();

   if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
   {
		// A bare list reference with valueOnly returns the first selected value number, or 0 when
		// none is selected; without valueOnly it is treated as FULL.
		if ((jString.trim().equals("")) && valueOnly)
       {
         tempStr="0";
         for (int i=1; i<=getSLDLNumValues(); i++)
         {
    	  	if (getSLValues()[i].isSelected() == true) {
	      	   tempStr = new Long(i).toString();
	      	   break;
	      	}
    	 }

	  	 return beforePrfStr+tempStr+afterSuffStr;
       }
       else if (jString.trim().equals(""))
		 jString = "FULL     ";



      // FULL gives the prompt followed by the selected texts joined with AND, optionally limited
      // by a spec of numbers or texts after FULL. With the prompt Color is and the values Red and
      // Blue selected, it returns Color is Red AND Blue. With nothing selected, it returns an
      // empty string without the wrappers.
      if (jString.substring(0,4).equalsIgnoreCase("FULL") == true)
      {
          if (jString.length() > 4)
             kString = jString.substring(5).trim();
          else
             kString = "";
          UsePrompt = getPromptToUse();
          boolean firstFnd = true;
          for (int i=1; i<=getSLDLNumValues(); i++)
          {
             if (matchesValueSpec(kString,i,getValueTextToUse(i)) == false)
                continue;
             if (getSLValues()[i].isSelected())
             {
                   if (firstFnd == true)
                   {
                      UsePrompt+= " " + getValueTextToUse(i);
                      firstFnd = false;
                   }
                   else
                       UsePrompt+= " AND " + getValueTextToUse(i);
             }
          }
          if (firstFnd == false)
          	return beforePrfStr + UsePrompt + afterSuffStr;
          else
          	return "";
      }


      else if (jString.substring(0,3).equalsIgnoreCase("NUM") == true)
      {
        // NUM returns the first selected number unwrapped, or -1 wrapped when none is selected.
        for (int i=1; i<=getSLDLNumValues(); i++)
        {
		   if (getSLValues()[i].isSelected())
               return String.valueOf(i);
      	}
      	return beforePrfStr+"-1"+afterSuffStr;
      }

      else if (jString.substring(0,5).equalsIgnoreCase("COUNT") == true)
      {
          int selectedValueCount = 0;
          for (int i=1; i<=getSLDLNumValues(); i++)
          {
             if (getSLValues()[i].isSelected())
                 selectedValueCount++;
       	}
       	return beforePrfStr + String.valueOf(selectedValueCount) + afterSuffStr;
      }
      else if (jString.substring(0,3).equalsIgnoreCase("MAX") == true)
      {
   	      // MAX is the number of values defined, not the number selected.
   	      tempStr = String.valueOf(getSLDLNumValues());
   	      return beforePrfStr + tempStr + afterSuffStr;
      }

      else if ((jString.substring(0,6).equalsIgnoreCase("VALUES") == true) ||
            (jString.substring(0,5).equalsIgnoreCase("VALUE") == true) ||
            (jString.substring(0,6).equalsIgnoreCase("SVALUE") == true))
      {
          // VALUE, VALUES and SVALUE join the selected texts with commas, wrapping each one;
          // SVALUE uses short texts for static lists. A spec after the keyword, such as VALUE 1,3,
          // limits which values count.
          boolean firstFnd = true;
          if (jString.length() > 6)
             kString = jString.substring(6).trim();
          else
             kString = "";
          String tempStr2 = "";

          for (int i=1; i<=getSLDLNumValues(); i++)
          {
		    if (matchesValueSpec(kString,i,getValueTextToUse(i)) == false)
    			continue;
          	if (getSLValues()[i].isSelected())
          	{
               if (firstFnd == true)
               {
                  firstFnd = false;
				  if ((getVType() == STATICLIST) && jString.substring(0,3).equalsIgnoreCase("SVA") == true)
        		     tempStr2 =  beforePrfStr + getSLValues()[i].getShortText() + afterSuffStr;
				  else
                     tempStr2 = beforePrfStr + getValueTextToUse(i) + afterSuffStr;
               }
               else
               {
                   if ((getVType() == STATICLIST) && jString.substring(0,3).equalsIgnoreCase("SVA") == true)
        		      tempStr2 =  tempStr2 + ", " + beforePrfStr + getSLValues()[i].getShortText() + afterSuffStr;
				   else
                      tempStr2 = tempStr2 + ", " + beforePrfStr + getValueTextToUse(i) + afterSuffStr;
               }
          	}
          }

          if (firstFnd == false)
           return tempStr2;
          else
            return "";
      }

      else if (jString.substring(0,5).equalsIgnoreCase("CHECK") == true)
      {
          // CHECK gives "1" if the named or numbered value is selected, else "0". A name matches a
          // static value's short text or a dynamic value's fullText[1]; anything else is read as
          // a value number, and text that names no value gives "0".
          kString = jString.substring(5).trim();
          String kStrNum = "0";
          if (kString.length() > 0)
          {
              for (int i=1; i <= getSLDLNumValues(); i++)
	          {
                  if (getVType() == STATICLIST)
                  {
                     if (kString.trim().equalsIgnoreCase(getSLValues()[i].getShortText()) == true)
              	     {
              	        if (getSLValues()[i].isSelected())
              	           return beforePrfStr + "1" + afterSuffStr;
          	            else
						   return beforePrfStr + "0" + afterSuffStr;
				     }
                  }
                  else if (kString.trim().equalsIgnoreCase(getSLValues()[i].getFullText()[1]) == true)
                  {
          	         if (getSLValues()[i].isSelected())
          	            return beforePrfStr + "1" + afterSuffStr;
				     else
       	                return beforePrfStr + "0" + afterSuffStr;
                  }
              }
              try
              {
                 tempInt = new Long(kString).intValue();
              }
              catch (NumberFormatException ex)
              {
                 tempInt = 0;
              }
              if ((tempInt > 0) && (tempInt <= getSLDLNumValues()))
              {
                   if (getSLValues()[tempInt].isSelected())
       	               kStrNum = "1";
              }
          }
          return beforePrfStr + kStrNum + afterSuffStr;
      }


      else if (jString.substring(0,4).equalsIgnoreCase("LIST") == true)
      {
          // LIST n returns the first full text of value n, whether or not it is selected, or a
          // wrapped empty string when n is out of range. A non-numeric n throws
          // NumberFormatException.
          kString = jString.substring(4).trim();
          String kStrNum = "";
          if (kString.length() > 0)
          {
            tempInt = new Long(kString).intValue();
            if ((tempInt > 0) && (tempInt <= getSLDLNumValues()))
            {
                kStrNum = getSLValues()[tempInt].getFullText()[1];

                return beforePrfStr + kStrNum + afterSuffStr;
            }
          }
       return beforePrfStr + kStrNum + afterSuffStr;
      }


      else if (jString.substring(0,8).equalsIgnoreCase("INCLUDES") == true)
      {
          // INCLUDES text gives 1 when a selected value's first full text equals the text,
          // ignoring case. NOTINCL below gives the opposite answer.
          kString = jString.substring(8).trim();
          String kStrNum = "0";
          if (kString.length() > 0)
          {
              for (int i=1; i <= getSLDLNumValues(); i++)
	          {
				  if (getSLValues()[i].isSelected() &&
				             (kString.equalsIgnoreCase(getSLValues()[i].getFullText()[1])))
              	  {
          	        return beforePrfStr + "1" + afterSuffStr;
          	      }
              }
          }
          return beforePrfStr + kStrNum + afterSuffStr;
      }

      else if (jString.substring(0,7).equalsIgnoreCase("NOTINCL") == true)
      {
          kString = jString.substring(7).trim();
          if (kString.length() > 0)
          {
              for (int i=1; i <= getSLDLNumValues(); i++)
	          {
				  if (getSLValues()[i].isSelected() &&
				             (kString.equalsIgnoreCase(getSLValues()[i].getFullText()[1])))
              	  {
          	        return beforePrfStr + "0" + afterSuffStr;
          	      }
              }
          }
        return beforePrfStr + "1" + afterSuffStr;
      }

   }



   else if (getVType() == CONTINUOUS)
   {
     // A bare reference or FULL gives the prompt and the value unless valueOnly is set. Numbers
     // use Double.toString with E lowered, so 15000000 shows as 1.5e7. Dates are shown in long
     // date and time format, with no prompt.
     if ((jString.trim().equals("")) ||
         (jString.substring(0,4).equalsIgnoreCase("FULL") == true))
     {
        if (getCNType() == NUMERICVAL)
        {
           tempStr = new Double(getRunCONTNumValue()).toString().replace('E','e');
           if (valueOnly == false)
              tempStr = getPromptToUse().trim() + " " + tempStr;
        }
        else if (getCNType() == STRINGVAL)
        {
           if (valueOnly == true)
		       tempStr = getRunCONTStringValue();
		   else
		       tempStr = getPromptToUse().trim() + " " + getRunCONTStringValue();
        }
		else if (getCNType() == DATEVAL)
		{
           DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
           tempStr = df.format(runCONTDateValue);
        }
        else
		    tempStr = "";
        return beforePrfStr + tempStr + afterSuffStr;
     }
     else if ((jString.substring(0,5).equalsIgnoreCase("VALUE") == true) ||
              (jString.substring(0,6).equalsIgnoreCase("VALUES") == true))
     {
        if (getCNType() == NUMERICVAL)
           tempStr = new Double(getRunCONTNumValue()).toString().replace('E','e');
        else if (getCNType() == STRINGVAL)
		    tempStr = getRunCONTStringValue();
		else if (getCNType() == DATEVAL)
           tempStr = new Long(getRunCONTDateValue().getTime()).toString();
        else
		    tempStr = "";
	    return beforePrfStr + tempStr + afterSuffStr;
	 }
     else if (jString.substring(0,6).equalsIgnoreCase("FORMAT") == true)
     {
         // FORMAT takes a DecimalFormat pattern for numbers, so FORMAT 0.00 shows 3.14159 as 3.14.
         // For dates, getDateFormat reads the text, and string values ignore it.
         String dFmtStr = jString.substring(6).trim();
         NumberFormat jFormatter = new DecimalFormat(dFmtStr);
         if (getCNType() == NUMERICVAL)
         {
            tempStr = jFormatter.format(getRunCONTNumValue()).replace('E','e');
            return beforePrfStr + tempStr + afterSuffStr;
         }
         else if (getCNType() == STRINGVAL)
            return beforePrfStr + getRunCONTStringValue() + afterSuffStr;
         else if (getCNType() == DATEVAL)
         {
            DateFormat df1 = getDateFormat(dFmtStr);
            return beforePrfStr + df1.format(runCONTDateValue) + afterSuffStr;
          }
     }
     else if (jString.substring(0,4).equalsIgnoreCase("MSEC")  == true)
     {
         if (getCNType() == DATEVAL)
         {
            return beforePrfStr + getRunCONTDateValue().getTime() + afterSuffStr;
         }
     }
     else if (jString.substring(0,3).equalsIgnoreCase("DOW")  == true)
     {
         if (getCNType() == DATEVAL)
         {
            // DOW gives Calendar's day of the week, from 1 for Sunday to 7 for Saturday. MSEC and
            // DOW on a non-date fall through to the invalid-syntax trace.
            Calendar cal = Calendar.getInstance();
            cal.setTime(getRunCONTDateValue());
            return beforePrfStr + cal.get(Calendar.DAY_OF_WEEK) + afterSuffStr;
        }
     }

     else if (jString.substring(0,7).equalsIgnoreCase("PFORMAT") == true)
     {
         // PFORMAT is FORMAT with the prompt placed in front.
         String dFmtStr = jString.substring(7).trim();
         NumberFormat jFormatter = new DecimalFormat(dFmtStr);
         if (getCNType() == NUMERICVAL)
         {
            tempStr = jFormatter.format(getRunCONTNumValue()).replace('E','e');
            return beforePrfStr + getPromptToUse().trim() + " " + tempStr + afterSuffStr;
          }
         else if (getCNType() == STRINGVAL)
           return beforePrfStr + getPromptToUse().trim() + " " + getRunCONTStringValue() + afterSuffStr;
         else if (getCNType() == DATEVAL)
         {
            DateFormat df1 = getDateFormat(dFmtStr);
        	return beforePrfStr + getPromptToUse().trim() + " " + df1.format(runCONTDateValue) + afterSuffStr;
         }
     }
   }
   else if (getVType() == CONFIDENCE)
   {
      // A bare confidence reference is treated as FULL, or as VALUE when valueOnly is set.
      if (jString.trim().equals(""))
      {
         if (valueOnly == false)
         	jString = "FULL     ";
         else
        	jString = "VALUE    ";
      }
      if (jString.substring(0,4).equalsIgnoreCase("FULL") == true)
      {
         // FULL shows the prompt, then Conf= and the combined value from CalcConfValue.
         return beforePrfStr + getPromptToUse() + "  Conf=" + CalcConfValue() + afterSuffStr;
      }
      else if (jString.substring(0,6).equalsIgnoreCase("LOCKED") == true)
      {
         if (getRunCONFValueLocked() == true)
            return beforePrfStr + "1" + afterSuffStr;
         else
            return beforePrfStr + "0" + afterSuffStr;
      }
      else if ((jString.substring(0,5).equalsIgnoreCase("VALUE") == true) ||
               (jString.substring(0,4).equalsIgnoreCase("CONF") == true) ||
               (jString.substring(0,6).equalsIgnoreCase("VALUES") == true))
      {

        return beforePrfStr + CalcConfValue() + afterSuffStr;
      }
      else if (jString.substring(0,6).equalsIgnoreCase("FORMAT") == true)
     {
         String dFmtStr = jString.substring(6).trim();
         NumberFormat jFormatter = new DecimalFormat(dFmtStr);
         return beforePrfStr + jFormatter.format(CalcConfValue()) + afterSuffStr;
     }
     else if (jString.substring(0,7).equalsIgnoreCase("PFORMAT") == true)
     {
         String dFmtStr = jString.substring(7).trim();
         NumberFormat jFormatter = new DecimalFormat(dFmtStr);
         return beforePrfStr + getPromptToUse().trim() + " " + jFormatter.format(CalcConfValue()) + afterSuffStr;
     }

   }
   else if (getVType() == COLLECTION)
   {
      // A bare collection reference without valueOnly gives the prompt and the entries, each
      // wrapped and tab-separated, with the result trimmed. With valueOnly it is treated as VALUE.
      if (jString.trim().equals(""))
      {
        if (valueOnly == false)
        {
    	   jString = getPromptToUse() + " ";

           if (getRunCOLnumInList() > 0)
           {
           for (int i=0; i<getRunCOLnumInList(); i++)
               jString += beforePrfStr+dropSort(getRunCOLValueCol()[i]) + afterSuffStr + "\t";
           }
           return jString.trim();
        }
        jString = "VALUE";
      }
      tempStr = jString + "            ";
      // FULL sep joins the entries with the unquoted separator padded by spaces, after escape
      // conversion: FULL and over the entries a and b gives the prompt, then a and b.
      if (tempStr.substring(0,4).equalsIgnoreCase("FULL") == true)
      {
    	 String jSepStr = tempStr.substring(4).trim();
         if (jSepStr.length() == 0)
            jSepStr = " ";
		 else
			jSepStr = " " + dropQuote(jSepStr) + " ";
		 jSepStr = convertEscapes(jSepStr);
    	 jString = getPromptToUse() + " ";
    	 int i=0;
         for (i=0; i<getRunCOLnumInList()-1; i++)
            jString += dropSort(getRunCOLValueCol()[i]) + jSepStr;
         if (getRunCOLnumInList() > 0)
            jString += dropSort(getRunCOLValueCol()[i]);
         return beforePrfStr+jString.trim()+afterSuffStr;
      }
      else if (tempStr.substring(0,8).equalsIgnoreCase("TABDELIM") == true)
      {
    	 // TABDELIM joins the entries with tabs and adds no prompt.
    	 jString = " ";
    	 int i=0;
         for (i=0; i<getRunCOLnumInList()-1; i++)
            jString += dropSort(getRunCOLValueCol()[i]) + "\t";
         if (getRunCOLnumInList() > 0)
            jString += dropSort(getRunCOLValueCol()[i]);
         return beforePrfStr+jString.trim()+afterSuffStr;
      }
      else if (tempStr.substring(0,5).equalsIgnoreCase("VALUE") == true)
      {
         // VALUE sep wraps each entry except the last together with the separator. With prefix <,
         // suffix >, separator ; and entries a, b, c, the result is <a ; ><b ; >c.
         String jSepStr = tempStr.substring(5).trim();
         if (jSepStr.length() == 0)
            jSepStr = " ";
		 else
			jSepStr = " " + jSepStr + " ";
		 jSepStr = convertEscapes(jSepStr);
         String valStr = "";
         int i=0;
     	 for (i=0; i<getRunCOLnumInList()-1; i++)
            valStr += beforePrfStr + dropSort(getRunCOLValueCol()[i]) + jSepStr + afterSuffStr;
         if (getRunCOLnumInList() > 0)
            valStr += dropSort(getRunCOLValueCol()[i]);
         return valStr.trim();
      }
      else if (tempStr.substring(0,5).equalsIgnoreCase("COUNT") == true)
      {
         return beforePrfStr + String.valueOf(runCOLnumInList) + afterSuffStr;
      }
      else if (tempStr.substring(0,5).equalsIgnoreCase("FIRST") == true)
      {
         // FIRST and LAST return a single space when the collection is empty.
         if (getRunCOLnumInList() > 0)
            return beforePrfStr+dropSort(getRunCOLValueCol()[0])+afterSuffStr;
         else
            return " ";
      }
      else if (tempStr.substring(0,4).equalsIgnoreCase("LAST") == true)
      {
         if (getRunCOLnumInList() > 0)
            return beforePrfStr+dropSort(getRunCOLValueCol()[getRunCOLnumInList()-1])+afterSuffStr;
          else
            return " ";
      }
      else if (tempStr.substring(0,3).equalsIgnoreCase("TOP") == true)
      {
         // TOP n gives the first n entries, each wrapped and joined by spaces; an n larger than
         // the count gives them all.
         tempInt = new Long(tempStr.substring(3).trim()).intValue();
         if (getRunCOLnumInList() < tempInt)
             tempInt = getRunCOLnumInList();
         jString = "";
         for (int i=0; i<tempInt ; i++)
                jString += beforePrfStr+dropSort(getRunCOLValueCol()[i])+afterSuffStr + " ";
         return jString.trim();
      }
      else if (tempStr.substring(0,4).equalsIgnoreCase("ITEM") == true)
      {
         jString = tempStr.substring(4).trim();
         if (jString.length() > 0)
         {
             // ITEM n is 1-based, so ITEM 1 is the first entry; any n outside 1 to the count gives
             // a space.
             tempInt = new Long(jString).intValue();
             if ((tempInt > 0) && (tempInt <= getRunCOLnumInList()))
                 return beforePrfStr+dropSort(getRunCOLValueCol()[tempInt-1])+afterSuffStr;
          }
          return " ";
      }

    else if (tempStr.substring(0,8).equalsIgnoreCase("GETAFTER") == true)
    {
       try
       {
          String afterStr = tempStr.substring(8).trim();
          String kString2 = "";
          if (afterStr.length() > 0)
          {
              // GETAFTER text,offset finds an entry equal to text and returns the entry offset
              // places later, so over a, b, c, GETAFTER b,1 gives c. The comparison uses the
              // stored text, and a missing comma gives a space.
              int lastPos = afterStr.lastIndexOf(",");
              if (lastPos > 0)
              {
                  tempInt = new Float(afterStr.substring(lastPos+1).trim()).intValue();
                  kString2 = dropQuote(afterStr.substring(0,lastPos).trim()).trim();
               } else
                  return " ";
              for (int j = 0; j < getRunCOLnumInList(); j++)
              {
                 if (kString2.equalsIgnoreCase(getRunCOLValueCol()[j]))
                 {
                    if ((j+tempInt) < getRunCOLnumInList())
                        return beforePrfStr + getRunCOLValueCol()[j+tempInt] + afterSuffStr;
                    else
                       runtime.ShowTrace("ERROR: GETAFTER too large for value list: " + tempStr);
                 }
              }
          }
      } catch (Exception ex)
      {
         runtime.ShowTrace("ERROR: Syntax error in GETAFTER: " + tempStr);
      }
      return " ";
    }
      else if (tempStr.substring(0,6).equalsIgnoreCase("CONCAT") == true)
      {
    	 String jSepStr = tempStr.substring(6).trim();
         // A quoted separator is used exactly as given, so CONCAT "-" over a, b, c gives a-b-c; an
         // unquoted one is padded with spaces.
         if (jSepStr.length() == 0)
            jSepStr = " ";
		 else
            if (jSepStr.startsWith("\""))
               jSepStr = dropQuote(jSepStr);
            else
    			jSepStr = " " + jSepStr + " ";
		 jSepStr = convertEscapes(jSepStr);
    	 jString = "";
    	 int i=0;
       	 for (i=0; i< getRunCOLnumInList()-1; i++)
            jString += dropSort(getRunCOLValueCol()[i]) + jSepStr;
         if (getRunCOLnumInList() > 0)
            jString += dropSort(getRunCOLValueCol()[i]);
    	 return beforePrfStr+jString.trim()+afterSuffStr;
      }
      else if (tempStr.substring(0,7).equalsIgnoreCase("NOTINCL") == true)
      {
         // NOTINCL and INCLUDES compare the text after the keyword with each entry minus its sort
         // prefix, ignoring case.
         jString = tempStr.substring(8).trim();
         if (jString.length() > 0)
         {
             for (int i=0; i<getRunCOLnumInList(); i++)
 	            if (jString.equalsIgnoreCase(dropSort(getRunCOLValueCol()[i])) == true)
             	   return beforePrfStr+"0"+afterSuffStr;
         }
      	 return beforePrfStr+"1"+afterSuffStr;
      }
      else if (tempStr.substring(0,8).equalsIgnoreCase("INCLUDES") == true)
      {
         jString = tempStr.substring(8).trim();
         if (jString.length() > 0)
         {
             for (int i=0; i<getRunCOLnumInList(); i++)
   	         if (jString.equalsIgnoreCase(dropSort(getRunCOLValueCol()[i])) == true)
             	   return beforePrfStr+"1"+afterSuffStr;
         }
      	 return beforePrfStr+"0"+afterSuffStr;
      }
   }

   // Reached by an unknown suffix, or by one that does not fit the kind or subtype.
   runtime.ShowTrace("ERROR:  Invalid variable syntax: " + InpVar);
   return "";

  }  // End GetStringValue method


/**
 * Turns the two-character sequences backslash n, backslash r and backslash t into newline,
 * carriage return and tab. A space is appended so that the lookahead at i+1 stays in range, and
 * the loop stops before that space.
 */
private String convertEscapes(String inStr)
{
String retStr = "";
   inStr = inStr + " ";
   for (int i=0; i< inStr.length()-1; i++)
   {
      if ((inStr.charAt(i) == '\\') && (inStr.charAt(i+1) == 'n'))
      {
         retStr += "\n";
         i++;
      }
      else if ((inStr.charAt(i) == '\\') && (inStr.charAt(i+1) == 'r'))
      {
         retStr += "\r";
         i++;
      }
      else if ((inStr.charAt(i) == '\\') && (inStr.charAt(i+1) == 't'))
      {
         retStr += "\t";
         i++;
      }
      else
      	retStr += inStr.charAt(i);
   }
   return retStr;
}


/**
 * Builds a locale-default DateFormat from keywords found anywhere in the mask: a DATE_ size
 * (SHORT, MEDIUM, LONG or FULL) with an optional TIME_ size, or a TIME_ size alone. DATE_MEDIUM
 * TIME_SHORT gives a medium date with a short time. A mask with neither keyword is traced and gets
 * the default date format.
 */
private DateFormat getDateFormat(String dateMask)
{
   DateFormat df;
   String dateMaskUCstr = dateMask.toUpperCase();
   if (dateMaskUCstr.indexOf("DATE_SHORT") > -1)
   {
      if (dateMaskUCstr.indexOf("TIME_SHORT") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
      else if (dateMaskUCstr.indexOf("TIME_MEDIUM") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
      else if (dateMaskUCstr.indexOf("TIME_LONG") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
      else if (dateMaskUCstr.indexOf("TIME_FULL") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
      else
         df = DateFormat.getDateInstance(DateFormat.SHORT);
   }
   else if (dateMaskUCstr.indexOf("DATE_MEDIUM") > -1)
   {
      if (dateMaskUCstr.indexOf("TIME_SHORT") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
      else if (dateMaskUCstr.indexOf("TIME_MEDIUM") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
      else if (dateMaskUCstr.indexOf("TIME_LONG") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
      else if (dateMaskUCstr.indexOf("TIME_FULL") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL);
      else
         df = DateFormat.getDateInstance(DateFormat.MEDIUM);
   }
   else if (dateMaskUCstr.indexOf("DATE_LONG") > -1)
   {
      if (dateMaskUCstr.indexOf("TIME_SHORT") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
      else if (dateMaskUCstr.indexOf("TIME_MEDIUM") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
      else if (dateMaskUCstr.indexOf("TIME_LONG") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
      else if (dateMaskUCstr.indexOf("TIME_FULL") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
      else
         df = DateFormat.getDateInstance(DateFormat.LONG);
   }
        else if (dateMaskUCstr.indexOf("DATE_FULL") > -1)
   {
      if (dateMaskUCstr.indexOf("TIME_SHORT") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
      else if (dateMaskUCstr.indexOf("TIME_MEDIUM") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
      else if (dateMaskUCstr.indexOf("TIME_LONG") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);
      else if (dateMaskUCstr.indexOf("TIME_FULL") > -1)
         df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
      else
         df = DateFormat.getDateInstance(DateFormat.FULL);
   }
   else if (dateMaskUCstr.indexOf("TIME_SHORT") > -1)
      df = DateFormat.getTimeInstance(DateFormat.SHORT);
    else if (dateMaskUCstr.indexOf("TIME_MEDIUM") > -1)
      df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    else if (dateMaskUCstr.indexOf("TIME_LONG") > -1)
      df = DateFormat.getTimeInstance(DateFormat.LONG);
    else if (dateMaskUCstr.indexOf("TIME_FULL") > -1)
      df = DateFormat.getTimeInstance(DateFormat.FULL);
   else
   {
      runtime.ShowTrace("WARNING: Invalid Date/Time format: " + dateMaskUCstr);
      df = DateFormat.getDateInstance();
   }
   return df;
}


/**
 * An empty spec matches every value. Otherwise the spec is split on spaces and commas, and a token
 * matches the value number or the value text, ignoring case; the spec 2, Blue matches value 2 and
 * any value whose text is Blue.
 */
private boolean matchesValueSpec(String spec, int valueNumber, String valueText)
{
/*  Determines whether the spec contains the value (either by the number or name)*/
   if (spec.length() == 0)
      return true;
   String valueNumAsStr = new Long(valueNumber).toString();
   StringTokenizer token = new StringTokenizer(spec," ,");
   String wrd;
   while (token.hasMoreTokens())
   {
      wrd = token.nextToken();
      if (wrd.equalsIgnoreCase(valueNumAsStr) == true)
         return true;
      if (wrd.equalsIgnoreCase(valueText) == true)
         return true;
   }
   return false;
}


/**
 * Rebuilds the dynamic list values from the first enabled source. Each source produces entries at
 * indexes 1 to n, with short text Value n and the source text as full text 1. A failed read is
 * traced, and the old values stay in place.
 */
public void setDLValueList()
{
// This Block is created only for its BreakOnTabs method.
Block blk = new Block(runtime);

  if (isDLColSource())
  {
    // look up the Collection Variable and set the values to match the collection.
    Variable dlVar = runtime.KB.FindVar(getDLColSourceID(),true, true);
    if (dlVar == null)
      return;
    if (dlVar.getVType() != COLLECTION)
	  return;

    // The source collection is made to obtain its value first; an empty collection leaves the list
    // unchanged.
    dlVar.GetVariableValue(dlVar.getName(),true, true, false, false, "", "");
    if (dlVar.getRunCOLnumInList()<=0)
      return;

      slValues = new SLVarValue[dlVar.getRunCOLnumInList()+1];
      for (int j=1; j<=dlVar.getRunCOLnumInList(); j++)
      {
         slValues[j] = new SLVarValue();
         slValues[j].setShortText("Value "+j);
         slValues[j].setFullText(1, dlVar.getRunCOLValueCol()[j-1]);
         slValues[j].setSQLCall("");
      }
      sldlNumValues = dlVar.getRunCOLnumInList();
   }
   else if (isDLFileSource())
   {
      // The file source is read twice: once to count the non-empty lines for sizing, and again to
      // fill the values.
      String urlfld = getDLFileSourceID() ;
      urlfld = runtime.ParseStr(urlfld, true, 2);
      runtime.ShowTrace ("Assigning values to " + getName() + " from URL " + urlfld);
      URL anURL;
      try
      {
         if (urlfld.regionMatches(true, 0, "HTTP:", 0, 5))
               anURL = new URL(urlfld);
         else
               anURL = new URL(runtime.baseURL, urlfld);
     }
     catch (MalformedURLException e)
     {
        runtime.ShowTrace("ERROR:  Invalid URL");
        return;
     }

  try
  {
         String thisLine;
        BufferedReader in = new  BufferedReader(new InputStreamReader(anURL.openStream()));
        thisLine = in.readLine();
        int lineCnt = 0;
        while (thisLine != null)
        {
           if (thisLine.length()>0)
              lineCnt++;
           thisLine = in.readLine();
        }
        in.close();
        in = new BufferedReader(new InputStreamReader(anURL.openStream()));
        slValues = new SLVarValue[lineCnt+1];
        int elemCnt = 1;
        thisLine = in.readLine();
        while (thisLine != null)
        {
           if (thisLine.length()>0)
           {
             slValues[elemCnt] = new SLVarValue();
             slValues[elemCnt].setShortText("Value "+elemCnt);
             slValues[elemCnt].setFullText(1, thisLine);
             slValues[elemCnt].setSQLCall("");
             elemCnt++;
           }
           thisLine = in.readLine();
        }
        in.close();
        sldlNumValues = lineCnt;
  }
  catch (IOException e)
  {
        runtime.ShowTrace("ERROR:  Error reading file " + urlfld);
        return ;
  }
   }
   else if (isDLDBSource())
   {
      if (getDLDBSourceID().length()>0)
      {
        // A tab-joined reply a<TAB>b gives two values.
        String tempIDLst = getExtSourceValue(getDLDBSourceID(),1);
        if (tempIDLst.length()>0)
        {
            int numVals = 1;
            int tabNum2 = tempIDLst.indexOf("\t",0);
            while (tabNum2 > -1)
            {
               numVals++;  tabNum2 = tempIDLst.indexOf("\t",tabNum2+1);
            }

            slValues = new SLVarValue[numVals+1];
            int tabNum = 0;
            int tabNum1 = 0;
            String valStr = "";
            int numFnd = 1;
            tabNum1 = tempIDLst.indexOf("\t");
            if (tabNum1 <= 0)
               tabNum1 = tempIDLst.length();
            valStr = tempIDLst.substring(tabNum,tabNum1);
            while (valStr.length() > 0)
            {
             slValues[numFnd] = new SLVarValue();
             slValues[numFnd].setShortText("Value "+numFnd);
             slValues[numFnd].setFullText(1,valStr);
             slValues[numFnd].setSQLCall("");
             numFnd++;
               if (tabNum1 >= tempIDLst.length())
                  break;
               tabNum = tabNum1+1;
               tabNum1 = tempIDLst.indexOf("\t",tabNum);
               if (tabNum1 <= 0)
                  tabNum1 = tempIDLst.length();
               valStr = tempIDLst.substring(tabNum,tabNum1);
            }
            sldlNumValues = numVals;
        }
      }
   }
   else if (isDLMBSource())
   {
      URL anURL;
      try
      {
         // The first line names the columns. The column whose name equals dlMBColID, ignoring
         // case, supplies distinct non-empty values in order of first appearance, compared
         // ignoring case. A missing column is traced and leaves the list unchanged.
         if (getDLMBSourceID().regionMatches(true, 0, "HTTP:", 0, 5))
               anURL = new URL(getDLMBSourceID());
         else
               anURL = new URL(runtime.baseURL, getDLMBSourceID());
      }
      catch (MalformedURLException e)
      {
         runtime.ShowTrace("ERROR: Can not read file " +
                getDLMBSourceID());
         return;
      }
         String thisLine;
         String[] thisLineTb;
         BufferedReader in;
         try
         {
            in = new BufferedReader(new InputStreamReader(anURL.openStream()));
            thisLine = in.readLine();
            thisLine = thisLine.trim();
         }
         catch (IOException e)
         {
             runtime.ShowTrace("ERROR: Can not read file " +
                    getDLMBSourceID());
             return;
         }
         // the first line holds the column names
         thisLineTb = blk.BreakOnTabs(thisLine.trim());

         int colID =  -1;
         for (int i=0; i < thisLineTb.length; i++)
         {
            if (dlMBColID.equalsIgnoreCase(thisLineTb[i]))
            {
               colID = i;
               break;
            }
         }
         if (colID == -1)
         {
            runtime.ShowTrace("ERROR: Column " +
               dlMBColID + " not found in file " + getDLMBSourceID());
            return ;
         }

      // Room for 1000 distinct values.
      String values[] = new String[1000];
      int valueCount=0;
      boolean valueFound=false;
      boolean doneReading = false;
      while (doneReading == false)
      {
         try
         {
            thisLine = in.readLine();
         }
         catch (IOException e)
         {
            thisLine = null;
             runtime.ShowTrace("ERROR: Error reading file " + getDLMBSourceID());
         }
         if (thisLine == null)
           doneReading = true;
         else
         {
            thisLineTb = blk.BreakOnTabs(thisLine);
            if (thisLineTb[colID].length() > 0)
            {
               valueFound = false;
               for (int i = 0; i < valueCount; i++)
                  if (thisLineTb[colID].equalsIgnoreCase(values[i]) == true)
                  {
                     valueFound = true;
                     break;
                  }
               if (valueFound == false)
               {
                  values[valueCount] = thisLineTb[colID];
                  valueCount++;
               }
            }
         }
      }
         try
         {
            in.close();
         } catch (IOException ignore)
         {}

   slValues = new SLVarValue[valueCount+1];
   for (int i = 0;  i < valueCount; i++)
   {
     slValues[i+1] = new SLVarValue();
     slValues[i+1].setShortText("Value " + (i+1));
     slValues[i+1].setFullText(1, values[i]);
     slValues[i+1].setSQLCall("");
   }

      sldlNumValues = valueCount;
   }
   return;
}

  /**
   * Removes the #SORT=number# prefix that sorted collections add, so #SORT=3.0#apple gives apple.
   * Null, short or unprefixed text is returned as it is.
   */
  public String dropSort(String a)
  {
  int i;
      if (a==null) return a;
      if (a.length() < 6) return a;
      if (a.substring(0,6).equalsIgnoreCase("#SORT=")==false) return a;
      i = a.indexOf('#',5);
      if (i <=0) return a;
      return a.substring(i+1);
  }

// Use this in place of isRunValueAssigned when simply checking to see if there's a value

  public boolean HasAValue(boolean assignedIsGood)
  {
     // An asked value always counts as present, and a final value counts when assignedIsGood is
     // true; otherwise the kind's own storage decides.
     if (isRunValAsked())
        return true;
     if (assignedIsGood && isRunFinalValue())
        return true;
     if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
     {
        int j;
        for (j=1; j<=getSLDLNumValues();j++)
           if (getSLValues()[j].isSelected())
          	  return true;
     }
     else if (getVType() == COLLECTION)
     {
       if (getRunCOLnumInList() > 0)
          return true;
     }
     else if (getVType() == CONFIDENCE)
     {
       if (getRunCONFnumInList() > 0)
          return true;
     }
     else if (getVType() == CONTINUOUS)
     {
       if (runCONTvalueSet)
          return true;
     }
     return false;
  }



/**
 * Combines the confidence inputs according to confCalcMode, then applies the calculation limits
 * and the integer rule. A locked value is returned as it is, without either step.
 */
public double CalcConfValue()
{
int j;
double returnValue;

   if (runCONFValueLocked)
   return runCONFLockedValue;

   if (getCONFCalcMode() == SUM) {
      returnValue=0;
      for (j=0; j < getRunCONFnumInList(); j++)
          returnValue+= getRunCONFValueCol()[j];
   }
   else if (getCONFCalcMode() == AVERAGE)
   {
    // AVERAGE over no entries divides 0 by 0, which gives NaN as a double.
    returnValue=0;
    for (j=0; j < getRunCONFnumInList(); j++)
        returnValue+= getRunCONFValueCol()[j];
    returnValue = returnValue/getRunCONFnumInList();
   }
   else if ( getCONFCalcMode() == INDEPPROB)
   {
      // INDEPPROB is 1 minus the product of the complements, so 0.5 and 0.5 give 1 - 0.25 = 0.75.
      returnValue=1;
      for (j=0; j < getRunCONFnumInList(); j++)
         returnValue*= 1-getRunCONFValueCol()[j];
      returnValue = 1-returnValue;
   }
   else if ( getCONFCalcMode() == DEPPROB)
   {
      // DEPPROB and MULTIPLY both take the plain product, so 0.5 and 0.4 give 0.2.
      returnValue=1;
      for (j=0; j < getRunCONFnumInList(); j++)
         returnValue*= getRunCONFValueCol()[j];
   }
   else if ( getCONFCalcMode() == MULTIPLY)
   {
    returnValue=1;
    for (j=0; j < getRunCONFnumInList(); j++)
        returnValue*= getRunCONFValueCol()[j];
   }
   else if ( getCONFCalcMode() == ProbMAX)
   {
    // ProbMAX and ProbMIN return 0 when there are no entries.
    returnValue = 0;
    if (getRunCONFnumInList() > 0)
    {
     returnValue = getRunCONFValueCol()[0];
        for (j=1; j < getRunCONFnumInList(); j++)
            if (getRunCONFValueCol()[j]>returnValue)
          returnValue = getRunCONFValueCol()[j];
    }
   }
   else if ( getCONFCalcMode() == ProbMIN)
   {
    returnValue = 0;
    if (getRunCONFnumInList() > 0)
    {
     returnValue = getRunCONFValueCol()[0];
        for (j=1; j < getRunCONFnumInList(); j++)
            if (getRunCONFValueCol()[j]<returnValue)
          returnValue = getRunCONFValueCol()[j];
    }
   }
   else if ( getCONFCalcMode() == MICIN)
   {
    if (getRunCONFnumInList() == 0)
          returnValue = 0;
    else
    {
       // MICIN folds the entries in order. Two positives p and q give q + p(1 - q), so 0.6 then
       // 0.5 give 0.8; two negatives combine the same way with the signs mirrored. Mixed signs
       // give their sum divided by 1 minus the smaller magnitude, so 0.6 and -0.4 give 0.2/0.6 =
       // 0.333, and an exact 1 and -1 cancel to 0.
       returnValue = getRunCONFValueCol()[0];
       for (j=1; j < getRunCONFnumInList(); j++)
       {
          if (returnValue == 1 && getRunCONFValueCol()[j]  == -1)
             returnValue = 0;
          else if (returnValue == -1 && getRunCONFValueCol()[j] == 1)
             returnValue = 0;
          else if (returnValue >= 0 && getRunCONFValueCol()[j] >= 0)
             returnValue = getRunCONFValueCol()[j] + returnValue*(1-getRunCONFValueCol()[j]);
          else if (returnValue < 0 && getRunCONFValueCol()[j] < 0)
             returnValue = getRunCONFValueCol()[j] + returnValue*(1+getRunCONFValueCol()[j]);
          else
             returnValue = (returnValue + getRunCONFValueCol()[j]) /
                    ( 1-Math.min(Math.abs(returnValue), Math.abs(getRunCONFValueCol()[j])));
       }
    }
   }
   else
    returnValue = 0;

   // Calculation limits clamp the result, and the integer rule then truncates it toward zero.
   if (isCONFCalcUseMax() && returnValue > getCONFCalcMaxValue())
      returnValue = getCONFCalcMaxValue();
   if (isCONFCalcUseMin() && returnValue < getCONFCalcMinValue())
      returnValue = getCONFCalcMinValue();
   if (isCONFCalcReqInt())
      return new Double(returnValue).intValue();
   else
    return returnValue;
}

  /**
   * Runs To Be command toBeNum, written IF: condition THEN: value with IF: at the start. One pair
   * of outer parentheses is removed from the condition. A condition without brackets of the form
   * Name = A, B names a list variable; that variable is made to obtain its value, and the
   * condition holds if any listed short text is selected. Any other condition is evaluated as an
   * expression. When the condition holds, the value after THEN: is assigned with weTyp 3 and
   * logged in the To Be history, and true is returned.
   */
  private boolean processToBe(int toBeNum)
  {
  int t;
  String keyStr;
  Expr selectValue = new Expr(runtime);
  String str;
  int i = -1;
  boolean cause = false;

  str = getToBeCmds()[toBeNum].trim();
  t = str.indexOf("IF:");
  if (t == -1)
  {
      runtime.ShowTrace("ERROR: Invalid To Be syntax: " + str);
      return false;
   }
  i = str.indexOf("THEN:");
  if (i == -1)
  {
     runtime.ShowTrace("ERROR: Invalid To Be syntax: " + str);
     return false;
  }
  keyStr = str.substring(3,i).trim();
  String cndCmd = str.substring(i+5).trim();

  if (keyStr.charAt(0) == '(')
    keyStr = keyStr.substring(1);
  if (keyStr.charAt(keyStr.length()-1) == ')')
    keyStr = keyStr.substring(0,keyStr.length()-1);
  if (keyStr.indexOf('[')<0)
  {
     int eqPos = keyStr.indexOf('=');
     if (eqPos>1)
     {
        String expVarName = keyStr.substring(0,eqPos).trim();
        String expVal = keyStr.substring(eqPos+1).trim();
        Variable expVar = runtime.KB.FindVar(expVarName, true, true);
        if ((expVar != null) &&
           ((expVar.getVType() == Variable.STATICLIST) || (expVar.getVType() == Variable.DYNAMICLIST)))
        {
            // Keeps requesting the other variable until it is asked or final; an undo aborts the
            // command.
            while ((expVar.isRunValAsked() == false) && (expVar.isRunFinalValue() == false))
            {
              expVar.GetVariableValue(expVarName, true, true, false,false, "","");
              if (runtime.doUndo)
                  return false;
            }
           // FindValueNumArray returns null for an unknown name, which leaves cause false and
           // moves on to expression evaluation.
           int[] desValNums = expVar.FindValueNumArray(expVal);
           for (int i2=0; (desValNums != null) && (desValNums[i2] != -1); i2++)
              if (expVar.getSLValues()[desValNums[i2]].isSelected())
             cause = true;
        }
        else
        {
            // A name that is not a list variable ends the command without trying the condition as
            // an expression.
            runtime.ShowTrace("Invalid Variable Name in ToBe: " + keyStr);
          return false;
        }
     }
  }
  if (cause == false)
  {
     selectValue.setStr(keyStr, null);
     try
     {
        selectValue.Evaluate(true,false,true);
     }
     catch (Exception ex)
     {
        runtime.ShowTrace(ex.toString());
        return false;
     }
     if (selectValue.isEvaluated() && selectValue.isBValue())
       cause = true;
  }
  if (cause == true)
  {
     AssignVal(cndCmd,3, false);
     AddToSetByToBe("To Be command set [" + getName() + "] to " + cndCmd +
        " because " + keyStr);
     return true;
  }
  else
     return false;
  }


  /**
   * Appends to the block history, growing it when only one slot is left: a 50-slot array holding
   * 49 entries doubles to 100 before the 50th is stored.
   */
  public void AddToSetByBlocks(String todAdd)
  {
  String tempStrA[];
  if (runValSetByBlocks ==  null)
  {
     runValSetByBlocks = new String[50];
     setByBlocksAlloc = 50;
     numSetByBlocks = 0;
  }
  if (numSetByBlocks>=setByBlocksAlloc-1)
  {
     tempStrA = new String[setByBlocksAlloc];
     for (int j=0; j < numSetByBlocks; j++)
         tempStrA[j] = runValSetByBlocks[j];
     runValSetByBlocks = new String[setByBlocksAlloc*2];
     setByBlocksAlloc = setByBlocksAlloc*2;
     for (int j=0; j < numSetByBlocks; j++)
         runValSetByBlocks[j] = tempStrA[j];
  }
  runValSetByBlocks[numSetByBlocks] = todAdd;
  numSetByBlocks++;
  }

  /**
   * Uses the same growth rule for the To Be history. Storing an entry also makes runValSetByToBe
   * non-null, a condition that GetVariableValue uses when deciding finality.
   */
  public void AddToSetByToBe(String sToAdd)
  {
  String tempStrA[];
  if (runValSetByToBe ==  null)
  {
     runValSetByToBe = new String[50];
     setByToBeAlloc = 50;
     numSetByToBe = 0;
  }
  if (numSetByToBe>=setByToBeAlloc-1)
  {
     tempStrA = new String[setByToBeAlloc];
     for (int j=0; j < numSetByToBe; j++)
         tempStrA[j] = runValSetByToBe[j];
     runValSetByToBe = new String[setByToBeAlloc*2];
     setByToBeAlloc = setByToBeAlloc*2;
     for (int j=0; j < numSetByToBe; j++)
         runValSetByToBe[j] = tempStrA[j];
  }
  runValSetByToBe[numSetByToBe] = sToAdd;
  numSetByToBe++;
  }

  /**
   * Lists the To Be history first and then the block history, one entry per line; the result is
   * empty when neither has entries.
   */
  public String HowValWasSet()
  {
  int i;
  String tempStr="";
    if (numSetByToBe>0)
  {
      for (i=0; i<numSetByToBe; i++)
         tempStr = tempStr + getRunValSetByToBe()[i] + "\n";
  }

  if (numSetByBlocks>0)
   {
       for (i=0; i<numSetByBlocks; i++)
           tempStr = tempStr + getRunValSetByBlocks()[i] + "\n";
    }
  return tempStr;
  }

  /**
   * Assigns the default, as weTyp 5, only for a never-ask variable with a non-empty default, marks
   * it final and returns whether it did so.
   */
  private boolean assignDefaultValue()
  {
  boolean didDefAssign = false;
   if (isNeverAsk() &&
      (defaultValue.length()>0) &&
      (getDefaultValue().length()>0))
   {
      AssignVal(getDefaultValue(), 5, false);
      AddToSetByBlocks("Default value assigned: " + getDefaultValue());
      setRunFinalValue(true);
      didDefAssign = true;
   }
   return didDefAssign;
  }

// Uses the short text of the values and returns an array of value numbers, terminated by -1
  public int[]  FindValueNumArray(String valNames)
  {
  // An array of sldlNumValues+1 entries, all -1, filled from index 0, so the first -1 ends the
  // list of matches.
  int j=0;
  boolean lastValueFound = false;
  if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
  {
     int[] valarray = new int[sldlNumValues+1];
     for (j =0; j<=sldlNumValues; j++)
        valarray[j] = -1;

     int cPos=0, setEl=0;
     int nextC;
     String sItem;
     while (lastValueFound == false)
     {
         // Names are separated by commas and trimmed, so Red, Blue over the values Red, Green,
         // Blue gives 1, 3, -1, -1. Any unknown name returns null.
         nextC = valNames.indexOf(',',cPos);
         if (nextC > 0)
         {
            sItem = valNames.substring(cPos,nextC).trim();
            cPos = nextC+1;
         }
         else
         {
            sItem = valNames.substring(cPos).trim();
            lastValueFound = true;
         }
         for (j = 1; j <= sldlNumValues; j++)
            if (getSLValues()[j].getShortText().equalsIgnoreCase(sItem))
                break;
         if (j > sldlNumValues)
         {
            runtime.ShowTrace("ERROR: Invalid value (" + sItem +
               ") for variable " + name);
            return null;
         }
         valarray[setEl++] = j;
     }
     return valarray;
   }
   else
   {
     runtime.ShowTrace("Wrong variable type in call to FindValueNumArray");
     return null;
   }
  }

/**
 * Calls another applet on the same page by name: the parameter text is handed over through
 * setName, and the applet's init runs. With usePrmtr, the thread then polls every 10 ms until
 * runtime.waitingForExtData is cleared, StopExec is set or the wait count passes 6000. A missing
 * applet, or an exception from init, is traced and the method returns at once.
 */
public void RunExtApp(String AppName, String extPrmtr, boolean usePrmtr)
{
  // The reply buffer is cleared first, so a failed call leaves an empty reply for
  // getExtSourceValue.
  runtime.extReturnedData = "";

  runtime.ShowTrace("Calling External applet - " + AppName);
  Applet nuApp = runtime.GarvezoApp.getAppletContext().getApplet(AppName);
  if (nuApp==null)
  {
     runtime.ShowTrace("ERROR: External applet - NULL applet");
     return;
  }

      if (usePrmtr == true)
      {
        runtime.waitingForExtData = true;
      }

      runtime.ShowTrace("Calling external applet " +
				AppName + " : " + extPrmtr);
      try
      {
        nuApp.setName(extPrmtr);
        nuApp.init();
      }
      catch (Exception ex)
      {
        runtime.ShowTrace("ERROR: Calling external applet " +
			  AppName + " : " + extPrmtr);
        runtime.ShowTrace("exception: " + ex.getMessage());
        return;
      }

  int waitCnt = 0;  // In case our routines don't get flagged for the callback
  if (usePrmtr)
  {
     while ((runtime.waitingForExtData == true) && (runtime.StopExec == false))
     {
        try
        {
           Thread.sleep(10);
           waitCnt++;
        }
        catch (InterruptedException iex)
        {
        }
        if (waitCnt > (600*10))  // about 60 seconds
            runtime.waitingForExtData = false;
     }
  }
 }




/**
 * Forgets how the value was set. This changes the HOW and STATUS suffixes and the finality test in
 * GetVariableValue, which reads these fields.
 */
public void clearHow()
{
   runValSetByToBe = null;
   runValSetByBlocks = null;
   numSetByToBe = 0;
   numSetByBlocks = 0;
}

  /**
   * Builds a one-line summary: the prompt followed by the selected texts joined with AND, the
   * continuous string or number, the combined confidence, or the collection entries as stored.
   */
  public String ResultString()
  {
  int i;
  boolean firstItem;
  String res;
    res = getPromptToUse() + " ";
    if ((getVType() == STATICLIST) || (getVType() == DYNAMICLIST))
  {
    firstItem = true;
    for (i=1;i<=getSLDLNumValues();i++)
    {
      if (getSLValues()[i].isSelected())
      {
        if (firstItem)
        {
          firstItem = false;
          res = res + getValueTextToUse(i);
        }
        else
          res = res + " AND " + getValueTextToUse(i);
       }
    }
  }
  else if (getVType() == CONTINUOUS)
  {
    if (getCNType() == STRINGVAL)
      res+= " " + getRunCONTStringValue();
    else
      res+= " " + new Double(getRunCONTNumValue()).toString();
  }
  else if (getVType() == CONFIDENCE)
  {
    res+= " " + CalcConfValue();
  }
  else if (getVType () == COLLECTION)
  {
    for (i=0; i<getRunCOLnumInList();i++)
      res+= " " + getRunCOLValueCol()[i];
  }
  return res;
}

/**
 * Finds this variable's position in runtime.KB.getVars() by exact, case-sensitive name, searching
 * from index 1. The position indexes runtime.GetAskedValues().
 */
public int FindVarNumber()
{
  int i;

  for (i=1; i<=runtime.KB.getVars().length; i++)
  {
    if (runtime.KB.getVars()[i].getName().equals(getName()))
      return i;
  }
  return -1;
}

}// end of class
