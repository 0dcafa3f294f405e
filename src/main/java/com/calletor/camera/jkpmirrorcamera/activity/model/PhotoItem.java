/*
 * Plain data holder for one media row; fields stay null or 0 until set. FolderScanTask passes the
 * id as the _ID when deleting the row and uses the path as the file to remove.
 */
package com.calletor.camera.jkpmirrorcamera.activity.model;

/**
 * One image row of the media database.
 */
public class PhotoItem {
    private long id;
    private String path;
    private String name;
    private String dateModified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }
}
