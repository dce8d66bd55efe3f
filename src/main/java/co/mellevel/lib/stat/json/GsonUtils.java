/*
 * Converts a JSON string into an instance of the given class with Gson, returning null for null or
 * empty input.
 */
package co.mellevel.lib.stat.json;

import android.text.TextUtils;

import com.google.gson.Gson;

public class GsonUtils {

    public static <T> T fromJson(String json,Class<T> clazz){
        if (TextUtils.isEmpty(json)){
            return null;
        }
        else {
            Gson gson =new Gson();
            return gson.fromJson(json,clazz);

        }
    }


}
