package com.brinorix.sca.scar.server.api.model;

/**
 * Message sent to SSE clients as JSON {"type": ..., "data": ...}; the type is a
 * ServerMessageEventType name and data is absent for payload-less events.
 */
public class ServerMessageEvent<T> {

    private final String type;

    private final T data;

    public ServerMessageEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    /**
     * For payload-less events; data stays null.
     */
    public ServerMessageEvent(String type) {
        this(type, null);
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
