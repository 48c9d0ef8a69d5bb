/*
 * Value object pairing a label, two drawables and an int action with a one-character key. Equality
 * and the hash use only that key, so two items with the same key but different text are equal.
 * equals also accepts a String equal to the key.
 */
package de.evrizo.im.newvisual.model;

import android.graphics.drawable.Drawable;

public class SimpleIconifiedText {
	private String text = "";
	/**
	 * After construction this always holds exactly one character, set by setCharKey, and
	 * getCharKey reads it back.
	 */
	private String key = null;
    private Drawable icon = null;
    private Drawable optionalIcon;
    /**
     * Defaults to 0; this class stores the value and gives it no meaning.
     */
    private int action = 0;

	public SimpleIconifiedText(String text, char charKey, Drawable icon, Drawable optionalIcon) {
		this.icon = icon;
        this.text = text;
        setCharKey(charKey);
        setOptionalIcon(optionalIcon);
	}

	private void setCharKey(char sign) {
		key = ""+sign;
	}

	public String getText () {
	        return text;
	}

	public String getKey () {
        return key;
	}

	public char getCharKey() {
		return key.charAt(0);
	}

	public void setOptionalIcon(Drawable icon) {
		optionalIcon = icon;
	}

	public Drawable getOptionalIcon() {
		return optionalIcon;
	}

    @Override
    public boolean equals(Object o) {
       if ( o instanceof SimpleIconifiedText){
          SimpleIconifiedText s = (SimpleIconifiedText) o;
          return (getKey().equals(s.getKey()));
       }else if (o instanceof String) {
          String s = (String) o;
          // For example, an item with key 'a' equals the string "a".
          return (getKey().equals(s));
       }else
       {
          return super.equals(o);
       }
    }

    @Override
    public int hashCode() {
       // Derived from the key alone, which keeps it consistent with equals between two
       // SimpleIconifiedText objects.
       return getKey().hashCode();
    }

    public int getAction(){
        return action;
    }

    public void setAction(int value){
        action = value;
    }
}
