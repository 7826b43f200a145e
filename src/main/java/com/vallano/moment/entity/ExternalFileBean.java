/*
 * Value holder for a file entry whose three constructors let callers skip the size: the
 * two-argument form passes 0 to the full one.
 */
package com.vallano.moment.entity;

/**
 * One entry of the file browser: shown name, absolute path and size in bytes.
 */
public class ExternalFileBean {

    private String name;
    private String path;
    private long size;

    public ExternalFileBean() {
    }

    /**
     * Example: new ExternalFileBean("a.txt", "/x/a.txt") ends with size 0, the same as an unknown
     * size, so 0 cannot tell an empty file from one never measured.
     */
    public ExternalFileBean(String name, String path) {
        this(name, path, 0);
    }

    public ExternalFileBean(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
