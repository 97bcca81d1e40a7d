/*
 * Checked exception marked IsSerializable so it can cross GWT RPC; each constructor delegates to
 * the matching Exception constructor.
 */
package com.garletia.tcat.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ServerProfileException extends Exception implements IsSerializable {

    public ServerProfileException() {
    }

    public ServerProfileException(Throwable t) {
        super(t);
    }

    public ServerProfileException(String msg) {
        super(msg);
    }

    public ServerProfileException(String msg, Throwable t) {
        super(msg, t);
    }
}
