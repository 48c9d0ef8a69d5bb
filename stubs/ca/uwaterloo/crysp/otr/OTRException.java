/*
 * STAND-IN for ca.uwaterloo.crysp.otr.OTRException of the Java OTR library (CrySP), which no
 * registry serves. Thrown by the stand-in's UserState and contexts, also for errors of otr4j,
 * the engine behind them.
 */
package ca.uwaterloo.crysp.otr;

public class OTRException extends Exception {

    public OTRException(String message) {
        super(message);
    }

    public OTRException(Throwable cause) {
        super(cause);
    }
}
