/*
 * Runs an openvpn executable shipped in the app's native library directory, on its own thread,
 * against client.conf in the cache directory. run() reports onStarted first. It then reports
 * onError if the config is missing, or onStopped once the child's merged output reaches end of
 * stream or anything throws. stopProcess is meant to be called from another thread: destroying the
 * child ends run's read loop, which in turn sends onStopped. The listener should be set before
 * start(), because run reads it from the worker thread.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

class OpenVpnProcess extends Thread {

    private Context context;
    private Process process;
    private ProcessListener listener;

    public OpenVpnProcess(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStarted();
        }

        String cmdTail = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        File cmdFile = new File(cmdTail);
        // A missing config ends the thread with onError only; onStopped is not sent in this case.
        if (!cmdFile.exists()) {
            if (listener != null) {
                listener.onError("Failed to open client config file, thread abort");
            }
            return;
        }

        try {
            // The files dir's parent is the app data dir, so this resolves to <data dir>/lib,
            // where both the executable and its shared libraries are looked up.
            String workerLib = context.getFilesDir().getParentFile().getAbsolutePath() + "/lib";
            String cmdHead = workerLib + getBinaryName();
            ProcessBuilder pb = new ProcessBuilder(cmdHead, cmdTail);
            if (OpenVpnService.isDebugEnabled()) {
                Log.v("openvpn", "cmd:" + cmdHead + " " + cmdTail + ", libs:" + workerLib);
            }
            // Any inherited LD_LIBRARY_PATH is extended rather than replaced, so the child's
            // dynamic linker finds the bundled libraries as well as the inherited ones.
            String libpath = pb.environment().get("LD_LIBRARY_PATH");
            if (libpath == null) {
                libpath = workerLib;
            } else {
                libpath += ":" + workerLib;
            }
            pb.environment().put("LD_LIBRARY_PATH", libpath);
            // Merging stderr into stdout lets the single reader below drain both streams, so
            // neither pipe can fill up and stall the child.
            pb.redirectErrorStream(true);
            process = pb.start();
            // The child gets no input, so its stdin is closed at once and it sees end of file.
            process.getOutputStream().close();
            InputStream stdoutStream = process.getInputStream();
            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdoutStream));
            String str = "";

            // Reading to end of stream drains the pipe and also blocks this thread for the child's
            // whole life; null arrives once the process exits or is destroyed.
            while ((str = stdoutReader.readLine()) != null) {
                if (OpenVpnService.isDebugEnabled()) {
                    Log.v("Console", str);
                }
            }
            stdoutReader.close();
            if (listener != null) {
                listener.onStopped();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    /**
     * Kills the child and clears the reference, so a second call does nothing. The child's exit
     * makes readLine in run return null.
     */
    public void stopProcess() {
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * API 16 (Jelly Bean) and later get libvpn5.so, older releases libvpn4.so. The leading slash
     * joins the name onto the lib directory path.
     */
    private String getBinaryName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "/libvpn5.so" : "/libvpn4.so";
    }

    /**
     * Every callback fires on the OpenVpnProcess thread, not on the thread that started it.
     */
    public interface ProcessListener {
        void onStarted();
        void onStopped();
        void onError(String msg);
    }
}
