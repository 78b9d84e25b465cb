package com.elratra.filechooser;

/**
 * One row of the file list: a file, a folder (file is false) or the ".." row (parentDirButton).
 */
public class FileListItem {
    /**
     * Every field stays null or false until its setter runs; nothing fills them on construction.
     */
    private String name;
    private String path;
    private String filesize;
    private boolean file;
    private boolean parentDirButton;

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

    /**
     * A display string such as "1.5 kB", empty for folders.
     */
    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    /**
     * False for folders. The ".." row is recognised by parentDirButton, not by this flag.
     */
    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isParentDirButton() {
        return parentDirButton;
    }

    public void setParentDirButton(boolean parentDirButton) {
        this.parentDirButton = parentDirButton;
    }
}
