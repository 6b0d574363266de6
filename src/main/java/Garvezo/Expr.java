/*
 * Evaluates a small formula language of strings, numbers and booleans by recursive descent,
 * reading variable values through runtime.KB and named columns from an optional metaBlock. setStr
 * stores the formula and resets the parse state. Evaluate passes the formula through
 * runtime.ParseStr, reads the first token with lex, then descends evalOr, evalAnd, evalComparison,
 * evalSum, evalTerm, evalPower and evalUnary, from loosest to tightest binding. Each level
 * consumes tokens through lex, which leaves the next unread token in token and tokenText, and
 * leaves its result in the shared fields valueType, nValue and sValue, which coerce converts
 * between types. Evaluate then fills both the string and numeric forms of the result, or on
 * failure may keep the formula as plain text.
 */
package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * All parse state lives in fields that every eval method reads and writes, so one instance works
 * through one formula at a time and its result is read back through the getters.
 */
public class Expr implements Serializable{
   
   private String formula; //The arithmetic expression read from the grammar
   /**
    * May be null; a {name} term then fails in evalUnary, while formulas without braces still
    * evaluate.
    */
   private Block metaBlock;
   private String metaLabels[]; //copy of metaBlock.getMetaBlockLabels();
   private String metaValues[]; //copy of metaBlock.getMetaBlockCurrentValues();
   private boolean evaluated;  //Has formula been evaluated yet?
   private int position,  //Current place while parsing formula.

   valueType;  //Value type: 1 numeric, 0 string, 2 boolean, -1 text that may be numeric, -2 undetermined, -9 none.
   /**
    * Result as text; Evaluate also fills it for numeric results, so 3 becomes "3.0", and for
    * booleans it becomes "1" or "0".
    */
   private String sValue;
   /**
    * Numeric result; booleans are kept here as 1.0 or 0.0, and Evaluate sets NaN for a string
    * result.
    */
   private double nValue;
   private boolean notEqual,  //If most recent comparison was "!="
   unused,  //not used
   orEqual;  //If most recent comparison was ">=" or "<="
   /**
    * Holds the character code for punctuation and -1 at the end of the formula. Otherwise it holds
    * a class code: 'A' function name, '.' number, '"' quoted string, '[' bracketed variable, ']'
    * static list value, '{' metaBlock column.
    */
   private int token;  //Current read token.
   private String tokenText; //String value of ident or number token.
   /**
    * nextChar compares position against this cached value rather than calling formula.length().
    */
   private int length; //length of the string formula to be parsed.
   private boolean updateVars; //passed on to variable value lookups
   /**
    * While true, lex reads any word, even one starting with a digit, as a ']' static list value
    * instead of a function name.
    */
   private boolean inBrackets;
   private Runtime runtime; //hold a runtime pointer for transparent access to method fns and KB info

   /**
    * parseArr matches these braces, and parse and parsetest count the opening ones to size their
    * result arrays.
    */
   private static final char OPEN_BRACE='{',CLOSE_BRACE='}'; //Braces marking fields in parse formats
   
   /**
    * Starts with no formula and no type (-9); setStr must be called before Evaluate, since only it
    * fills formula and length.
    */
   public Expr(Runtime runtime){
      this.runtime=runtime;
      formula=null;
      length=0;
      evaluated=false;
      valueType=-9;
      metaBlock=null;
      position=0;
      notEqual=false;
      orEqual=false;
      sValue=null;
      nValue=Double.NaN;
      inBrackets=false;
      metaLabels=null;
      metaValues=null;
   }

