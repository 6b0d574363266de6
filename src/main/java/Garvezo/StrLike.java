package Garvezo;

import java.io.Serializable;

//****************************************************************************/
//*                                                                          */
//*  CLASS: StrLike                                                          */
//*                                                                          */
//*  Description:                                                            */
//*  ===========                                                             */
//*  This class implements the VB command "Like" which compares a mask       */
//*  string to a data string, returning true if the mask and data string     */
//*  match (case insensitive).                                               */
//*                                                                          */
//*  The data string is matched character by character from its start, and  */
//*  unless a '*' is reached the whole mask must be used up.  Special mask   */
//*  characters:                                                             */
//*  ?  = a single character which must exist (can NOT be null)              */
//*  #  = a single digit (0-9) which must exist (can NOT be null)             */
//*  *  = accepts whatever remains of the data string                         */
//*  {abdh-k} = any one of the characters enclosed in braces; x-y is a range  */
//*                                                                          */
//*  So                                                                      */
//*     a* means the first character must be 'a' and the rest of the data    */
//*          string doesn't matter.                                          */
//*     ab{cd}* means the data string must start with the 2 characters       */
//*          "ab" and the third character is either 'c' or 'd'.              */
//*     ???abc means exactly 3 characters followed by "abc"                  */
//*     ##xy means two digits 0-9 followed by "xy"                           */
//*                                                                          */
//****************************************************************************/

public class StrLike implements Serializable
{
   // DATA MEMBERS
   
   String 	mask="";								// Mask to test
   String 	testStr="";								// Data string to test against mask

//****************************************************************************/
//*  Method: setStr                                                          */
//*                                                                          */
//*  Description:                                                            */
//*  ===========                                                             */
//*  Sets the data string and the mask                                       */
//****************************************************************************/

public void setStr(String mask1,String data1)
{
	mask=mask1;
	testStr=data1;
}

//****************************************************************************/
//*  Method: isLike                                                          */
//*                                                                          */
//*  Description:                                                            */
//*  ===========                                                             */
//*  Matches the mask and data string.  Returns true if they are LIKE, else  */
//*  false.                                                                  */
//****************************************************************************/

public boolean isLike()
{
boolean matched=false;
int maskPt=0;					// Loc in mask string being examined
int maskLen=mask.length();		// Len of mask string
int testLen=testStr.length();	// Len of test string

	// Each data character must consume exactly one mask element, a brace set counting as one; only
	// '*' ends the scan early.
	for (int i=0; i<testLen; i++)
	{
	// Both strings are uppercased for literal and brace comparisons, while the wildcard tests read
	// the raw mask character.
	char tc=testStr.toUpperCase().charAt(i);
	matched=false;
		// Are we out of mask characters?
	if (maskPt>mask.length()-1) 	// Yes, went past end of mask
	  {
		// More data than mask, e.g. mask "ab" with data "abc", fails here.
		return false;
	  }

		// Exact match of a character
	if (mask.toUpperCase().charAt(maskPt)==tc)
	{
		// The literal test comes first, so a data character equal to the mask character matches
		// even when that character is a wildcard symbol.
		matched=true;
	} else

		// Single wildcard character  ?
	if (mask.charAt(maskPt)=='?') 		// ? matches any one character
	{
		matched=true;
	} else


		// * gobbles all remaining characters - nothing else to do!
	if (mask.charAt(maskPt)=='*') {
        return true;
	  } else


		// # requires any number 0-9
	if (mask.charAt(maskPt)=='#') {
		// Only ASCII digits qualify.
		if (tc>='0' && tc<='9')
		  matched=true;
	} else
		// {abdh-k}  requires any of these
	if (mask.charAt(maskPt)=='{') {

			// Get all the characters to be tested
		int j=maskPt+1;
		// Without a closing brace the set runs to the end of the mask.
		while (j<maskLen && mask.charAt(j)!='}')
			j++;

		String sGetAny=mask.substring(maskPt+1,j);
		// maskPt now sits on '}' or on the set's last character, and the shared maskPt++ below steps past it.
		maskPt=(j<maskLen)?j:maskLen-1;		// if { found, advance to position at }

			// See if the character is Any of them
		if (sGetAny.toUpperCase().indexOf(tc)>-1) {
			matched=true;
		} else {

				// See if any of them match a range.
				// This is a little delicate because we have to
				// check each -.  For example abc-m-xy-z would
				// encompass all letters a-m and x,y,z.
			int loc=sGetAny.indexOf('-');
			// A '-' first or last in the set is never read as a range, only matched literally; each
			// other '-' pairs its two neighbours, e.g. "{a-m}" accepts 'k'.
			while (loc>0 && loc<sGetAny.length()-1) {
					if (tc>= sGetAny.toUpperCase().charAt(loc-1) &&
					  	tc<=sGetAny.toUpperCase().charAt(loc+1)) {
						loc=-1;
						matched=true;
					} else
						loc=sGetAny.indexOf('-',loc+1);
			} // End while looping thru each -

		} // End else Any doesn't match
	}	// End Braces
		// Nothing matched?
	if (!matched) {
		return false;
	}
	maskPt++;
	} // End advancing thru all the characters

	// The whole mask must be used, e.g. mask "ab?" with data "ab" is false; a last '*' may match nothing.
	if (maskPt==mask.length() || (maskPt==mask.length()-1 && mask.charAt(maskPt)=='*'))
	  return true;
	else
	  return false;
}
}
