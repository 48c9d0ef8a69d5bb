/*
 * Offers one no-op callback that receives the name of a changed setting.
 */
package de.evrizo.im.model.listeners;

public class PreferencesListener {
    public void settingsChanged(String propertyName) {

    }
}
