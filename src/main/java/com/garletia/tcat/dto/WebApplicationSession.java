/*
 * Serializable GXT bean describing one HTTP session: its id, a name, the last client address and
 * three timing figures.
 */
package com.garletia.tcat.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An HTTP session of a web application; times are milliseconds.
 */
public class WebApplicationSession implements Serializable, BeanModelTag {
    private String id;
    private String name;
    /**
     * Address of the client's last request, as text.
     */
    private String lastIp;
    /**
     * Time since the session was last accessed.
     */
    private long idleTime;
    /**
     * Time since the session was created. Subtracting idleTime gives how long after creation the
     * session was last used, e.g. 600000 - 60000 = 540000 ms.
     */
    private long age;
    /**
     * Expiry figure as a long of milliseconds, set as supplied.
     */
    private long expiryTime;

    public WebApplicationSession() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }
}
