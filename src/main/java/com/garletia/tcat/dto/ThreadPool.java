package com.garletia.tcat.dto;

import java.io.Serializable;

/**
 * A connector thread pool of a server. No figure of it is shown yet.
 */
public class ThreadPool implements Serializable {

    /**
     * No fields, so every instance is the same empty object.
     */
    public ThreadPool() {
    }
}
