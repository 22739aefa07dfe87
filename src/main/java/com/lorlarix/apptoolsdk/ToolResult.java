package com.lorlarix.apptoolsdk;

/**
 * 工具执行结果。
 * 包含结果文本和错误标记。
 */
public class ToolResult {

    private final String text;
    private final boolean isError;

    /**
     * 私有构造器，请使用静态工厂方法创建。
     *
     * @param text    结果文本内容
     * @param isError 是否为错误结果
     */
    private ToolResult(String text, boolean isError) {
        this.text = text;
        this.isError = isError;
    }

    /**
     * 创建一个错误文本结果。
     *
     * @param text 错误信息
     */
    public static ToolResult error(String text) {
        return new ToolResult(text, true);
    }

    /**
     * 创建一个成功的文本结果。
     *
     * @param text 结果文本
     */
    public static ToolResult success(String text) {
        return new ToolResult(text, false);
    }

    public String getText() {
        return text;
    }

    public boolean isError() {
        return isError;
    }
}
