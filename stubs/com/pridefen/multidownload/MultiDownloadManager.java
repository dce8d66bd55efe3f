// Stand-in for the CT ad SDK's downloader (not served): reads a download's FileInfo and progress from its broadcast.
package com.pridefen.multidownload;

import android.content.Intent;

import com.pridefen.multidownload.entitis.FileInfo;

public final class MultiDownloadManager {
    public static FileInfo getFileInfo(Intent intent) {
        return (FileInfo) intent.getSerializableExtra("fileInfo");
    }

    public static int getFileFinished(Intent intent) {
        return intent.getIntExtra("finished", 0);
    }
}
