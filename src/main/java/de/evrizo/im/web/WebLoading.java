package de.evrizo.im.web;

/**
 * Interface to get page loading information
 */
public interface WebLoading {
    /**
     * Called on every progress update of 30 or more, so it can fire repeatedly per load.
     */
    void ableToDisplay();
}
