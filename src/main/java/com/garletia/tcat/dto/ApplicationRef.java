/*
 * Application descriptor that adds the context path to deploy at and derives the workspace from
 * the stored path.
 */
package com.garletia.tcat.dto;

import org.mule.galaxy.ee.common.dto.ApplicationDescriptor;

public class ApplicationRef extends ApplicationDescriptor {
    private static final long serialVersionUID = 1L;
    /**
     * The tcat context path the application should be deployed at.
     */
    private String contextPath;


    public ApplicationRef() {
    }

    public ApplicationRef(final String id, final String name,
                          final String version, final String path, final String contextPath) {
        setId(id);
        setName(name);
        setVersion(version);
        setPath(path);
        this.contextPath = contextPath;
    }

    public ApplicationRef(final String id, final String name,
                          final String version, final String path) {
        // Defaults contextPath to the empty string; the no-argument and id-only constructors leave
        // it null.
        this(id, name, version, path, "");
    }

    public ApplicationRef(String id) {
        setId(id);
    }


    public String getContextPath() {
        return contextPath;
    }


    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * Extracts the workspace path from the application path.
     * @return Workspace path in this form: /workspaceName,
     */
    public String getWorkspace() {
        String path = getPath();
        // Drops the last two segments: for "/ws/app/1.0", avIdx is 7, artifactIdx is 3 and the
        // result is "/ws". The path needs at least two slashes; with one, as in "/app",
        // artifactIdx is -1 and substring throws.
        int avIdx = path.lastIndexOf('/', path.length()-1);
        int artifactIdx = path.lastIndexOf('/', avIdx-1);
        return path.substring(0, artifactIdx);
    }
}
