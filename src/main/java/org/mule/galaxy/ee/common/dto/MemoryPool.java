/*
 * A serializable bean for one JVM memory pool, holding its name, type, usage score and its used,
 * max and init sizes. Its identity depends only on name and type, so snapshots of the same pool
 * compare equal even when their sizes differ.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A JVM memory pool of a server; type is "HEAP" or "NON_HEAP", usageScore the used percentage
 * of max. Pools are equal when name and type are.
 */
public class MemoryPool implements Serializable, BeanModelTag {
    private String name;
    private String type;
    private int usageScore;
    private long used;
    private long max;
    private long init;

    public MemoryPool() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUsageScore() {
        return usageScore;
    }

    public void setUsageScore(int usageScore) {
        this.usageScore = usageScore;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getInit() {
        return init;
    }

    public void setInit(long init) {
        this.init = init;
    }

    /**
     * Two snapshots of one pool with different used or max values are equal, so a set or map keyed
     * by pools keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MemoryPool)) {
            return false;
        }
        MemoryPool p = (MemoryPool) o;
        return (name == null ? p.name == null : name.equals(p.name))
                && (type == null ? p.type == null : type.equals(p.type));
    }

    @Override
    public int hashCode() {
        // A null name or type counts as 0. Because the result uses the same two fields as equals,
        // equal pools always get the same hash.
        return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
    }
}
