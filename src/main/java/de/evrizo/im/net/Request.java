package de.evrizo.im.net;

/**
 * One command to the gate, queued by PosterQueue and written by Poster.
 */
public class Request {

    private final RequestType type;

    private final String text;

    public Request(RequestType type, String text) {
        this.type = type;
        this.text = text;
    }

    public RequestType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
