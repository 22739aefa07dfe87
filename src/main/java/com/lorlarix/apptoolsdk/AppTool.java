package com.lorlarix.apptoolsdk;

import java.util.Collections;
import java.util.List;

/**
 * 工具基类。
 * 每个工具承载自己的名称、描述、参数定义和执行逻辑。
 *
 * <h3>使用示例</h3>
 * <pre>{@code
 * AppTool searchTool = new AppTool(
 *     "search_contacts", "搜索联系人",
 *     Arrays.asList(ToolParameter.stringParam("query", "搜索关键词"))
 * ) {
 *     @Override
 *     public ToolResult execute(ToolArguments args) {
 *         String query = args.getString("query");
 *         // 你的搜索逻辑在这里
 *         return ToolResult.success("搜索结果: ...");
 *     }
 * };
 * }</pre>
 *
 * @see AppToolService
 */
public abstract class AppTool {

    private final String name;
    private final String description;
    private final List parameters;

    /**
     * 创建一个工具实例。
     *
     * @param name        工具名称，请求中通过此名称调用工具
     * @param description 工具描述
     * @param parameters  参数定义列表（可选，传 null 表示无参数），使用 List&lt;ToolParameter&gt;
     */
    protected AppTool(String name, String description, List parameters) {
        this.name = name;
        this.description = description;
        this.parameters = parameters == null ? Collections.emptyList() : parameters;
    }

    /**
     * 执行工具逻辑。
     *
     * @param args 工具参数，通过 {@code getString/getInteger} 等方法取值
     * @return 执行结果
     */
    public abstract ToolResult execute(ToolArguments args);

    public String getName() {
        return name;
    }
}
