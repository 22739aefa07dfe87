/*
 * Lazily created singleton that chooses which business and resource conflict rules are in force.
 * Each init method parses the bundled asset JSON. When the newest_rules preferences hold a
 * non-empty entry, it parses that too and keeps the entry only if its version is strictly higher,
 * so the asset wins ties. A parse exception falls back to an empty config with version 0.
 * loadRules reloads both rule sets, while getResourceRulesMap loads resource rules on first use
 * and then serves the cached config.
 */
package com.xiaomi.resource.lock.common;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RulesManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RulesManager instance;
    /**
     * Stays null until initResourceRules runs; getResourceRulesMap retries the load while it is
     * null.
     */
    private ResourceConfig resourceConfig;
    private BizConfig bizConfig;


    /**
     * The first null check skips the lock once the instance exists; the second, under the lock,
     * stops two racing threads from each creating one.
     */
    public static RulesManager getInstance() {
        if (instance == null) {
            synchronized (RulesManager.class) {
                if (instance == null) {
                    instance = new RulesManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化SP规则，
     */
    private void initBizRules(Context context) {
        Gson gson = new Gson();

        String rulesAssets = ConflictRulesUtils.readAssetText(context, "resource_conflict_rules/biz_rules.json");
        String rulesSp = ConflictRulesUtils.readSpRules(context, "biz_rules");
        ResourceLockLog.logDebug("RulesManager", "initBizRules: local rule=" + rulesAssets + ", sp rule= " + rulesSp);

        // Starts from the asset copy, which is replaced only by a stored copy with a higher
        // version.
        BizConfig lastestRules;
        try {
            lastestRules = gson.fromJson(rulesAssets, BizConfig.class);
        }catch (Exception e){
            ResourceLockLog.logErrorWithThrowable("RulesManager", "initBizRules: error", e);
            // An empty BizConfig has version 0, so any stored copy with a positive version
            // replaces it.
            lastestRules = new BizConfig();
        }

        // The stored copy is considered only when readSpRules found text; it returns "" for a
        // missing key.
        if (!rulesSp.isEmpty()) {
            BizConfig spBizConfig;
            try {
                spBizConfig = gson.fromJson(rulesSp, BizConfig.class);
            }catch (Exception e){
                ResourceLockLog.logErrorWithThrowable("RulesManager", "initBizRules: sp error", e);
                spBizConfig = new BizConfig();
            }
            int version = spBizConfig.getVersion();
            int version1 = lastestRules.getVersion();
            ResourceLockLog.logInfo("RulesManager", "initBizRule: sp version=" + version + ", local version=" + version1);

            // Asset version 3 with stored version 5 switches to the stored rules; with both at 5,
            // the asset rules stay.
            if (version1 < version) {
                lastestRules = spBizConfig;
            }
        }

        bizConfig = lastestRules;
    }

    /**
     * 初始化SP规则，
     */
    private void initResourceRules(Context context) {
        Gson gson = new Gson();

        String rulesAssets = ConflictRulesUtils.readAssetText(context, "resource_conflict_rules/resource_rules.json");
        String rulesSp = ConflictRulesUtils.readSpRules(context, "resource_rules");
        ResourceLockLog.logDebug("RulesManager", "initResourceRules: local rule=" + rulesAssets + ", sp rule= " + rulesSp);

        ResourceConfig lastestRules;
        try {
            lastestRules = gson.fromJson(rulesAssets, ResourceConfig.class);
        }catch (Exception e){
            ResourceLockLog.logErrorWithThrowable("RulesManager", "initResourceRules: error", e);
            lastestRules = new ResourceConfig();
        }

        if (!rulesSp.isEmpty()) {
            ResourceConfig spResourceConfig;
            try {
                spResourceConfig = gson.fromJson(rulesSp, ResourceConfig.class);
            }catch (Exception e){
                ResourceLockLog.logErrorWithThrowable("RulesManager", "initResourceRules: sp error", e);
                spResourceConfig = new ResourceConfig();
            }
            int version = spResourceConfig.getVersion();
            int version1 = lastestRules.getVersion();
            ResourceLockLog.logInfo("RulesManager", "initResourceRule: sp version=" + version + ", local version=" + version1);

            // Example: asset version 2 with stored version 1 keeps the asset config.
            if (version1 < version) {
                lastestRules = spResourceConfig;
            }
        }

        resourceConfig = lastestRules;
    }

    /**
     * Synchronized on the instance, so concurrent first callers do not run initResourceRules at
     * the same time.
     */
    public synchronized Map getResourceRulesMap(Context context) {
        if (resourceConfig != null){
            return resourceConfig.getConflictRulesMap();
        }

        initResourceRules(context);

        // initResourceRules can leave resourceConfig null, since Gson returns null for empty
        // input, so the result is checked again here.
        if (resourceConfig != null){
            return resourceConfig.getConflictRulesMap();
        }

        // This fallback map is not cached, so the next call tries loading the rules again.
        return new ConcurrentHashMap();
    }

    /**
     * Rereads both sources unconditionally and replaces whatever is cached, business rules first
     * and then resource rules.
     */
    public void loadRules(Context context) {
        initBizRules(context);
        initResourceRules(context);
    }

}
