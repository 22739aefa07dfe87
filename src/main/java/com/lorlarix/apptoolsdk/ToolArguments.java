package com.lorlarix.apptoolsdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具参数包装类。
 * 封装 JSON 参数的安全取值，各 Tool 通过此类读取传入的参数。
 * 支持字符串、数字、布尔值的类型安全访问。
 */
public class ToolArguments {

    private final JSONObject arguments;

    /**
     * 创建参数包装实例。
     *
     * @param arguments 原始 JSON 参数对象，传 null 时使用空 JSON
     */
    public ToolArguments(JSONObject arguments) {
        this.arguments = arguments == null ? new JSONObject() : arguments;
    }

    /**
     * 获取 JSON 数组参数。
     *
     * @param key 参数键名
     * @return 对应的 JSONArray，不存在时返回 null
     */
    public JSONArray getArray(String key) {
        return arguments.optJSONArray(key);
    }

    /**
     * 获取布尔参数。
     *
     * @param key 参数键名
     * @return 布尔值，不存在或为 null 时返回 null
     */
    public Boolean getBoolean(String key) {
        if (!arguments.has(key) || arguments.isNull(key)) {
            return null;
        }
        return arguments.optBoolean(key, false);
    }

    /**
     * 判断某个字段是否存在且非 null。
     *
     * @param key 字段名
     * @return true=字段存在
     */
    public boolean hasField(String key) {
        return arguments.has(key) && !arguments.isNull(key);
    }

    /**
     * 获取整数参数。
     *
     * @param key 参数键名
     * @return 整数值，不存在或为 null 时返回 null
     */
    public Integer getInteger(String key) {
        if (!arguments.has(key) || arguments.isNull(key)) {
            return null;
        }
        return arguments.optInt(key, 0);
    }

    /**
     * 获取长整数参数。
     *
     * @param key 参数键名
     * @return 长整数值，不存在或为 null 时返回 null
     */
    public Long getLong(String key) {
        if (!arguments.has(key) || arguments.isNull(key)) {
            return null;
        }
        return arguments.optLong(key, 0);
    }

    /**
     * 获取双精度浮点参数。
     *
     * @param key 参数键名
     * @return 浮点值，不存在或为 null 时返回 null
     */
    public Double getDouble(String key) {
        if (!arguments.has(key) || arguments.isNull(key)) {
            return null;
        }
        return arguments.optDouble(key, 0.0);
    }

    /**
     * 获取 JSON 对象参数。
     *
     * @param key 参数键名
     * @return 对应的 JSONObject，不存在时返回 null
     */
    public JSONObject getObject(String key) {
        return arguments.optJSONObject(key);
    }

    /**
     * 获取字符串参数（不设默认值）。
     *
     * @param key 参数键名
     * @return 字符串值，不存在时返回 null
     */
    public String getString(String key) {
        return arguments.has(key) ? arguments.optString(key, null) : null;
    }
}
