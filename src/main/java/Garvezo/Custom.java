package Garvezo;

/**
 * This class is used by GARVEZO as an interface to Java based code that can be customized
 */
public class Custom {

	private Runtime runtime;

	//Reference to the current instance of the garvezo runtime
	Custom(Runtime r){
		runtime = r;
	}

	public String evaluate(String s) {
		try {
			System.out.println("Custom was called and passed "+s);
			return s;
		} catch (Exception e) {
			e.printStackTrace();
			runtime.ShowTrace("ERROR: "+e);
			return "";
		}
	}

}
