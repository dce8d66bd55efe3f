// Stand-in for the CT ad SDK core (not served): remembers which preloaded ad files finished downloading.
package com.pridefen.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class FileUtils {
    private static final String PREFS = "ct_loaded_files";

    public static void markLoaded(String fileName) {
        Context context = ContextHolder.getGlobalAppContext();
        if (context == null || fileName == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> loaded = new HashSet<>(prefs.getStringSet("files", new HashSet<String>()));
        loaded.add(fileName);
        prefs.edit().putStringSet("files", loaded).apply();
    }
}
