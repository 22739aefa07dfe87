/*
 * Serves this app's tools to other processes over a binder. onCreate fills a name-to-tool map from
 * the subclass, and onBind hands out the binder only to authorized callers. Each handleRequest
 * call checks the caller again, parses a JSON-RPC 2.0 string, runs the tool named by a
 * "tools/call" request and serialises its ToolResult. Parse failures and Exceptions from tools
 * come back as JSON-RPC responses instead of being thrown across the binder.
 */
package com.lorlarix.apptoolsdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorlarix.apptoolsdk.aidl.IAppToolProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 封装的 Tool Provider 基类。
 *
 * <h3>使用方式</h3>
 * <pre>{@code
 * // 1. 创建 Service 继承此类
 * public class MyToolService extends AppToolService {
 *
 *     {@literal @}Override
 *     protected List onCreateTools() {
 *         return Arrays.asList(new WeatherTool());
 *     }
 * }
 *
 * // 2. 每个工具是一个 AppTool
 * class WeatherTool extends AppTool {
 *     WeatherTool() {
 *         super("query_weather", "查询天气", Arrays.asList(ToolParameter.stringParam("city", "城市")));
 *     }
 *     public ToolResult execute(ToolArguments args) {
 *         return ToolResult.success("天气数据...");
 *     }
 * }
 * }</pre>
 *
 * @see AppTool
 * @see ToolResult
 */
public abstract class AppToolService extends Service {

    private static final String TAG = "AppToolProvider";

    /** 名称 → AppTool 映射表（在 onCreate 中构建） */
    private final Map<String, AppTool> toolMap = new HashMap<>();

    // ======================== Tool Provider ========================

    /**
     * 子类实现此方法注册所有可用工具。
     * 每个工具是一个独立的 AppTool 实例。
     *
     * @return 工具列表
     */
    protected abstract List onCreateTools();

    // ======================== AIDL 实现 ========================

    private final IAppToolProvider.Stub binder = new IAppToolProvider.Stub() {

        @Override
        public String handleRequest(String requestJson) {
            try {
                if (!isAuthorized()) {
                    // The request is not parsed yet, so this error always carries id 0.
                    return buildErrorJson(0, -32600, "Caller not authorized: requires system signature");
                }

                JSONObject request = new JSONObject(requestJson);
                // A missing or non-numeric id becomes 0.
                int id = request.optInt("id", 0);
                String method = request.optString("method", "");

                // Only "tools/call" is served; any other or missing method gets -32601 with the
                // parsed id.
                switch (method) {
                    case "tools/call":
                        break;
                    default:
                        return buildErrorJson(id, -32601, "Method not found: " + method);
                }

                JSONObject params = request.optJSONObject("params");
                if (params == null) {
                    return buildErrorJson(id, -32602, "缺少 params");
                }

                // The null fallback makes an absent name detectable; an empty name passes here and
                // is left to the map lookup.
                String toolName = params.optString("name", null);
                if (toolName == null) {
                    return buildErrorJson(id, -32602, "缺少 tool name");
                }

                JSONObject argumentsJson = params.optJSONObject("arguments");
                // Arguments are optional; without them the tool sees an empty object and its
                // getters return null.
                if (argumentsJson == null) {
                    argumentsJson = new JSONObject();
                }

                AppTool tool = toolMap.get(toolName);
                if (tool == null) {
                    return buildErrorJson(id, -32602, "未知工具: " + toolName);
                }

                // The tool runs under this app's identity rather than the caller's. Restoring it
                // in finally keeps a tool exception from leaving this binder thread with the
                // cleared identity.
                long ident = Binder.clearCallingIdentity();
                ToolResult result;
                try {
                    ToolArguments args = new ToolArguments(argumentsJson);
                    result = tool.execute(args);
                } catch (Exception e) {
                    // A tool Exception is reported as a normal result with isError true, not as a
                    // JSON-RPC error object.
                    Log.e(TAG, "工具 " + toolName + " 执行异常", e);
                    result = ToolResult.error("执行异常: " + e.getMessage());
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }

                return buildResultJson(id, toJsonResult(result));

            } catch (Exception e) {
                Log.e(TAG, "处理请求异常", e);
                // Covers malformed JSON and serialisation failures; id 0 is used because the
                // request may not have been parsed.
                return buildErrorJson(0, -32603, "Internal error: " + e.getMessage());
            }
        }
    };

    /**
     * 将 ToolResult 序列化为 JSON 对象。
     *
     * @param result 工具执行结果
     * @return 包含 content 数组和 isError 标记的 JSONObject
     */
    private JSONObject toJsonResult(ToolResult result) throws JSONException {
        // Example: success("ok") becomes
        // {"content":[{"type":"text","text":"ok"}],"isError":false}; the result always holds
        // exactly one text item.
        JSONObject textItem = new JSONObject();
        textItem.put("type", "text");
        textItem.put("text", result.getText());

        JSONArray content = new JSONArray();
        content.put(textItem);

        JSONObject resultObj = new JSONObject();
        resultObj.put("content", content);
        resultObj.put("isError", result.isError());
        return resultObj;
    }

    // ======================== 响应构建 ========================

    private String buildErrorJson(int id, int code, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);

            JSONObject response = new JSONObject();
            response.put("jsonrpc", "2.0");
            response.put("id", id);
            response.put("error", error);
            return response.toString();
        } catch (Exception e) {
            // The literal fallback keeps this method from throwing, so every error path still
            // yields a response with the given id.
            return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":-32603,\"message\":\"Fatal error\"}}";
        }
    }

    private String buildResultJson(int id, JSONObject result) {
        try {
            JSONObject response = new JSONObject();
            response.put("jsonrpc", "2.0");
            response.put("id", id);
            response.put("result", result);
            return response.toString();
        } catch (Exception e) {
            return buildErrorJson(id, -32603, "JSON build error: " + e.getMessage());
        }
    }

    // ======================== 调用方签名校验 ========================

    private boolean isSystemSigned() {
        // Reads the uid of the current binder transaction, so it must run before
        // clearCallingIdentity. Only the first package of that uid is compared with the platform
        // "android" package.
        int callingUid = Binder.getCallingUid();
        PackageManager pm = getPackageManager();
        String[] packages = pm.getPackagesForUid(callingUid);

        if (packages == null || packages.length == 0) {
            return false;
        }

        int result = pm.checkSignatures("android", packages[0]);
        return result == PackageManager.SIGNATURE_MATCH;
    }

    private boolean isAuthorized() {
        // A debuggable build of this app accepts every caller without checking signatures.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || isSystemSigned();
    }

    // ======================== 生命周期 ========================

    @Override
    public IBinder onBind(Intent intent) {
        // 绑定阶段校验：本应用可调试或调用方具备系统签名时才允许绑定
        if (!isAuthorized()) {
            Log.w(TAG, "onBind 拒绝：调用方不具备系统签名");
            // Returning null gives the client no binder.
            return null;
        }
        Log.i(TAG, "Service bound, action=" + intent.getAction());
        return binder;
    }

    /**
     * Builds the map once, before any binding. A later tool with a duplicate name replaces the
     * earlier one, although the logged count still includes both. A null list or a non-AppTool
     * element throws here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 构建工具名 → 实例映射
        List tools = onCreateTools();
        for (AppTool tool : (List<AppTool>) tools) {
            toolMap.put(tool.getName(), tool);
        }
        Log.i(TAG, "已注册 " + tools.size() + " 个工具");
    }
}