   void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
          in.defaultReadObject();
   }

   void writeObject(ObjectOutputStream out) throws IOException {
          out.defaultWriteObject();
   }

   /**Sets the formula to evaluate; it may contain braces naming metaBlock
    columns whose current values are used.
    */
   public void setStr(String strFormula,Block block){
      formula=strFormula;
      // A null strFormula throws NullPointerException here.
      length=formula.length();
      metaBlock=block;
      // Every parse field is reset so the same instance can take a new formula; evaluated stays
      // false until Evaluate succeeds.
      evaluated=false;
      valueType=-9;
      position=0;
      notEqual=false;
      orEqual=false;
      sValue=null;
      nValue=Double.NaN;
      inBrackets=false;
   }

   public String getStr(){
      return formula;
   }

   /**
     manually set the status of evaulation for this expression.  Use this method if it is faster to setup
     the calculated value for an expression at runtime than to calculate.
     */
   public void setEvaluated(boolean evaluated){
      this.evaluated=evaluated;
   }

   public boolean isEvaluated(){
      return evaluated;
   }

   ///////
   //get-set methods

   /**
     Sets the type from the external type codes, translating them to the internal codes.
     */
   public void setType(int type){
      //translate from external to internal
      if(type==0){
         // External 0 (numeric) becomes internal 1, and external 1 (string) becomes internal 0, so
         // setType(0) followed by getType() returns 0 again.
         valueType=1;
      }else if(type==1){
         valueType=0;
      }else if(type==3){
         // External 3 means text that may be numeric (-1); any other code, such as 2 for boolean,
         // is stored unchanged.
         valueType=-1;
      }else{ //default
         valueType=type;
      }
   }
   /**
     Returns the type translated to the external type codes: internal string and
     undetermined types give 1, numeric gives 0 and no type gives -1; others are returned as they are.
     */
   public int getType(){
      // Not a full inverse of setType: after setType(3) the internal type is -1, which is reported
      // here as 1.
      if((valueType==0)||(valueType==-1)||(valueType==-2)){
         return 1;
      }else if(valueType==1){
         return 0;
      }else if(valueType==-9){
         return -1;
      }
      return valueType; //default
   }
   /**set the expr node's numeric value*/
   public void setNValue(double nValue){
      this.nValue=nValue;
   }

   /**get the expr node's numeric value*/
   public double getNValue(){
      return nValue;
   }
   /**set the expr node's string value*/
   public void setSValue(String sValue){
      this.sValue=sValue;
   }

   /**get the expr node's string value*/
   public String getSValue(){
      return sValue;
   }

   /**
    * Stored as a double, so getNValue returns the same whole number.
    */
   public void setIValue(int nValue){
      this.nValue=nValue;
   }

   public int getIValue(){
      // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
      return (int)nValue;
   }

   /**
      set the boolean as 1.0 or 0.0 in nValue
      */
   public void setBValue(boolean bValue){
      nValue=0.0;
      if(bValue) nValue=1.0;
   }

   /**
     get the boolean from the nValue, considering it a double to get its
     true/false value.
     */
   public boolean isBValue(){
      // Any nonzero value counts as true, NaN included, because NaN != 0 holds in Java.
      return (nValue!=0);
   }

   /**
     evaluate the formula in the expression node, setting the value and type in the node
     and the node to an evaluated state
     
     @param updateVariables passed on to variable value lookups
     @param allowText if evaluation fails, accept the formula as plain text
     @param showErrors trace errors in the formula
     */
   public void Evaluate(boolean updateVariables,boolean allowText,boolean showErrors)throws Exception{
      try{
         // Kept in a field because the variable lookups inside evalUnary read it rather than this
         // parameter.
         updateVars = updateVariables;
         // The label and value arrays are fetched afresh on each evaluation so {name} terms see
         // the block's current values.
         if(metaBlock != null){
            metaLabels = metaBlock.getMetaBlockLabels();
            metaValues = metaBlock.getMetaBlockCurrentValues();
         }
         // The rewritten string replaces formula, so traces, error messages and the text fallback
         // below all use the rewritten form.
         formula=runtime.ParseStr(formula,false,2);
         runtime.ShowTrace("Evaluating: "+formula);
         // Reads the first token; every eval level expects the current token to be read already
         // but not yet consumed.
         lex();
         evalOr();
         // Any token left after the top level is trailing input: for "1 2" the second number is
         // still in token, so "@-1" is thrown.
         if(token!=-1)throw new Exception("@-1");

         // Only numeric results are checked here. ln(0) gives negative infinity and sqrt(-1) gives
         // NaN, and both are rejected and then handled by the catch below like any other failure.
         if((valueType==1)
             &&(Double.isNaN(nValue)||(nValue==Double.NEGATIVE_INFINITY)||(nValue==Double.POSITIVE_INFINITY)))
         throw new Exception("Mathamatical calculation yielded illegal result (such as division by zero).");

         // String.valueOf writes the double's text, so a result of 3 is stored as "3.0".
         if(valueType==1){
            sValue=String.valueOf(nValue);
         }else if(valueType==2){
            if(nValue!=0){
               sValue="1";
            }else{
               sValue="0";
            }
         }else if((valueType==0)||(valueType==-1)){
            nValue=Double.NaN;
         }else if(valueType==-9){
            throw new Exception("@bt");
         }

         // Set only after all checks pass; every failure above lands in the catch.
         evaluated=true;
         runtime.ShowTrace("Evaluated. Result="+sValue);
         return;
      }catch(Exception ex){
         //marker values while an undo is in progress
         if (ex.toString().indexOf("doing UnDo")>0){
            // Exception.toString() puts the class name before the message, so a found "doing UnDo"
            // sits at an index above 0. evalUnary throws this message when runtime.doUndo is set.
            // The path returns these marker values without setting evaluated and without
            // rethrowing.
            nValue = 0.7654321;
            sValue = "Performing an UnDo.";
            valueType = 0;
            return;
         }

         // With allowText, any failure, including an illegal numeric result, turns a nonempty
         // formula into literal text instead of an error.
         if(allowText&&(formula.length()>0)){
            try{
               // One outer pair of parentheses is stripped, then one pair of quotes, so ("abc")
               // becomes abc. For () the first strip leaves an empty string, the next charAt
               // throws, and the inner catch reports the error.
               if((formula.charAt(0)=='(')&&(formula.charAt(formula.length()-1)==')'))
               formula=formula.substring(1,formula.length()-1);
               if((formula.charAt(0)=='"')&&(formula.charAt(formula.length()-1)=='"'))
               formula=formula.substring(1,formula.length()-1);

               // use the formula as literal text, without enclosing parentheses or quotes
               sValue=formula;
               valueType=0;
               evaluated=true;
            }catch(Exception e){
               // The trace printed is the original evaluation failure, not the one from the text
               // fallback.
               ex.printStackTrace();
               if(showErrors)runtime.ShowTrace("ERROR:("+e+") error in formula: "+formula);
               nValue=Double.NaN;
               // The error marker stays in sValue while the exception goes to the caller.
               sValue="****ERROR****";
               throw new Exception("ERROR: error in formula: "+formula);
            }
         }else{
            // Without allowText, or with an empty formula, every failure is rethrown with one
            // uniform message; its cause is traced only when showErrors is set.
            ex.printStackTrace();
            if(showErrors)runtime.ShowTrace("WARNING:("+ex+") Error in formula: "+formula);
            nValue=Double.NaN;
            sValue="****ERROR****";
            throw new Exception("ERROR: error in formula: "+formula);
         }
      }
   }


   ///////////////////
   //### Private fns ###

   void copyTill(int terminator)throws Exception {
   // Collects characters up to, but not including, terminator and leaves position just after it.
   // If the terminator never comes, the -1 end marker is appended as a character and the following
   // read throws "@0", so an unterminated quoted string fails.
   int c=nextChar();
     StringBuffer copy=new StringBuffer();
     while(c!=terminator){
       copy.append((char)c);
       c=nextChar();
     }
     tokenText=copy.toString();
   }

   /**
    * Uses the zero-based numbering of Calendar.MONTH, so 0 is January; values outside 0 to 11
    * throw.
    */
   private String monthName(int month)throws Exception {
    if(month==0){
          return "January";
      }else if(month==1){
          return "February";
      }else if(month==2){
          return "March";
      }else if(month==3){
          return "April";
      }else if(month==4){
          return "May";
      }else if(month==5){
          return "June";
      }else if(month==6){
          return "July";
      }else if(month==7){
          return "August";
      }else if(month==8){
          return "September";
      }else if(month==9){
          return "October";
      }else if(month==10){
          return "November";
      }else if(month==11){
          return "December";
      }
      throw new Exception();
    }

    /**
     * Returns true as soon as one character at or after begindex is missing from allowed; when
     * begindex is at or past the end it returns false.
     */
    private boolean containsCharOutside(String str,int begindex,String allowed)throws Exception {
    for(int i=begindex;i<str.length();i++){
          if(allowed.indexOf(str.charAt(i))==-1) return true;
      }
      return false;
    }


   /////////
   //   Evaluation fns

   /**
     Returns the next character of the formula, or -1 once at its end.
     @0 is thrown when reading past the end.
     */
   private int nextChar()throws Exception {
       // At the end, -1 is returned once and position moves one past length. The pushbacks in lex
       // (position--) bring it back to length so -1 can be read again; a second read without a
       // pushback throws "@0".
       if(position==length){
           position++;
           return -1;
       }else if(position>length){
           throw new Exception("@0");
       }else{
           return formula.charAt(position++);
       }
   }
   /**Reads the next token from the formula into token, and its text into tokenText
     where it has one.
   */
   public void lex() throws Exception {
        int c;
        do {
            // Skips spaces and control characters; the 0 < c test stops on the -1 end marker.
            c = nextChar();
        } while ((0 < c) && (c <= ' '));
        // In ASCII, '(' through '-' covers ( ) * + , and -, so each of these and the other listed
        // operators becomes its own token code.
        if (('(' <= c && c <= '-') || (c == '^') || (c == '&') || (c == '|') || (c == '/') || (c == '%')|| (c == -1)) {
            //Evaluate () ^ * / + -
            token = c;
        } else if ((c == '"') || (c == '\'') || (c == '`')) {
            //string enclosed in initial and terminal (c)
            copyTill(c);
            // All three quote kinds give the same token. The closing quote must match the opening
            // one, so 'it"s' reads as it"s.
            token = '"';
        } else if (c == '[') {
            // Square brackets name a variable directly; all the text between them, dots included,
            // goes to tokenText.
            copyTill(']');
            token = '[';
        } else if ((('A' <= c) && (c <= 'Z'))||
                   (('a' <= c) && (c <= 'z'))||
                   (c == '_')||(c == '#')||
                   (c == '$') || (c == '%') || ((inBrackets) && ((('0' <= c) && (c <= '9')))) ) {
            boolean staticList = false;
            StringBuffer buf = new StringBuffer();

            // The first character is tested again on the first pass; Sin( yields tokenText sin,
            // while abc1 or x_y is marked as a static list value.
            for (;;) {
               if ((('0' <= c) && (c <= '9')) ||
                   (c == '_')||(c == '#')||
                   (c == '$') || (c == '%')) {
                //digits and symbols mark a static list value
                staticList = true;
              }else if ((('a' <= c) && (c <= 'z'))||(('A' <= c) && (c <= 'Z'))){
                //letters continue the name
              }else{
                // Pushes back the character that ended the word, the -1 end marker included, so
                // the next lex reads it.
                position--;
                tokenText = buf.toString();
                // A word with digits or symbols, or any word while inBrackets is set, becomes a
                // ']' static list value. A letters-only word otherwise becomes the function name
                // token 'A', and evalFunction falls back to a static list test for names it does
                // not know.
                if (staticList) {
                  token = ']';
                  // inBrackets is cleared again only by evalStaticListAssign or setStr, so words
                  // after this one are also read as ']' values until then.
                  inBrackets = true;
                }
                if (inBrackets){
                    token = ']';
                    return;
                }
                //function name
                token = 'A';
                return;
              }
              // Names are lowercased, so SQRT and sqrt reach the same function.
              buf.append(Character.toLowerCase((char)c));
              c = nextChar();
            }

        }
        //next char match series for symbols and character sequences
        else if ((('0' <= c) && (c <= '9')) || (c == '.'))
        {
            boolean variable = false;
            StringBuffer buf = new StringBuffer();
            // The second append runs whatever c is, so .5 becomes 0.5 and 12 starts as 1.
            if (c == '.') buf.append('0'); buf.append((char)c);

            for (;;) {
                c = nextChar();
                // Dots are not counted here, so 1.2.3 is read as one number token and fails later
                // in Double.valueOf within evalUnary.
                if ((('0' <= c) && (c <= '9')) || (c == '.')) {
                    buf.append((char)c);
                }else{
                    break;
                }
            }
            // Only a lowercase e starts an exponent; 1E5 instead runs into the letter loop below
            // and becomes the ']' value 1E5.
            if (c == 'e') {
                buf.append('E');

                c = nextChar();
                if ((c == '+') || (c == '-')) {
                    buf.append((char)c);
                    c = nextChar();
                }
                // Pushes back the first exponent digit so the loop below reads it; 2e+3 builds the
                // text 2E+3.
                position--;
                //exponent digits
                for (;;) {
                    c = nextChar();
                    if ((('0' <= c) && (c <= '9'))) {
                        buf.append((char)c);
                    } else {
                        break;
                    }
                }

            }
            // Letters, symbols or digits right after a number make it a static list value, so 3rd
            // becomes a ']' token with text 3rd; these characters are not lowercased.
            while (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') ||
                (c == '_')||(c == '#')||
                (c == '$') || (c == '%') ||
                (('0' <= c) &&
                    (c <= '9')))
            {
                variable = true;
                buf.append((char)c);
                c = nextChar();
            }
            // Pushes back the character after the number so the next lex reads it.
            position--;
            tokenText = buf.toString();
            if (variable) {
                token = ']';
            } else {
                token = '.';
            }
        } else if (c == '!') {
            // Both flags are reset for every comparison-like operator, so the modifiers of an
            // earlier comparison do not carry over.
            notEqual = false;
            orEqual = false;
            if ((c = nextChar()) == '=') {
                // != comes back as an '=' token with notEqual set; evalComparison reads the flag
                // to invert the test.
                notEqual = true;
                token = '=';
            } else {
                position--;
                token = '!';
            }
        } else if (c == '~') {
            notEqual = false;
            orEqual = false;
            if ((c = nextChar()) == '=') {
                // ~= is the approximate comparison: case-insensitive for strings and within a
                // relative tolerance for numbers. A lone ~ is an error.
                token = '~';
            } else {
                throw new Exception("@~");
            }
        } else if ((c == '<') || (c == '>') ||
            (c == '=')) {
            notEqual = false;
            orEqual = false;
            if (c == '<'){
                // The keyword <INSTR>, in any case, is read as the function name in, which
                // evalPower treats as an infix substring test; position skips the six characters
                // after '<'.
                if(formula.regionMatches(true, position, "INSTR>", 0, 6)){
                    tokenText="in";
                    position+=6;
                    token='A';
                    return;
                }
            }
            int last = c;
            if ((c = nextChar()) == '=') {
                // A following = sets orEqual, so <= and >= also accept equality; == gives the same
                // token as = with orEqual set.
                orEqual = true;
            } else {
                position--;
            }
            token = last;
        } else if (c == '{') {
           copyTill('}');
           // The name between the braces selects a metaBlock column in evalUnary.
           token = '{';
        } else {
           // Any other character, a stray } or ] included, stops evaluation with its code and
           // character in the message.
           throw new Exception("@1 " + c + " " + (char)c);
       }
   }

    /**
      Evaluates a static list test of the form name = value[, value...].
      */
    private void evalStaticListAssign() throws Exception {
        // On entry, tokenText holds the list variable's name. The formula must go on with = or !=
        // and one or more comma-separated values.
        Variable var = runtime.KB.FindVar(tokenText, false, false);
        if ((var!=null) && (var.getVType()==Variable.STATICLIST)) {
            // The test is rebuilt as text, such as color = red, blue, and handed to a RunNode
            // below.
            String vals = tokenText + " = ";
            lex();
            if (token != '=') throw new Exception("@ne");
            // Saved because the lex that reads the token after the list may meet another
            // comparison operator, which resets notEqual.
            boolean notEqualSave=notEqual;
            // Forces each value, even a plain word or one starting with a digit, to be read as a
            // ']' token.
            inBrackets=true;
            lex();
            if (token != ']') throw new Exception("@nv2");
            vals += tokenText;
            lex();

            while (token == ',') {
                lex();
                if (token != ']') throw new Exception("@nv3");
                vals += ", " + tokenText;
                lex();
            }
            inBrackets=false;
            // The truth of the rebuilt test comes from FullTest on a temporary node keyed IS1; the
            // result becomes 1.0 or 0.0 and is inverted for !=.
            RunNode tempNode = new RunNode(runtime);
            tempNode.setKey("IS1");
            tempNode.setText(vals);
            if (tempNode.FullTest(true, null)) {
                nValue=1.0;
            } else {
                nValue=0.0;
            }
            if (notEqualSave==true) {
                if (nValue != 0)
                    nValue = 0.0;
                else
                    nValue = 1.0;
            }
            valueType=2;
        } else {
          // Names that are unknown or are not static list variables end here, and so do function
          // names evalFunction does not recognise.
          throw new Exception("@nv1");
        }
    }
     /**
       Evaluates a named function; names that are not built-in functions are
       treated as a static list test.
       */
     private void evalFunction() throws Exception {
         boolean unmatched=false;//name not matched by a built-in function yet

         // Dispatch is by name length, then by exact name, and each branch consumes the whole call
         // so token then holds the token after it. One-argument functions read their argument
         // through evalUnary, so sqrt 4 + 1 means sqrt(4) + 1. The comma-separated arguments of
         // other functions go through evalSum, so a comparison, & or | inside them needs
         // parentheses.
         String fname = tokenText;
         switch (fname.length()) {
          case 2:
              if (fname.equals("pi")) {
                   nValue = Math.PI;
                   valueType=1;
                  lex();
              } else if (fname.equals("ln")) {
                  lex();
                 evalUnary();
                coerce(1);
                  nValue = Math.log(nValue);
              } else {
                  unmatched=true;
              }
               break;
          case 3:
              if (fname.equals("num")) {
                   lex();
                 evalUnary();
                 coerce(0);
                  // coerce(0) never turns a number into a string, so num("5") gives 5.0 while
                  // num(5) throws Type mismatch; text that is not a number throws
                  // NumberFormatException.
                  nValue = Double.valueOf(sValue).doubleValue();
                valueType=1;
              } else if (fname.equals("sin")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.sin(nValue);
                valueType=1;
 
              } else if (fname.equals("cos")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.cos(nValue);
              } else if (fname.equals("tan")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.tan(nValue);
              } else if (fname.equals("int")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  // Truncates toward zero: int(-2.7) is -2 and int(2.7) is 2.
                  nValue = (nValue < 0) ? Math.ceil(nValue) : Math.floor(nValue);
              } else if (fname.equals("abs")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.abs(nValue);
              } else if (fname.equals("exp")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.exp(nValue);
              } else if (fname.equals("log")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  // Base-10 logarithm as a ratio of natural logarithms, so log(100) is 2 up to
                  // rounding.
                  nValue = Math.log(nValue) / Math.log(10.0);
              } else if (fname.equals("rad")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = nValue * Math.PI / 180;
              } else if (fname.equals("len")) {
                   lex();
                 evalUnary();
                 coerce(0);
                  // Counts the characters of a string argument; a numeric argument throws Type
                  // mismatch, as for num.
                  nValue = sValue.length();
              valueType=1;
              } else if (fname.equals("mid")) {
                   int first, end;
                   lex();
                   if (token != '(') throw new Exception("@e");
                   lex();
                 evalSum();			// The string
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@g");
                   lex();
                 evalSum();			// First char position
                 coerce(1);
                  // Start is 1-based and clamped to 0..length; the end is clamped to
                  // first..length. mid("hello",2,3) gives first=1, end=4, so "ell". A negative
                  // count gives "".
                  first = Math.max(0, Math.min((int)nValue-1, text.length()));
                   if (token != ',') throw new Exception("@i");
                   lex();
                 evalSum();			// Number of chars
                 coerce(1);
                  end = Math.max(first,
                      Math.min(first + (int)nValue, text.length()));
                  sValue = text.substring(first, end);
                   if (token != ')') throw new Exception("@jj");
                   lex();
                valueType=0;
              } else if (fname.equals("min")) {
                   lex();
                   if (token != '(') throw new Exception("@k");
                   lex();
                 evalSum();
                 coerce(1);
                   // At least one argument is required; each further one after a comma is folded
                   // in with Math.min, and max below works the same way.
                   double min = nValue;
                   while (token == ',') {
                       lex();
                     evalSum();
                     coerce(1);
                       min = Math.min(min, nValue);
                   }
                   if (token != ')') throw new Exception("@n");
                   lex();
                  nValue = min;
              } else if (fname.equals("max")) {
                   lex();
                   if (token != '(') throw new Exception("@k");
                   lex();
                 evalSum();
                 coerce(1);
                   double max = nValue;
                   while (token == ',') {
                       lex();
                     evalSum();
                     coerce(1);
                       max = Math.max(max, nValue);
                   }
                   if (token != ')') throw new Exception("@n");
                   lex();
                  nValue = max;
              } else if (fname.equals("tab")) {
                  // tab takes no parentheses; the tab character is what fill, parse and tokenize
                  // use to separate values.
                  sValue = "\t";
                  valueType=0;
                  lex();
              } else {
                  unmatched=true;
              }
               break;
          case 4:
              if (fname.equals("true")) {
                   nValue = 1.0;
                valueType=2;
                   lex();
              } else if (fname.equals("asin")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.asin(nValue);
              } else if (fname.equals("acos")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.acos(nValue);
              } else if (fname.equals("atan")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.atan(nValue);
              } else if (fname.equals("frac")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  // frac(-1.25) is 0.75, because floor rounds down rather than toward zero.
                  nValue -= Math.floor(nValue);
              } else if (fname.equals("sqrt")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.sqrt(nValue);
              } else if (fname.equals("read")) {
                   lex();
                 evalUnary();
                 coerce(0);
                   // A nonzero return from runtime.ReadData for the named item counts as true.
                   boolean exists = (runtime.ReadData(sValue, 0, null)!=0);
                   if(exists) {
                    nValue = 1.0;
                   }
                   else {
                    nValue = 0.0;
                   }
                  valueType=2;
              } else if (fname.equals("trim")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String trimchars = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                  // Strips leading and trailing characters that appear in the second argument, so
                  // trim("--ab-","-") gives ab.
                  sValue = trims(text, trimchars);
                valueType=0;
              }  else if (fname.equals("fill")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String format = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                   String params = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                   // The tab-separated second argument supplies the {n} values, so fill("{0}/{1}",
                   // "a"+tab+"b") gives a/b. MessageFormat's own rules apply, such as a single
                   // quote starting quoted text.
                   sValue = MessageFormat.format(format, convertTabDelimitedStringToStringArray(params));
                valueType=0;
              } else {
                  unmatched=true;
              }
               break;
          case 5:
              if (fname.equals("false")) {
                   nValue = 0.0;
                valueType=2;
                   lex();
              } else if (fname.equals("floor")) {
                   lex();
                 evalUnary();
                 coerce(1);
                  nValue = Math.floor(nValue);
              } else if (fname.equals("ucase")) {
                   lex();
                 evalUnary();
                 coerce(0);
                  sValue = sValue.toUpperCase();
              } else if (fname.equals("lcase")) {
                   lex();
                 evalUnary();
                 coerce(0);
                  sValue = sValue.toLowerCase();
              } else if (fname.equals("parse")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                   String value = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                   String format = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                   int nvars=0;
                   // The count of opening braces sizes the result array, so each {n} index must be
                   // below that count; "{0}-{1}" gives two slots.
                   for(int i=format.length()-1;i>=0;--i)
                     if(format.charAt(i)==OPEN_BRACE)++nvars;
                   String results[] = new String[nvars];
                   // On a match the fields are joined by tabs, so parse("12-34","{0}-{1}") gives
                   // 12, a tab, then 34; with no match the result is an empty string.
                   if(parseArr(value,format,results)){
                     StringBuffer buffer=new StringBuffer();
                     for(int i=0;i<results.length;++i){
                       buffer.append(results[i]);
  
                       //re-add tab as delimiter if is not final iteration
                       if(i<results.length-1) buffer.append('\t');
                     }
                    sValue=buffer.toString();
                   }else{
                     sValue="";
                   }
                  valueType=0;
              } else {
                  unmatched=true;
              }
               break;
          case 6:
              if (fname.equals("custom")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String val = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                  // The string argument goes to runtime.cus.evaluate, and its return value becomes
                  // the string result.
                  sValue = runtime.cus.evaluate(val);
                  valueType=0;
              } else if (fname.equals("random")) {  // takes no arguments
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                   if (token != ')') throw new Exception("@)");
                   lex();
                   // Empty parentheses are required; Math.random gives a value from 0 up to, but
                   // not including, 1.
                   nValue=Math.random();
                  valueType=1;
              } else {
                  unmatched=true;
              }
               break;
          case 7:
              if (fname.equals("nowmsec")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                   if (token != ')') throw new Exception("@)");
                   lex();
                     // Milliseconds since the epoch, as a number.
                     nValue=new java.util.Date().getTime();
                  valueType=1;
              } else if (fname.equals("findchr")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String target = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                  // Gives the 1-based position of the first text character that occurs anywhere in
                  // the second argument, or 0.
                  nValue = findchr(text,target);
                  valueType=1;
              } else if (fname.equals("replace")) {
                  boolean matchCase = true;
                   int count = 100000;
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                   String target = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String replace = sValue;
                   if (token == ',') {
                       lex();
                       // The optional fourth and fifth arguments go through evalOr, so they may be
                       // comparisons; without them the match is case-sensitive and up to 100000
                       // matches are replaced.
                       evalOr();
                     coerce(2);
                       matchCase = (nValue != 0.0) ;
                       if (token == ',') {
                           lex();
                         evalOr();
                         coerce(1);
                           count = (int)nValue;
                       }
                   }
                   if (token != ')') throw new Exception("@)");
                   lex();
                  // The count limits the replacements from the left, so
                  // replace("aXbx","x","-",false,1) gives a-bx.
                  sValue = replace(text,target,replace,matchCase,count);
                valueType=0;
              } else if (fname.equals("reverse")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                   StringBuffer buf = new StringBuffer(text);
                   buf.reverse();
                  sValue = buf.toString();
                valueType=0;
              } else if (fname.equals("matches")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String pattern = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                   StrLike like = new StrLike();
                   like.setStr(pattern,text);
                  // The boolean result comes from StrLike.isLike for the pattern and the text.
                  nValue = (like.isLike()?1:0);
                 valueType=2;
              } else {
                  unmatched=true;
              }
               break;
          case 8:
              if (fname.equals("tokenize")) {
                   lex();
                   if (token != '(') throw new Exception("@e");
                   lex();
                 evalSum();
                 coerce(0);
                  String text = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String delim = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                  String keep = sValue;
                   String trim = "";
                   // The trim characters are optional and default to none.
                   if (token == ',') {
                       lex();
                     evalSum();
                     coerce(0);
                       trim = sValue;
                   }
                   if (token != ')') throw new Exception("@)");
                   lex();
                   Vector vect = new Vector();
                   tokenize(text,delim,keep,trim,vect);
                   StringBuffer buf = new StringBuffer();
                   int size=vect.size();
                   // Pieces are joined with tabs, with none after the last; empty text gives an
                   // empty string.
                   for(int i=0; i<size;i++) {
                      buf.append((String)vect.elementAt(i));
                       if (i != size-1)
                           buf.append('\t');
                   }
                  sValue = buf.toString();
                valueType=0;
              } else {
                  unmatched=true;
              }
               break;
          case 9:
              if (fname.equals("parsetest")) {
                   lex();
                   if (token != '(') throw new Exception("@(");
                   lex();
                 evalSum();
                 coerce(0);
                   String value = sValue;
                   if (token != ',') throw new Exception("@,");
                   lex();
                 evalSum();
                 coerce(0);
                   String format = sValue;
                   if (token != ')') throw new Exception("@)");
                   lex();
                   int nvars=0;
                   for(int i=format.length()-1;i>=0;--i)
                     if(format.charAt(i)==OPEN_BRACE)++nvars;
                   String results[] = new String[nvars];
                   // Matches like parse, but only whether it matched is kept, as a boolean; the
                   // parsed values are dropped.
                   nValue=(parseArr(value,format,results))?1:0;
                 valueType=2;
              } else {
                  unmatched=true;
              }
               break;
          default:
              {
                  unmatched=true;
              }
         }
               if(unmatched){
                   // These names and left and right are matched here, after the length switch
                   // found nothing; date, time and now need empty parentheses.
                   if (fname.equals("now") || fname.equals("date") || fname.equals("time")){
                       lex();
                     if (token != '(') throw new Exception("@S");
                       lex();
                     if (token != ')') throw new Exception("@S");
                       lex();
                       Date now = new Date();
                       Calendar cal = Calendar.getInstance();
                       cal.setTime(now);
                       sValue = "";
                       // date yields the month name, day, a comma and the year. time yields the
                       // 0-23 hour, minutes and seconds joined by colons without zero padding, so
                       // five past nine and three seconds shows as 9:5:3. now joins both with a
                       // space.
                       char f0 = fname.charAt(0);
                       if (f0 == 'd' || f0 == 'n')
                           sValue +=
                               monthName(cal.get(Calendar.MONTH)) + " " +
                               cal.get(Calendar.DATE) + ", " +
                               cal.get(Calendar.YEAR);
                       if (f0 == 'n')
                           sValue += " ";
                       if (f0 == 't' || f0 == 'n')
                           sValue +=
                               cal.get(Calendar.HOUR_OF_DAY) + ":" +
                               cal.get(Calendar.MINUTE) + ":" +
                               cal.get(Calendar.SECOND);
                       valueType=0;
                       unmatched=false;
                   }else  if (fname.equals("left") || fname.equals("right")) {
                      lex();
                      if (token != '(') throw new Exception("@a");
                      lex();
                      evalSum();
                      coerce(0);
                     String source = sValue;
                      if (token != ',') throw new Exception("@c");
                      lex();
                      evalSum();
                      coerce(1);
                     // The count is clamped to 0..length, so left("hello",2) is he,
                     // right("hello",2) is lo and a count of 9 returns the whole text.
                     int len = Math.max(0, Math.min((int)nValue,source.length()));
                     if (fname.charAt(0) == 'l')  // left(,);
                         sValue = source.substring(0, len);
                     else
                         sValue = source.substring(source.length() - len);
                      if (token != ')') throw new Exception("@dd");
                      lex();
                      valueType=0;
                     unmatched=false;
                 }
               }
               // Any other name, such as a list variable written as a plain word, is tested as a
               // static list. No unmatched branch consumed a token, so tokenText still holds the
               // name.
               if(unmatched){
                   token = ']';
                   evalStaticListAssign();
               }
     }
     //Splits a tab delimited string into its parts
     String[] convertTabDelimitedStringToStringArray(String s) {
       Vector toks = new Vector();
       final int len = s.length();
       // Each tab ends a piece and the last character flushes the rest, so a-tab-b gives a and b,
       // a-tab gives a and an empty piece, and an empty string gives no pieces at all.
       for(int i=0,start=0; i<len; ++i) {
         if(s.charAt(i)=='\t') {
           toks.addElement(s.substring(start,i));
           start=i+1;
         }
         if(i==len-1)
           toks.addElement(s.substring(start));
       }
       String str[] = new String[toks.size()];
       for(int i=0;i<str.length;i++) 
         str[i]=(String)toks.elementAt(i);
       return str;
     }

    public String trims(String str, String trim) {
        // p moves past leading characters found in trim; if every character is stripped, or str is
        // empty, the result is empty.
        int p = 0;
        int e = str.length();
            while (p!=e &&
          ( trim.indexOf(str.charAt(p)) >= 0 ))
            ++p;
            if(p==e) return "";
        // e then walks back over trailing trim characters, never past p, and is moved back up to
        // an exclusive end: trims("--ab-","-") stops at p=2 and e=4, giving ab.
        --e;
            while (e!=p &&
          ( trim.indexOf(str.charAt(e)) >= 0 ))
            --e;
            e++;
            return str.substring(p, e);
    }


    public int findchr(String text, String target) {
        // Returns the 1-based position of the first character of text that appears in target, or
        // 0: findchr("hello","lo") is 3.
        for(int i=0;i<text.length();i++) {
            if (target.indexOf(text.charAt(i)) >= 0)
                return i+1;          // first char is 1;
        }
        return 0;
    }

    public String replace(String text, String target, String replace, boolean matchCase, int count) {
        // A count of zero or less returns text unchanged.
        if(count<=0)return text;
        StringBuffer buf = new StringBuffer(target.length());
        int p = 0;                 // Start pointer;
        int targetLen = target.length();
        String targetLook, textLook;
        if (matchCase) { textLook = text;  targetLook = target; }
        else {
            // Without matchCase only the uppercased copies are searched; the pieces copied to the
            // result come from the original text.
            textLook = text.toUpperCase();  targetLook = target.toUpperCase();
        }
        int found = textLook.indexOf(targetLook);
        // Matches are replaced left to right without overlap: replace("aXbx","x","-",false,100000)
        // finds positions 1 and 3 and gives a-b-.
        while(count-->0 && found >= 0 ) {
            buf.append(text.substring(p, found));
            buf.append(replace);
            p = found + targetLen;
            found = textLook.indexOf(targetLook, p);
        }
        buf.append(text.substring(p));
        return buf.toString();
    }


    /**
     * Each pass scans to the next character in delims. A delimiter not in keep is taken into the
     * current piece; then a run of keep characters is skipped and left out of every piece. With
     * delims and keep both ",", text a,b gives a and b; with keep empty it gives "a," and b. Each
     * piece is passed through trims with the trim characters, and empty text adds nothing.
     */
    public void tokenize(String text, String delims, String keep, String trim, Vector vector) {
        int start = 0;             // Start of current token;
        int p = 0;                 // Scan pointer;
        int e = 0;                 // End pointer;
        int len = text.length();
        while(p < len) {             // next token;
            while (p!=len && delims.indexOf(text.charAt(p)) < 0)
             ++p;
            e = p;
            if (p!=len && keep.indexOf(text.charAt(p)) < 0) {
                ++e;  ++p;
            }
            while (p!=len && keep.indexOf(text.charAt(p)) >= 0)
                ++p;
            vector.addElement(trims(text.substring(start, e), trim));
            start = p;
        }
    }
    
    /**
    Parses text into arr using format, whose {n} fields give the index in arr
    of each parsed value.
    */
    public boolean parseArr(String text,String format,String arr[]){
      int fp=0,fl=format.length();
      int tp=0,tl=text.length();
      // Both empty is a match; an empty format matches nothing else.
      if((fl==0)&&(tl==0))return true;
      if(fl==0)return false;
      // Empty text can only match a format that begins with '{' and ends with '}';
      // parseArr("","{0}",arr) sets arr[0] to the empty string.
      if((tl==0)&&((format.charAt(0)!=OPEN_BRACE)||(format.charAt(fl-1)!=CLOSE_BRACE))){
        return false;
      }

      if(tl!=0){
        //match literal text up to the first variable
        while((fp!=fl)&&(tp!=tl)&&(format.charAt(fp)!=OPEN_BRACE)){
          // Literal characters before the first field must match one for one.
          if(text.charAt(tp++)!=format.charAt(fp++)){
            return false;
          }
        }

        //only had text -> success - no arr values -> return.
        if(fp==fl)return(tp==tl);
        //the text ran out inside the literal prefix
        if(format.charAt(fp)!=OPEN_BRACE)return false;

        // Matches the literal suffix backwards up to the last '}' of format; the fields may be left
        // empty, as in "a" with "a{0}", but the whole suffix must be there.
        //match literal text back from the end to the last variable
        fl--;
        // fl and tl now index the last characters, for the backward match of the suffix.
        tl--;

        while((tp<=tl)&&(format.charAt(fl)!=CLOSE_BRACE)){
          if(text.charAt(tl--)!=format.charAt(fl--)){
            return false;
          }
        }
        // Text used up before the format reached its last '}' means the suffix could not be
        // matched.
        if(format.charAt(fl)!=CLOSE_BRACE)return false;

        // What remains is the middle of both: the text between prefix and suffix, and the format
        // from the first '{' to the last '}'.
        text=text.substring(tp,tl+1);
        format=format.substring(fp,fl+1);
      }

      // The format now starts with '{', so the first field's number begins at index 1.
      int firstVarStart=1; //index of the first var's number, just after its brace
      int nextVarStart=format.indexOf(OPEN_BRACE,firstVarStart);
      if(nextVarStart<0){//this var is entire string
        // The last field takes all remaining text; the number between its braces is parsed with
        // Integer.valueOf, which throws for a non-numeric name.
        arr[Integer.valueOf(format.substring(firstVarStart,format.length()-1)).intValue()]=text;
        return true;
      }else{
        int firstVarEnd=format.indexOf(CLOSE_BRACE);
        // The literal between the first field and the next one. When it is empty, as in "{0}{1}",
        // the first field gets an empty string and the next field gets all the text.
        String break_at=format.substring(firstVarEnd+1, nextVarStart);
        //try each occurrence of the separator until the rest of the text parses
        int i=0;
        // Each occurrence of the separator is tried from the left, so the first field takes the
        // shortest prefix that lets the rest match: a-b-c with "{0}-{1}" gives a and b-c.
        do{
          tp=text.indexOf(break_at,i);
          if(tp<0){//the break string isn't there anymore
            return false;
          }
          // If the rest fails to match, the next search starts one character past this occurrence.
          i=tp+1;
        }while(!parseArr(text.substring(tp+break_at.length()),format.substring(nextVarStart),arr));
        // The first field is written only after the rest has matched.
        arr[Integer.valueOf(format.substring(firstVarStart,firstVarEnd)).intValue()]=text.substring(0,tp);
        return true;
      }
    }
    

   /**
     basic unary evaluation
     */
   private void evalUnary() throws Exception {
        // Parses one primary term, possibly behind prefix operators, and consumes its tokens so
        // token holds the one after it.
        switch (token) {
            case '!':
                lex();
               evalUnary();
               // Numbers become booleans first (nonzero is true), so !0 is 1 and !5 is 0; the type
               // stays boolean.
               coerce(2);
                if (nValue==0){
                    nValue = 1;
                } else{
                    nValue = 0;
                }
                break;
            case '"':
                //string literal copied in lex()
                sValue = tokenText;
                valueType=0;
                lex();
                break;
            case '(':
                lex();
               evalOr();
                // The inner expression may be any full formula, comparisons, & and | included; a
                // missing ) reports the position reached.
                if (token != ')') throw new Exception("@4 " + position);
                lex();
                break;
            case '+':
                lex();
               evalUnary();
               // Unary plus only forces the operand to numeric, which converts text that may be
               // numeric and rejects strings.
               coerce(1);
                break;
            case '-':
                lex();
               evalUnary();
               coerce(1);
               // The operand is a single unary term, so -2^2 negates only the 2 and evalPower then
               // squares it, giving 4.
               nValue = -nValue;
                break;
            case '.':
                // tokenText holds number text from lex such as 0.5 or 2E+3; malformed text like
                // 1.2.3 throws NumberFormatException here.
                nValue = Double.valueOf(tokenText).doubleValue();
                valueType=1;
                lex();
                break;
            case 'A': //function name
               evalFunction();
                break;
            case '[':
            {
                valueType=0;
                // The uppercased copy is only used to find a suffix after the first dot, such as
                // VALUE in price.value; lookups use tokenText as written.
                String fname = tokenText.toUpperCase();
                int dpos = fname.indexOf('.');

                Variable aVar = runtime.KB.FindVar(tokenText, true, true);
                if (aVar == null)
                    throw new Exception("@z");
                // dpos > 0 keeps a dot at the very start from being read as a suffix. A STATUS
                // suffix reads the string value and converts it to a number.
                if (dpos > 0 && fname.regionMatches(false, dpos + 1, "STATUS", 0, 6)) {
                    sValue = aVar.GetStringValueOfVar(tokenText, true, "", "");
                    valueType=1;
                    nValue = Double.valueOf(sValue).doubleValue();
                    lex();
                    break;
                }
               sValue = aVar.GetVariableValue(tokenText,updateVars,true,true,false,"","");
               // fetch again until the variable has been asked or has a final value
               while (!aVar.isRunValAsked() && !aVar.isRunFinalValue()) {
                 runtime.ShowTrace("Unusual condition in expression evaluator.");
                 sValue = aVar.GetVariableValue(tokenText,updateVars,true,true,false,"","");
                 if (runtime.doUndo) { throw new Exception("doing UnDo"); }
               }
                if (dpos < 0) {         // Normal variable reference
                    // Numeric continuous and confidence variables convert their text to a number;
                    // other kinds that are not lists keep the string type set above.
                    if (((aVar.getVType() == Variable.CONTINUOUS
                               && aVar.getCNType() == Variable.NUMERICVAL)
                              || aVar.getVType() == Variable.CONFIDENCE)
                             ) {
                        valueType=1;
                        nValue = Double.valueOf(sValue).doubleValue();
                    } else if (aVar.getVType() == Variable.STATICLIST) {
                       // For a static list the value text is an index: nValue keeps the index
                       // while sValue becomes that entry's short text, typed as text that may be
                       // numeric.
                       valueType=-1;
                        nValue = Integer.valueOf(sValue).intValue();
                        sValue = aVar.getSLValues()[(int)nValue].getShortText();
                    } else if (aVar.getVType() == Variable.DYNAMICLIST) {
                       valueType=-1;
                        nValue = Integer.valueOf(sValue).intValue();
                        // Dynamic lists take the second element of the entry's full text instead.
                        sValue = aVar.getSLValues()[(int)nValue].getFullText()[1];
                    }
                } else if (fname.regionMatches(false, dpos + 1, "NUM", 0, 3) || // Matches NUM and NUMBER.;
                            fname.regionMatches(false, dpos + 1, "COUNT", 0, 5)||
                            fname.regionMatches(false, dpos + 1, "MAX", 0, 3)||
                            fname.regionMatches(false, dpos + 1, "MSEC", 0, 4)||
                            fname.regionMatches(false, dpos + 1, "AGE", 0, 3)
                          ) {
                    // These suffixes give numbers; the prefix match also accepts longer names such
                    // as NUMBER.
                    valueType=1;
                    nValue = Double.valueOf(sValue).doubleValue();
                } else if (fname.regionMatches(false, dpos + 1, "INCLUDES", 0, 8) ||
                            fname.regionMatches(false, dpos + 1, "NOTINCL", 0, 7)||
                            fname.regionMatches(false, dpos + 1, "LOCKED", 0, 6)||
                            fname.regionMatches(false, dpos + 1, "CHECK", 0, 5)) {
                   valueType=2;
                    // The first character decides: '0' is false and anything else is true; an
                    // empty value throws StringIndexOutOfBoundsException.
                    if(sValue.charAt(0)=='0'){
                      nValue=0;
                    }else{
                      nValue=1;
                    }
                } else if (((aVar.getVType() == Variable.CONTINUOUS
                               && aVar.getCNType() == Variable.NUMERICVAL)
                              || aVar.getVType() == Variable.CONFIDENCE)
                             && fname.regionMatches(false, dpos + 1, "VALUE", 0, 5)) {
                    // VALUE gives a number only for numeric continuous or confidence variables;
                    // for other kinds the string is kept.
                    valueType=1;
                    nValue = Double.valueOf(sValue).doubleValue();
                } else if ((fname.regionMatches(false, dpos + 1, "FORMAT ", 0, 7))&&
                            (!containsCharOutside(fname,dpos+1+7, "#0.;-"))
                           ) {
                  //a purely numeric format keeps the value convertible to a number
                    valueType=-1;
                }

                // Before this lex, a FORMAT suffix followed only by # 0 . ; - characters, as in
                // [x.format #.00], has typed the value as text that may be numeric, while
                // [x.format #.00 kg] stays a string. The lex then consumes the variable's token.
                lex();
            }
                break;

            case ']':

                // A ']' token here is a static list name read by lex, so it starts a test such as
                // color1 = red.
                evalStaticListAssign();
                break;

            case '{'://metaBlock column value
                String s = tokenText;
                if(metaBlock==null)
                    throw new Exception("{} found but metaBlock is null");
                boolean found = false;
                // Column labels match case-insensitively against the arrays Evaluate copied.
                for(int i=0;i<metaLabels.length;i++){
                  if(s.equalsIgnoreCase(metaLabels[i])){
                    found = true;
                    try{
                      // A label with no value at its index yields an empty string, which then
                      // becomes runtime.EmptyCellValue below.
                      s = metaValues[i];
                    }catch(Exception e){
                      s = "";
                    }
                    break;
                  }
                }
                if(!found) throw new Exception( "ERROR: Unknown MetaBlock spreadsheet column name in "+
                                                "expression: " + formula);
                  // Cell text is trimmed. Then one leading quote is removed, along with a trailing
                  // one if present, or one leading + is removed: +5 becomes 5, and a quoted cell
                  // "abc" becomes abc.
                  s=s.trim();
                  if(s.length()>0&&s.charAt(0)=='"'){
                    s=s.substring(1);
                    if(s.length()>0&&s.charAt(s.length()-1)=='"')
                      s=s.substring(0,s.length()-1);
                  }else if(s.length()>0&&s.charAt(0)=='+'){
                    s=s.substring(1);
                  }
                  // An empty cell takes runtime.EmptyCellValue instead.
                  if(s.length()==0) s = runtime.EmptyCellValue;
                sValue=s;
                // Cell values are typed as text that may be numeric, so the operation they meet
                // decides whether they act as numbers or strings.
                valueType=-1;
                lex();
                break;

            default:
                // Reached when an operand is missing, for example for an empty formula (token -1)
                // or one that starts with ).
                throw new Exception("@6");
        }
   }

   /**
    * Handles ^ and the infix in test, both binding tighter than * and /.
    */
   private void evalPower() throws Exception {
       evalUnary();
       if (token == '^') {
           coerce(1);
           double base = nValue;
           lex();
           // Recursing for the exponent makes ^ right-associative: 2^3^2 is 2^9, which is 512.
           evalPower();
           coerce(1);
           nValue = Math.pow(base, nValue);
       }else if(token=='A'&&tokenText.equals("in")
         ) {
         // The infix in, written as in or <INSTR>, tests whether the left string occurs in the
         // right one.
         coerce(0);
         String findStr=sValue;
         lex();
         evalUnary();
         coerce(0);
         nValue=(sValue.indexOf(findStr)+1);//1-based position, 0 when not found
         // Typed boolean, so Evaluate reports any match as "1": "lo" in "hello" stores 4 here but
         // yields sValue "1".
         valueType=2;
       }
   }


   private void evalTerm() throws Exception {
       int oper;
       evalPower();
       // Left-associative: 8/4/2 is (8/4)/2, which is 1.
       while (token == '*' || token == '/' || token == '%'){
           oper = token;
           coerce(1);
           // The left operand is saved because evalPower overwrites the shared nValue.
           double temp = nValue;
           lex();
           evalPower();
           coerce(1);
           if(oper=='*'){
               nValue *= temp;
           } else if(oper=='%'){
               if(nValue==0){
                   throw new Exception("Division by zero.");
               }
               // Java's remainder takes the sign of the dividend, so -7 % 3 is -1; a zero divisor
               // throws before the operation.
               nValue = temp % nValue;
           } else{
               if(nValue==0){
                   throw new Exception("Division by zero.");
               }
               nValue = temp / nValue;
           }
       }
   }

   private void evalSum() throws Exception {
       int oper;
       evalTerm();

       // The running left operand is kept in locals because evalTerm overwrites valueType, nValue
       // and sValue with each right operand.
       int doubleType = valueType;
       double dVal = nValue;
       String sVal = sValue;

       while (token == '+' || token == '-') {
           oper = token;
           lex();
           evalTerm();

           // Types need reconciling when they differ or when the right operand is -1 (text that
           // may be numeric) or -2 (undetermined).
           if(valueType!=doubleType||valueType==-1||valueType==-2){
             // Two -2 operands become strings. Two -1 operands become numbers if both parse and
             // strings otherwise: metaBlock cells 3 and 4 add to 7, while cells a and 4 join to
             // a4.
             if(valueType==doubleType){
               if(valueType==-2){
                 doubleType=valueType=0;
               }else{
                 try{
                   dVal = Double.valueOf(sVal).doubleValue();
                   nValue = Double.valueOf(sValue).doubleValue();
                   doubleType=valueType=1;
                 }catch(Exception ex){
                   doubleType=valueType=0;
                 }
               }
             }else if(valueType==-1){
               // A right operand that may be numeric is converted to the left operand's type;
               // coerce throws Type mismatch when it cannot.
               coerce(doubleType);
             }else if(valueType==-2){
               // An undetermined side simply takes the other side's type.
               valueType=doubleType;
             }else if(doubleType==-2){
               doubleType=valueType;
             }else if(doubleType==-1){
               // A left operand that may be numeric becomes a string against a string, or is
               // parsed against a number. A cell abc plus 1 thus becomes a string and then fails
               // with Type clash below.
               if(valueType==0){
                 doubleType=0;
               }else if(valueType>=1){
                 try{
                   dVal =   Double.valueOf(sVal).doubleValue();
                   doubleType=1;
                 }catch(Exception ex){
                   doubleType=0;
                 }
               }
             }else{
               // Plain strings and numbers do not mix: "a" + 1 throws here.
               throw new Exception("Type clash.");
             }
           }
           //Now both are the same type; do the right thing..
           if(valueType>=1&&doubleType>=1){
               if(oper=='+') dVal += nValue;
               else dVal -= nValue;
               doubleType=1;
           }else if(valueType==0&&doubleType==0){
               int pos;
               if(oper=='+'){
                   sVal += sValue;
               }else if((pos=sVal.indexOf(sValue))>=0){
                   // Minus on strings removes the first occurrence of the right string, so "hello"
                   // - "l" gives helo; if it does not occur, the left is unchanged.
                   sVal=sVal.substring(0,pos)+sVal.substring(pos+sValue.length());
               }
           }else{
               throw new Exception("Type clash");
           }
       }
       // The accumulated value is written back into the shared field that matches the final type.
       if(valueType==0) sValue = sVal;
       else nValue = dVal;
   }

   private void evalComparison() throws Exception {
       double a;
       evalSum();
       // Only one comparison is parsed, so a<b<c leaves the second < unread and Evaluate throws
       // "@-1".
       if (token == '<' || token == '>' ||
           token == '=' || token == '~') {
           int oper = token;
           // The flags are saved before the right side is read, since it may contain other
           // comparison operators that reset them.
           boolean oldOrEqual = orEqual;
           boolean oldNotEqual = notEqual;
           int aType = valueType;
           a = nValue;
           String aString = sValue;

           lex();
           evalSum();
           if(valueType==-2&&aType==-2)
             aType=valueType=0;
           if(valueType==-2){
             valueType=aType;
           }
           if(aType==-2){
             aType=valueType;
           }

           // Two operands that may be numeric compare as numbers when both parse: cells 10 and 9
           // compare as 10 > 9, not as the strings "10" < "9".
           if(valueType!=aType||valueType<0) {
             if(valueType==aType){
               if(valueType==-1){
                 try{
                   a = Double.valueOf(aString).doubleValue();
                   nValue = Double.valueOf(sValue).doubleValue();
                   valueType=1;
                   aType=valueType;
                 }catch(Exception ex){
                   aType=valueType=0;
                 }
               }else if(valueType==-2){
                 aType=valueType=1;
               }else{
                 throw new Exception("@et");
               }
             }else if(valueType==-1){
               // A right operand that may be numeric takes the left operand's type, or coerce
               // throws.
               coerce(aType);
             }else if(aType==-1){
               if(valueType==0){
                 aType=0;
               }else if(valueType>=1){
                 try{
                   a = Double.valueOf(aString).doubleValue();
                   aType=1;
                 }catch(Exception ex){
                   aType=0;
                 }
               }
             }
           }

           int order;
           if(valueType==0){
             if(oper=='~'){
               // ~= on strings compares uppercased copies, so "Abc" ~= "aBC" is true; the other
               // operators use String.compareTo.
               order=aString.toUpperCase().compareTo(sValue.toUpperCase());
              }else{
                order=aString.compareTo(sValue);
              }
           }else{
             if(oper=='~'){
                 // Numbers count as approximately equal when they differ by at most 0.005 % of the
                 // sum of their magnitudes: 100 ~= 100.004 has err 0.0100002 and is true.
                 double err = (Math.abs(a) + Math.abs(nValue))
                     * 0.00005;
                 if(Math.max(a,nValue)-Math.min(a,nValue)<-1*err)
                     order=-1;
                 else if(err<Math.max(a,nValue)-Math.min(a,nValue))
                     order=1;
                 else order=0;
              }else if (a == nValue) {
                  order=0;
              }else if (a < nValue) {
                  order=-1;
              }else {
                  order=1;
              }
           }
           nValue = 0.0;
           // < and > test the order, and the saved orEqual adds equality, so 3 >= 3 is true. With
           // notEqual, = holds only when the order is nonzero, so 3 != 4 is true.
           if ((oper == '<' && order < 0) ||
               (oper == '>' && order > 0) ||
               (oldNotEqual && oper == '=' && order != 0) ||
               (((oper == '=') || oldOrEqual) && order == 0 && !oldNotEqual) ||
               (oper == '~' && order == 0)) {
                  nValue = 1.0;
           }
          // The result is boolean whatever the operand types were.
          valueType=2;
       }
   }

   private void evalAnd() throws Exception {
       double a;
       // & binds tighter than | and looser than comparisons. Both sides are evaluated each time,
       // so variable lookups on the right still run when the left is false.
       evalComparison();
       while (token == '&') {
           // Numbers become booleans (nonzero is true) before combining; strings throw Type
           // mismatch.
           coerce(2);
           a = nValue;
           lex();
           evalComparison();
           coerce(2);
           if ((a == 0) || (nValue == 0))
               nValue = 0.0;
           else
               nValue = 1.0;
          valueType=2;
       }
   }

   private void evalOr() throws Exception {
       double a;
       evalAnd();
       // Works like & but is true when either side is nonzero; this is the top level both for
       // Evaluate and for parenthesized terms.
       while (token == '|') {
           coerce(2);
           a = nValue;
           lex();
           evalAnd();
           coerce(2);
           if ((a == 0) && (nValue == 0))
               nValue = 0.0;
           else
               nValue = 1.0;
          valueType=2;
       }
   }

   /**
     Converts the current value to aType (0 string, 1 numeric, 2 boolean), throwing if it can't.
     */
   private void coerce(int aType) throws Exception {
     // The same type returns at once. Text that may be numeric (-1) becomes a string by
     // relabelling; for numeric and boolean targets it is parsed and falls back to string if
     // parsing fails. Undetermined (-2) is just relabelled.
     if(valueType==aType)return;
     if(valueType==-1){
       if(aType==0){
         valueType=0;
       }else if(aType>=1){
         try{
           nValue = Double.valueOf(sValue).doubleValue();
           valueType=1;
         }catch(Exception e){
           valueType=0;
         }
       }
     }else if(valueType==-2){
       if(aType==0){
         valueType=0;
       }else if(aType>=1){
         valueType=1;
       }
     }
     // Numeric to boolean turns any nonzero value into 1, so a cell 0 becomes false and 7 becomes
     // true; boolean to numeric keeps 1 or 0.
     if(aType==2&&valueType==1){
       if(nValue!=0)nValue=1;
       valueType=2;
     }else if(aType==1&&valueType==2){
       valueType=1;
     }
     // Anything still different throws, so strings never become numbers here and numbers never
     // become strings: a cell abc coerced to numeric throws Type mismatch.
     if(valueType!=aType){
       throw new Exception("Type mismatch.");
     }
   }
}
