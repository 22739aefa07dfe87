/*
 * Static helpers that load rule text from app assets or from the newest_rules SharedPreferences
 * file, returning an empty string instead of failing, plus a fallback for null lists.
 */
package com.xiaomi.resource.lock.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public abstract class ConflictRulesUtils {

    //读本地assets的文本内容
    public static String readAssetText(Context context, String path) {
        // readLine strips line breaks and none are added back, so the lines "a" and "b" come out
        // as "ab".
        StringBuilder text = new StringBuilder();
        try (InputStream is = context.getAssets().open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is only logged, and the caller gets an empty
            // string.
            ResourceLockLog.logError("ConflictRulesUtils", "readConflictRules: " + e);
            return "";
        }
        return text.toString();
    }

    //读SP中的规则
    public synchronized static String readSpRules(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences("newest_rules", Context.MODE_PRIVATE);
        // Returns "" when the key has never been stored.
        return sp.getString(name,"");
    }

    public static List orDefault(List list,List defaultList){
        // orDefault(null, d) returns d; a non-null list is returned as is, even when it is empty.
        return list == null ? defaultList : list;
    }
}
