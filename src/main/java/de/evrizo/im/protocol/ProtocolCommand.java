/*
 * Represents one protocol command: a name from a fixed list and a table of named parameters. The
 * constructor hands the raw text to CommandParser, which calls setName and then setParam for each
 * parameter. setParam stores each value as a Byte, Integer, Boolean or String according to fixed
 * name lists. The typed getters read that table back and throw IllegalArgumentException when a
 * parameter is absent. toString rebuilds the text form, escaping values and masking private ones
 * unless private-data logging is on; static helpers add hex, XOR and escaping routines for
 * strings.
 */
package de.evrizo.im.protocol;

import de.evrizo.im.base.IMplusApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ProtocolCommand {

   /**
    * Command names accepted by setName; the comparison in known() is exact and case-sensitive, so
    * "Msg" passes and "msg" does not.
    */
   private String[]    names = { "Id" ,
                              "Transp" ,
                              "Auth" ,
                              "Cle" ,
                              "St" ,
                              "Msg" ,
                              "Err" ,
                              "Fail" ,
                              "Nop" ,
                              "Rdr" ,
                              "Rem" ,
                              "UpdAvail" ,
                              "AReq" ,
                              "ARes" ,
                              "SrvInfo" ,
                              "AvatarHash" ,
                              "AvatarReq" ,
                              "AvatarReady" ,
                              "GoTo" ,
                              "Params" ,
                              "Feature" ,
                              "SrvInfo" ,
                              "DlgSync" ,
                              "Join" ,
                              "Bye" ,
                              "Chat" ,
                              "Typing" ,
                              "CleHash" ,
                              "UserInfo" ,
                              "RegAck" ,
                              "MsgStatus" ,
                              "MsgAck" ,
                              "UnregAck" ,
                              "Alert" ,
                              "ReqSyncCL" ,
                              "Invite" ,
                              "Proxy" 
                              };

   /**
    * Lookup table used by wordToHex to turn each 4-bit group into an uppercase hex digit.
    */
   private static char[] hexDigit = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'A' , 'B' , 'C' , 'D' , 'E' , 'F' };

   private String                    _commandName = null;
   private Hashtable<String, Object> _params      = new Hashtable<String, Object>();

   /**
    * A single buffer reused by every toStringPrivateInfo call and cleared at its start; the String
    * it returns is a separate copy.
    */
   private StringBuilder             toStringBuf  = new StringBuilder( 0 );

   /**
    * RuntimeExceptions from the parser propagate out of the constructor, except one raised by
    * setName, which CommandParser logs.
    */
   public ProtocolCommand( String str ) throws RuntimeException {
      CommandParser p = new CommandParser( str , this );
      p.parse();
   }

   public void setName( String name ) {
      if ( !known( name ) ) {
         throw new IllegalArgumentException( "Invalid command name: " + name );
      }
      _commandName = name;
   }

   public String getName() {
      return _commandName;
   }

   /**
    * Each char becomes four hex digits, so "AB" gives "00410042" and the result is always four
    * times the input length.
    */
   public static String stringToHex( String str ) {
      StringBuilder res = new StringBuilder( "" );
      for ( int i = 0; i < str.length(); i++ )
         res.append( wordToHex( str.charAt( i ) ) );
      return res.toString();
   }

   /**
    * Expects a value in 0..65535, as a char gives, so the first division stays within the 16-entry
    * table. Example: 0x1A2F = 6703 gives 6703/4096 = 1 with remainder 2607, 2607/256 = 10 ('A')
    * with remainder 47, and 47/16 = 2 with remainder 15 ('F'), so the result is "1A2F".
    */
   public static String wordToHex( int word ) {
      char ch0 = hexDigit[word / 4096];
      word = word % 4096;
      char ch1 = hexDigit[word / 256];
      word = word % 256;
      char ch2 = hexDigit[word / 16];
      word = word % 16;
      char ch3 = hexDigit[word];
      return "" + ch0 + ch1 + ch2 + ch3;
   }

   /**
    * XORs each character with the code repeated cyclically; with a 2-char code, positions 0,1,2,3
    * of str use code positions 0,1,0,1. The result has the length of str, and xor(xor(s, c), c)
    * returns s.
    */
   public static String xor( String str , String code ) throws IllegalArgumentException {
      int len = str.length();
      int codeLen = code.length();
      if ( codeLen < 1 ) {
         throw new IllegalArgumentException( "'code' can't be empty string" );
      }
      StringBuilder res = new StringBuilder( len );
      for ( int i = 0, j = 0; i < len; i++ ) {
         res.append( (char) ( str.charAt( i ) ^ code.charAt( j ) ) );
         j++;
         j = j % codeLen;
      }
      return res.toString();
   }

   /**
    * Inverse of the escapes in CommandParser.parseParamValue: "a(b)|c" becomes "a\(b\)\lc", which
    * parses back to the original. Null or "" is returned as given.
    */
   public static String escape( String str ) {
      if ( StringUtils.isEmpty( str ) )
         return str;

      int len = str.length();
      StringBuilder res = new StringBuilder( len );
      for ( int i = 0; i < len; ++i ) {
         char c = str.charAt( i );
         switch ( c ) {
         case ')':
            res.append( "\\)" );
            break;
         case '(':
            res.append( "\\(" );
            break;
         case '\\':
            res.append( "\\\\" );
            break;
         case '\r':
            res.append( "\\r" );
            break;
         case '\n':
            res.append( "\\n" );
            break;
         case '|':
            res.append( "\\l" );
            break;
         default:
            res.append( c );
         }
      }
      return res.toString();
   }

   /**
    * These name lists decide how setParam converts a value; a name found in none of them is kept
    * as a String.
    */
   private boolean isIntParam( String name ) {
      return "prt".equals( name ) || "cnwdt".equals( name ) || "cnhgt".equals( name ) || "clrs".equals( name ) || "ulevel".equals( name ) || "ecount".equals( name ) || "status".equals( name )
                  || "smsid".equals( name ) || "credits".equals( name ) || "size".equals( name );
   }

   private boolean isBooleanParam( String name ) {
      return "emu".equals( name ) || "plug".equals( name ) || "end".equals( name ) || "isbot".equals( name ) || "auth".equals( name ) || "direction".equals( name ) || "stop".equals( name );
   }

   private boolean isByteParam( String name ) {
      return "code".equals( name );
   }

   private boolean isCharParam( String name ) {
      return false;
   }

   private boolean isStringParam( String name ) {
      return "id".equals( name ) || "nick".equals( name ) || "lgn".equals( name ) || "ver".equals( name ) || "text".equals( name ) || "pwd".equals( name ) || "prop".equals( name )
                  || "trlst".equals( name ) || "hst".equals( name ) || "desc".equals( name ) || "msg".equals( name ) || "plt".equals( name ) || "prf".equals( name ) || "enc".equals( name )
                  || "loc".equals( name ) || "conf".equals( name ) || "cmd".equals( name ) || "st".equals( name ) || "rsn".equals( name ) || "inst".equals( name ) || "sid".equals( name )
                  || "ip".equals( name ) || "port".equals( name ) || "image".equals( name ) || "msgId".equals( name ) || "grpid".equals( name ) || "grpids".equals( name )
                  || "dlgid".equals( name ) || "cversion".equals( name ) || "clehash".equals( name ) || "uurl".equals( name ) || "unote".equals( name ) || "uversion".equals( name )
                  || "psm".equals( name ) || "timeUTC".equals( name ) || "hash".equals( name ) || "sessionKey".equals( name ) || "extOpts".equals( name ) || "displayName".equals( name )
                  || "tr".equals( name ) || "conn".equals( name ) || "url".equals( name );
   }

   public void setParam( String name , String value ) throws RuntimeException {
      try {
         // The checks run in this order, so a name is stored under the first list that contains
         // it.
         if ( isByteParam( name ) ) {
            // Byte.parseByte accepts only decimal -128..127; "200" or "x" throws
            // NumberFormatException, which is caught below.
            _params.put( name , Byte.parseByte( value ) );
         } else if ( isIntParam( name ) ) {
            _params.put( name , Integer.valueOf( value ) );
         } else if ( isStringParam( name ) ) {
            _params.put( name , value );
         } else if ( isCharParam( name ) ) {
            _params.put( name , value.charAt( 0 ) );
         } else if ( isBooleanParam( name ) ) {
            // Only the exact string "true" gives TRUE; "True", "1" or "" all give FALSE.
            _params.put( name , value.equals( "true" ) ? Boolean.TRUE : Boolean.FALSE );
         } else {
            // Parameter of unknown type: stored as a plain string.
            _params.put( name , value );
         }
      }
      catch ( NumberFormatException ex ) {
         // The number error reaches the caller as a plain RuntimeException carrying the raw value.
         throw new RuntimeException( value + "; n=" + 0 );
      }
   }

   public Object getParam( String name ) {
      return _params.get( name );
   }

   @Override
   public String toString() {
      // Whether private values are shown depends on the global
      // IMplusApp.loggingWithPrivateDataEnabled flag at the time of the call.
      return toStringPrivateInfo( IMplusApp.loggingWithPrivateDataEnabled );
   }

   public String toStringPrivateInfo( boolean privateInfo ) {
      // The output has the "Name key(value)" form the parser reads, but parameters come out in
      // Hashtable iteration order, not the order they arrived in.
      Iterator<Map.Entry<String, Object>> it = _params.entrySet().iterator();
      toStringBuf.setLength( 0 );
      toStringBuf.append( _commandName );
      while ( it.hasNext() ) {
         Map.Entry<String, Object> pairs = it.next();
         String key = pairs.getKey();
         Object val = pairs.getValue();
         toStringBuf.append( " " ).append( key ).append( "(" );
         if ( !privateInfo && isPrivateSensitiveParam( key ) ) {
            // A masked value is shown only as its String hashCode, so equal values give equal
            // markers; intern() does not change that hash.
            toStringBuf.append( "*hidden:" + ( val == null ? 0 : val.toString().intern().hashCode() ) + "*" );
         } else {
            // Non-string values print through toString, so an Integer 5 prints as 5 and a Boolean
            // as true or false.
            String valStr = val.toString();
            toStringBuf.append( escape( valStr ) );
         }
         toStringBuf.append( ")" );
      }
      return toStringBuf.toString();
   }

   /**
    * The text of a Msg command, and a password or session key in any command (the gate sends
    * the session key in Params), count as private.
    */
   public boolean isPrivateSensitiveParam( String key ) {
      // For a Msg command this returns before the pwd and sessionKey check, so only text is masked
      // there.
      if ( "Msg".equalsIgnoreCase( _commandName ) ) {
         return "text".equalsIgnoreCase( key );
      }
      return "pwd".equalsIgnoreCase( key ) || "sessionKey".equalsIgnoreCase( key );
   }

   private boolean known( String command ) {
      for ( int i = 0; i < names.length; i++ ) {
         if ( names[i].equals( command ) ) {
            return true;
         }
      }
      return false;
   }

   public boolean hasParam( String name ) {
      // A parameter given as "()" still counts as present, holding "" (or FALSE for a boolean
      // name).
      return _params.containsKey( name ) && _params.get( name ) != null;
   }

   public String getId() throws IllegalArgumentException {
      return getStringParam( "id" );
   }

   /**
    * "id2", like actorNick, infoMap and time, is in no type list, so setParam stores it as a
    * String and the cast in getStringParam succeeds.
    */
   public String getId2() throws IllegalArgumentException {
      return getStringParam( "id2" );
   }

   /**
    * Returns the first character of the tr string; an empty or missing tr throws
    * IllegalArgumentException.
    */
   public char getTr() throws IllegalArgumentException {
      return getCharParam( "tr" );
   }

   /**
    * Splits tr on '|' and keeps the first character of each non-empty piece: "a|b||cd" gives [a,
    * b, c]. A missing tr throws from getStringParam.
    */
   public ArrayList<Character> getTrs() throws IllegalArgumentException {
      ArrayList<Character> trs = new ArrayList<Character>();
      String tr = getStringParam( "tr" );
      if ( tr != null && tr.length() > 0 ) {
         String[] singleTr = tr.split( "\\|" );
         for ( int i = 0; i < singleTr.length; i++ ) {
            String trStr = singleTr[i];
            if ( trStr != null && trStr.length() > 0 ) {
               trs.add( trStr.charAt( 0 ) );
            }
         }
      }
      return trs;
   }

   public String getStStr() throws IllegalArgumentException {
      return getStringParam( "st" );
   }

   public String getConnStr() throws IllegalArgumentException {
      return getStringParam( "conn" );
   }

   public String getPsm() throws IllegalArgumentException {
      return getStringParam( "psm" );
   }

   public String getNick() throws IllegalArgumentException {
      return getStringParam( "nick" );
   }

   public String getDisplayName() throws IllegalArgumentException {
      return getStringParam( "displayName" );
   }

   public byte getCode() throws IllegalArgumentException {
      return getByteParam( "code" );
   }

   public String getText() throws IllegalArgumentException {
      return getStringParam( "text" );
   }

   public String getMsgId() throws IllegalArgumentException {
      return getStringParam( "msgId" );
   }

   public String getDesc() throws IllegalArgumentException {
      return getStringParam( "desc" );
   }

   public String getRsn() throws IllegalArgumentException {
      return getStringParam( "rsn" );
   }

   public String getInstId() throws IllegalArgumentException {
      return getStringParam( "inst" );
   }

   public boolean getEnd() throws IllegalArgumentException {
      return getBooleanParam( "end" );
   }

   /**
    * A missing direction parameter defaults to true.
    */
   public boolean getDirection() {
      if ( hasParam( "direction" ) ) {
         return getBooleanParam( "direction" );
      } else {
         return true;
      }
   }

   public String getLgn() throws IllegalArgumentException {
      return getStringParam( "lgn" );
   }

   public String getActorNick() throws IllegalArgumentException {
      return getStringParam( "actorNick" );
   }

   public String getInfoMap() throws IllegalArgumentException {
      return getStringParam( "infoMap" );
   }

   public long getTime() {
      // Returns 0 when time is missing or is not a decimal long, since every exception from the
      // lookup or parse is swallowed.
      long result = 0;
      try {
         result = Long.parseLong( getStringParam( "time" ) );
      }
      catch ( Exception e ) {
         // time parameter missing or not a number
      }
      return result;
   }

   public String getTimeUTC() throws IllegalArgumentException {
      return getStringParam( "timeUTC" );
   }

   public String getExtOpts() throws IllegalArgumentException {
      return getStringParam( "extOpts" );
   }

   public String getDlgID() throws IllegalArgumentException {
      return getStringParam( "dlgid" );
   }

   /**
    * If the name was stored as another type, the cast throws ClassCastException instead;
    * getStringParam("prt"), for example, meets the Integer kept for prt.
    */
   public String getStringParam( String name ) throws IllegalArgumentException {
      if ( !hasParam( name ) ) {
         throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
      }
      return (String) getParam( name );
   }

   private byte getByteParam( String name ) throws IllegalArgumentException {
      if ( !hasParam( name ) ) {
         throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
      }
      return ( (Byte) getParam( name ) ).byteValue();
   }

   public int getIntParam( String name ) throws IllegalArgumentException {
      if ( !hasParam( name ) ) {
         throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
      }
      return ( (Integer) getParam( name ) ).intValue();
   }

   private char getCharParam( String name ) throws IllegalArgumentException {
      if ( !hasParam( name ) ) {
         throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
      }
      String parmString = getStringParam( "tr" );
      if ( parmString.length() > 0 ) {
         return parmString.charAt( 0 );
      }
      throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
   }

   private boolean getBooleanParam( String name ) throws IllegalArgumentException {
      if ( !hasParam( name ) ) {
         throw new IllegalArgumentException( "Parametr not set: paramName=" + name );
      }
      return ( (Boolean) getParam( name ) ).booleanValue();
   }

   public boolean getStop() throws IllegalArgumentException {
      return getBooleanParam( "stop" );
   }

   /**
    * Reads the same st parameter as getStStr.
    */
   public String getMsgSt() {
      return getStringParam( "st" );
   }
}
