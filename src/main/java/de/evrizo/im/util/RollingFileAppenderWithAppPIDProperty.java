/*
 * Tags every log event with this process's id so the "%properties{appPID}" in Logger's layout
 * pattern prints it.
 */
package de.evrizo.im.util;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class RollingFileAppenderWithAppPIDProperty extends RollingFileAppender {

    /**
     * The pid is read once when the class loads and reused for all events.
     */
    private static final String currentPIDAsStr = String.valueOf(android.os.Process.myPid());

    public RollingFileAppenderWithAppPIDProperty(final Layout layout, final String filename) throws IOException {
        super(layout, filename);
    }

    @Override
    protected void subAppend(final LoggingEvent event) {
        event.setProperty("appPID", currentPIDAsStr);
        super.subAppend(event);
    }
}
