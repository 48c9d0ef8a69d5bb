package de.evrizo.im.ads;

// Logging for the ads module is disabled; all methods are no-ops.
public class Logger {

   /**
    * Callers still build their message strings, because arguments are evaluated before these empty
    * bodies run.
    */
   public static void e(String tag, Throwable e) {
   }
   
   public static void e(String tag) {
   }
   
   public static void w(String tag, Exception e) {
   }
   
   public static void i(String tag, Exception e) {	   
   }
    
	public static void d(String tag, Throwable e) {	
	}
	    
	public static void v(String tag) {
	}
	
	public static void i(String tag) {
	}
	
	public static void d(String tag) {
	}  
}
