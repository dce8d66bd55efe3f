/*
 * Receives download broadcasts and acts only on the ones whose pkg extra names this app. Start and
 * update events are only logged. Finish and error events branch on the FileInfo id: id 1 marks the
 * file loaded on finish and sends a success or failure tracking URL looked up in AdTrackConfig. Id
 * 2 passes the file name to DownloadFileUtils and, on error, deletes the saved file. register
 * attaches the single static receiver once per process for the four action names.
 */
package com.pridefen.ads.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pridefen.ads.manager.AdTrackConfig;
import com.pridefen.ads.manager.TrackManager;
import com.pridefen.ads.utils.DownloadFileUtils;
import com.pridefen.ads.utils.FileUtils;
import com.pridefen.ads.utils.Utils;
import com.pridefen.ads.utils.YeLog;
import com.pridefen.multidownload.MultiDownloadManager;
import com.pridefen.multidownload.entitis.FileInfo;

import java.io.File;

/**
 * 下载消息回调
 */
public final class MultiDownloadReceiver {

    /**
     * Keeps register from attaching the receiver more than once.
     */
    private static boolean registered = false;

    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The sender's package arrives as the pkg extra. Broadcasts naming another package, or
            // none, are ignored.
            String packageName = intent.getStringExtra("pkg");
            final String myPackageName = Utils.getAppPackageName(context);
            YeLog.i("MultiDownloadReceiver",
                    "onReceive: sendPkg >>" + packageName);
            if (myPackageName != null && myPackageName.equals(packageName)) { //自己的广播
                FileInfo fileInfo = MultiDownloadManager.getFileInfo(intent);
                // An intent without file info is dropped before its action is examined.
                if (fileInfo == null) return;

                final String fileName = fileInfo.getFileName()  ;
                final int downloadId = fileInfo.getId();

                // 下载进度更新
                if ("CM_ACTION_UPDATE".equals(intent.getAction())) {
                    int finished = MultiDownloadManager.getFileFinished(intent);
                    YeLog.i("MultiDownloadReceiver",
                            "ACTION_UPDATE: >>"
                                    + fileInfo.getFileName() + "下载进度: "
                                    + finished);

                }
                // 下载完成
                else if ("CM_ACTION_FINISHED".equals(intent.getAction())) {
                    YeLog.i("MultiDownloadReceiver",
                            "ACTION_FINISHED: >>"
                                    + fileInfo.getFileName() + "下载完成");

                    // Ids other than 1 and 2 are only logged.
                    switch (downloadId){
                        case 1:
                            // The file is marked loaded before tracking, so a missing track entry
                            // does not stop it from counting as loaded.
                            FileUtils.markLoaded(fileName);
                            //打点
                            AdTrackConfig cfg = AdTrackConfig.getInstance(context);
                            // The track key is the file name without its first three characters,
                            // so names must be at least three characters long. The error branch
                            // uses the same rule.
                            String adId = fileName.substring(3);
                            YeLog.i("NGP","loadSuccess >>"+adId);
                            AdTrackConfig.TrackEntry entry = cfg.entries.get(adId);
                            // If there is no entry for this id, no tracking URL is sent.
                            if (entry != null) {
                                TrackManager.sendTrackUrl(entry.successUrl, false);
                            }
                            break;
                        case 2:
                            DownloadFileUtils.handleFinished(fileName);
                            break;
                    }

                }
                else if ("CM_ACTION_START".equals(intent.getAction())) {
                    YeLog.i("MultiDownloadReceiver",
                            "ACTION_START: >>"
                                    + fileInfo.getFileName() + "开始下载");
                }
                // 下载错误
                else if ("CM_ACTION_ERROR".equals(intent.getAction())) {
                    YeLog.i("MultiDownloadReceiver",
                            "ACTION_ERROR: >>"
                                    + fileInfo.getFileName() + "下载失败");

                    switch (downloadId) {
                        case 1:
                            //打点
                            AdTrackConfig cfg = AdTrackConfig.getInstance(context);
                            String adId = fileName.substring(3);
                            YeLog.i("NGP", "loadFailed >>" + adId);
                            AdTrackConfig.TrackEntry entry = cfg.entries.get(adId);
                            if(entry != null) {
                                TrackManager.sendTrackUrl(entry.failUrl, false);
                            }
                            break;
                        case 2:
                            DownloadFileUtils.handleError(fileName);
                            // The path is joined by plain concatenation, so the save directory
                            // must end with a separator. The file is deleted only if it exists.
                            File file = new File(fileInfo.getSaveDir() + fileName);
                            if(file.exists()) {
                                file.delete();
                            }
                            break;
                    }
                }
            }
        }
    };

    public static void register(Context context) {
        if(!registered) {
            registered = true;
            YeLog.i("MultiDownloadReceiver",
                    "MultiDownloadReceiver >> registerReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction("CM_ACTION_UPDATE");
            filter.addAction("CM_ACTION_FINISHED");
            filter.addAction("CM_ACTION_START");
            filter.addAction("CM_ACTION_ERROR");
            // On Android 13 and later the receiver is not exported, so broadcasts from other apps
            // do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }
}
