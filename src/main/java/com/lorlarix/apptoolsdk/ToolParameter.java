package com.lorlarix.apptoolsdk;

import java.util.List;

/**
 * 工具参数定义。
 * 描述一个工具接受的输入参数，包含名称、类型、描述和必填标记。
 * 使用静态工厂方法创建，语义清晰。
 * <p>
 * 使用示例：
 * <pre>
 * // 必填参数
 * ToolParameter.stringParam("city", "城市名称", true)
 * // 可选参数
 * ToolParameter.stringParam("unit", "温度单位：celsius 或 fahrenheit", false)
 * </pre>
 */
public class ToolParameter {

    private final String name;
    private final String type;        // "string" | "number" | "boolean" | "integer"
    private final String description;
    private final boolean required;
    private final List enumValues;     // 可选值列表，工厂方法均传 null

    /**
     * 私有构造器，请使用静态工厂方法创建。
     *
     * @param name        参数名称
     * @param type        参数类型
     * @param description 参数描述
     * @param required    是否必填
     * @param enumValues  可选值列表（可为 null）
     */
    private ToolParameter(String name, String type, String description,
                          boolean required, List enumValues) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        this.enumValues = enumValues;
    }

    /**
     * 创建一个可选的布尔类型参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     */
    public static ToolParameter booleanParam(String name, String description) {
        return new ToolParameter(name, "boolean", description, false, null);
    }

    /**
     * 创建一个布尔类型的参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     * @param required    是否必填
     */
    public static ToolParameter booleanParam(String name, String description, boolean required) {
        return new ToolParameter(name, "boolean", description, required, null);
    }

    /**
     * 创建一个可选的整数类型参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     */
    public static ToolParameter integerParam(String name, String description) {
        return new ToolParameter(name, "integer", description, false, null);
    }

    /**
     * 创建一个整数类型的参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     * @param required    是否必填
     */
    public static ToolParameter integerParam(String name, String description, boolean required) {
        return new ToolParameter(name, "integer", description, required, null);
    }

    /**
     * 创建一个可选的数值类型参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     */
    public static ToolParameter numberParam(String name, String description) {
        return new ToolParameter(name, "number", description, false, null);
    }

    /**
     * 创建一个数值类型的参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     * @param required    是否必填
     */
    public static ToolParameter numberParam(String name, String description, boolean required) {
        return new ToolParameter(name, "number", description, required, null);
    }

    /**
     * 创建一个可选的字符串类型参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     */
    public static ToolParameter stringParam(String name, String description) {
        return new ToolParameter(name, "string", description, false, null);
    }

    /**
     * 创建一个字符串类型的参数。
     *
     * @param name        参数名称
     * @param description 参数描述
     * @param required    是否必填
     */
    public static ToolParameter stringParam(String name, String description, boolean required) {
        return new ToolParameter(name, "string", description, required, null);
    }

}
