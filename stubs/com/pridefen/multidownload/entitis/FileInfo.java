// Stand-in for the CT ad SDK's downloader (not served): a download carried in the downloader's broadcasts.
package com.pridefen.multidownload.entitis;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private int id;
    private String fileName;
    private String saveDir;

    public FileInfo(int id, String fileName, String saveDir) {
        this.id = id;
        this.fileName = fileName;
        this.saveDir = saveDir;
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveDir() {
        return saveDir;
    }
}
