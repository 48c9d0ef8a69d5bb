/*
 * Parses one text command of the form "Name param(value) param(value)" into a ProtocolCommand by
 * moving a single cursor, _pos, through the string. parse reads the name, then alternates
 * skipWhiteSpace and parseParam until the input ends. Each parameter is a letters-and-digits name,
 * '(', an escaped value and ')', and is handed to the command through setParam. Malformed input
 * raises a RuntimeException carrying the string and the cursor position. For example "Msg id(7)
 * text(a\lb)" gives the name Msg, id "7" and text "a|b".
 */
package de.evrizo.im.protocol;

import de.evrizo.im.util.Logger;

public class CommandParser {

   private String          _strCmd = null;
   private ProtocolCommand _cmd    = null;
   private int             _pos    = 0;

   public CommandParser( String str , ProtocolCommand cmd ) {
      this._strCmd = str;
      this._cmd = cmd;
      this._pos = 0;
   }

   public void parse() throws RuntimeException {
      // An exception from parseName or setName, such as an unrecognised command name, is only
      // logged; parsing goes on and the name stays unset.
      try {
         _cmd.setName( parseName() );
      }
      catch ( Exception e ) {
         Logger.e( "Error while calling parseName() or setName() in CommandParser. " , e );
      }
      // After the name, the next character must be a space or the end of input, so "Msg1 id(7)"
      // fails here at the '1'.
      skipWhiteSpace();
      while ( !finished() ) {
         parseParam();
         skipWhiteSpace();
      }
   }

   public String parseName() {
      // Consumes letters only and stops at the first other character, so the name may be empty.
      int n = _pos;
      while ( !finished() && isLetter( _strCmd.charAt( _pos ) ) )
         _pos++;
      return _strCmd.substring( n , _pos );
   }

   public void parseParam() throws RuntimeException {
      String name = parseParamName();
      skip( '(' );
      String value = parseParamValue();
      skip( ')' );
      _cmd.setParam( name , value );
   }

   public void skip( char c ) throws RuntimeException {
      // At the end of the string, charAt itself throws StringIndexOutOfBoundsException; the shown
      // callers only use this where a character is known to follow.
      if ( _strCmd.charAt( _pos ) != c ) {
         throw new RuntimeException( _strCmd + "; n=" + _pos );
      }
      _pos++;
   }

   public String parseParamName() throws RuntimeException {
      int n = _pos;
      // Stops on '(' without consuming it; reaching the end first, or meeting any non-alphanumeric
      // character, throws. An immediate '(' yields an empty name.
      while ( _strCmd.charAt( _pos ) != '(' ) {
         if ( !isLetter( _strCmd.charAt( _pos ) ) && !isNumber( _strCmd.charAt( _pos ) ) ) {
            throw new RuntimeException( _strCmd + "; n=" + _pos );
         }
         _pos++;
         if ( finished() ) {
            throw new RuntimeException( _strCmd + "; n=" + _pos );
         }
      }
      return _strCmd.substring( n , _pos );
   }

   public String parseParamValue() throws RuntimeException {
      StringBuilder strBuf = new StringBuilder( 200 );
      if ( finished() ) {
         throw new RuntimeException( _strCmd + "; n=" + _pos );
      }
      // Each pass consumes one source character (two for an escape) and requires more input after
      // it, so a value not closed by ')' throws; "()" yields "".
      while ( _strCmd.charAt( _pos ) != ')' ) {
         char c = _strCmd.charAt( _pos );
         // Reverses ProtocolCommand.escape: backslash, '(' and ')' stand for themselves, n and r
         // for newline and carriage return, l for '|'; any other escaped character is an error.
         if ( c == '\\' ) {
            _pos++;
            if ( finished() ) {
               throw new RuntimeException( _strCmd + "; n=" + _pos );
            }
            c = _strCmd.charAt( _pos );
            switch ( c ) {
            case '\\':
               strBuf.append( '\\' );
               break;
            case '(':
               strBuf.append( '(' );
               break;
            case ')':
               strBuf.append( ')' );
               break;
            case 'l':
               strBuf.append( '|' );
               break;
            case 'n':
               strBuf.append( '\n' );
               break;
            case 'r':
               strBuf.append( '\r' );
               break;
            default:
               throw new RuntimeException( _strCmd + "; n=" + _pos );
            }
         } else
            strBuf.append( c );
         _pos++;
         if ( finished() )
            throw new RuntimeException( _strCmd + "; n=" + _pos );
      }
      return strBuf.toString();
   }

   public void skipWhiteSpace() throws RuntimeException {
      // At least one space is required between tokens, while trailing spaces at the end are
      // accepted.
      if ( !finished() && !isWhitespace( _strCmd.charAt( _pos ) ) )
         throw new RuntimeException( _strCmd + "; n=" + _pos );
      while ( !finished() && isWhitespace( _strCmd.charAt( _pos ) ) )
         _pos++;
   }

   private boolean finished() {
      return _pos >= _strCmd.length();
   }

   public static boolean isLetter( char ch ) {
      return ( ch >= 'a' && ch <= 'z' ) || ( ch >= 'A' && ch <= 'Z' );
   }

   public static boolean isNumber( char ch ) {
      return ( ch >= '0' && ch <= '9' );
   }

   /**
    * Only the space character counts, so tabs or newlines between tokens are rejected.
    */
   public static boolean isWhitespace( char ch ) {
      return ch == ' ';
   }
}
