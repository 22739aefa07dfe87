/*
 * Turns a JSON list of method descriptions read from assets into AppTool objects that call those
 * methods by reflection. onCreateTools reads the asset. createTool parses each entry into
 * ParamSpec trees and a ToolParameter schema, finds the method by name and parameter count, picks
 * a target instance, and wraps them in a ReflectiveTool. On execute, ReflectiveTool places each
 * argument at its spec's index and deserializes arrays and nested objects into Java arrays, lists
 * or POJOs. It fills unmapped parameters whose type is assignable to Context with the service.
 * Failures while loading or invoking are logged and become a skipped tool or an error result.
 */
package com.lorlarix.apptoolsdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注解驱动的工具服务基类
 * <p>
 * 运行时从 assets 读取注解处理器生成的 app_tools.json，
 * 并为其中描述的每个方法创建反射调用代理。
 */
public abstract class AnnotatedToolService extends AppToolService {

    private static final String TAG = "AnnotatedToolService";

    /** 生成的 JSON 在 assets 中的文件名 */
    private static final String TOOLS_JSON = "app_tools.json";

    /**
     * 反射调用工具：通过 JSON 中的类名/方法名/参数规格，
     * 用反射调用用户注解标记的方法。
     */
    private class ReflectiveTool extends AppTool {
        /**
         * Resolved once at load time with setAccessible already called, so each execute can invoke
         * it directly.
         */
        private final Method method;
        /**
         * Receiver passed to invoke; it may be this service itself, as decided by
         * instantiateTarget.
         */
        private final Object target;
        /**
         * Top-level specs only; each spec's index maps one JSON argument to a method parameter
         * position.
         */
        private final List<ParamSpec> params;
        /**
         * Length of the argument array; it equals the method's parameter count because findMethod
         * matched on that count.
         */
        private final int paramCount;

        ReflectiveTool(String name, String description, List<ToolParameter> schema,
                       Method method, Object target, List<ParamSpec> params, int paramCount) {
            super(name, description, schema);
            this.method = method;
            this.target = target;
            this.params = params;
            this.paramCount = paramCount;
        }

        @Override
        public ToolResult execute(ToolArguments arguments) {
            // Any exception from building arguments or invoking ends in an error result. For an
            // InvocationTargetException, the cause holds the method's own exception, so its
            // message is reported instead of the wrapper's.
            try {
                Object[] methodArgs = buildArgs(arguments);
                Object result = method.invoke(target, methodArgs);
                if (result instanceof ToolResult) {
                    return (ToolResult) result;
                }
                // A method returning anything else, including null, yields an error even though it
                // ran.
                return ToolResult.error("方法返回类型不是 AppResult");
            } catch (Exception e) {
                Log.e(TAG, "反射调用 " + method.getName() + " 失败", e);
                Throwable root = e.getCause() != null ? e.getCause() : e;
                return ToolResult.error("执行异常: " + root.getMessage());
            }
        }

        /** 构建方法调用参数列表，未声明的参数位置若为 Context 则填入服务本身 */
        private Object[] buildArgs(ToolArguments arguments) {
            // Positions never set stay null, and invoke rejects null for a primitive parameter
            // with an exception that execute catches.
            Object[] methodArgs = new Object[paramCount];
            Class<?>[] paramTypes = method.getParameterTypes();
            boolean[] filled = new boolean[paramCount];

            for (ParamSpec p : params) {
                // Specs with the default index -1, or an index beyond the method's arity, are
                // skipped rather than failing the call.
                if (p.index < 0 || p.index >= paramCount) continue;
                filled[p.index] = true;
                methodArgs[p.index] = readArg(arguments, p, paramTypes[p.index]);
            }

            // Second pass example: for a method (Context, String) with one spec at index 1,
            // position 0 stays unfilled and receives the service.
            for (int i = 0; i < paramCount; i++) {
                if (filled[i]) continue;
                methodArgs[i] = resolveContextArg(paramTypes[i]);
            }
            return methodArgs;
        }

        private Object readArg(ToolArguments arguments, ParamSpec p, Class<?> javaType) {
            // Absence is checked before the type switch, so no typed getter runs for a missing
            // field and the position stays null.
            if (!arguments.hasField(p.name)) return null;
            switch (p.type) {
                case "string":
                    return arguments.getString(p.name);
                case "integer":
                    // The declared Java type picks between a long and an int read, so a long
                    // parameter is not narrowed to int.
                    if (javaType == long.class || javaType == Long.class)
                        return arguments.getLong(p.name);
                    return arguments.getInteger(p.name);
                case "number":
                    // Float parameters are read as double and narrowed with floatValue; a null
                    // double stays null instead of being unboxed.
                    if (javaType == float.class || javaType == Float.class) {
                        Double value = arguments.getDouble(p.name);
                        return value != null ? value.floatValue() : null;
                    }
                    return arguments.getDouble(p.name);
                case "boolean":
                    return arguments.getBoolean(p.name);
                case "array":
                    return parseArray(arguments.getArray(p.name), p, javaType);
                case "object":
                    return parseObject(arguments.getObject(p.name), p);
                default:
                    // Unknown type strings fall back to reading the value as a string.
                    return arguments.getString(p.name);
            }
        }

        /**
         * 将 JSON 数组反序列化为 Java 列表或数组
         * <p>
         * javaType 为 T[] 时返回 new T[size]，否则返回 ArrayList
         */
        private Object parseArray(JSONArray arr, ParamSpec p, Class<?> javaType) {
            // Without an items spec the element type is unknown, so the whole parameter becomes
            // null.
            if (arr == null || p.items == null) return null;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                Object item = parseArrayElement(arr, i, p.items);
                // Null elements are dropped, so the result can be shorter than the JSON array; for
                // example, three objects with one failing give size 2.
                if (item != null) list.add(item);
            }
            // For array parameters the list is copied into a typed array; Array.set unboxes values
            // for primitive component types such as int[].
            if (javaType.isArray()) {
                Class<?> componentType = javaType.getComponentType();
                Object array = Array.newInstance(componentType, list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(array, i, list.get(i));
                }
                return array;
            }
            return list;
        }

        private Object parseArrayElement(JSONArray arr, int position, ItemSpec items) {
            try {
                switch (items.type) {
                    case "string":
                        // The opt getters do not throw for an in-range position; values that
                        // cannot be converted read as 0 or false.
                        return arr.optString(position);
                    case "integer":
                        return arr.optInt(position);
                    case "number":
                        return arr.optDouble(position);
                    case "boolean":
                        return arr.optBoolean(position);
                    case "object":
                        JSONObject obj = arr.optJSONObject(position);
                        if (obj != null && items.className != null && items.params != null) {
                            // A throwaway spec built from the item's class and field specs lets
                            // element objects reuse parseObject, which reads only its className
                            // and params.
                            ParamSpec syntheticParam = new ParamSpec(
                                    "", "object", false, -1,
                                    items.className, null, items.params, null);
                            return parseObject(obj, syntheticParam);
                        }
                        return null;
                    default:
                        return arr.optString(position);
                }
            } catch (Exception e) {
                // A failing element is logged and then dropped by parseArray instead of aborting
                // the whole array.
                Log.w(TAG, "反序列化数组元素失败: index=" + position, e);
                return null;
            }
        }

        /**
         * 将 JSON 对象反序列化为 POJO 实例
         * <p>
         * 使用 className 和内嵌 params 构建 POJO，
         * 字段通过反射赋值，嵌套类型递归处理。
         */
        private Object parseObject(JSONObject obj, ParamSpec p) {
            // Requires a no-argument constructor on the named class; any reflective failure turns
            // the whole object into null.
            if (obj == null || p.className == null || p.params == null) return null;
            try {
                Class<?> clazz = Class.forName(p.className);
                Object instance = clazz.getDeclaredConstructor().newInstance();
                for (ParamSpec f : p.params) {
                    // fieldName ties a JSON key to a Java field; specs without it, or keys missing
                    // from the JSON, are skipped and leave the constructor's value.
                    if (f.fieldName == null || !obj.has(f.name)) continue;
                    Field field = findField(clazz, f.fieldName);
                    if (field == null) {
                        Log.w(TAG, "未找到字段: " + clazz.getSimpleName() + "." + f.fieldName);
                        continue;
                    }
                    // Needed because getDeclaredField can return private fields.
                    field.setAccessible(true);
                    Object value = parseValue(obj, f, field.getType());
                    // Null results are not written, so an explicit JSON null keeps the field's
                    // existing value and no null is set into a primitive field.
                    if (value != null) field.set(instance, value);
                }
                return instance;
            } catch (Exception e) {
                Log.e(TAG, "反序列化对象失败: " + p.className, e);
                return null;
            }
        }

        /**
         * 从 JSON 对象中读取字段值（简单类型直接读取，复杂类型递归反序列化）
         */
        private Object parseValue(JSONObject obj, ParamSpec f, Class<?> fieldType) {
            // JSON null is filtered here, unlike in readArg, so the branches below only see
            // present, non-null values.
            if (!obj.has(f.name) || obj.isNull(f.name)) return null;
            switch (f.type) {
                case "string":
                    return obj.optString(f.name, null);
                case "integer":
                    if (fieldType == long.class || fieldType == Long.class)
                        return obj.optLong(f.name);
                    return obj.optInt(f.name);
                case "number":
                    if (fieldType == float.class || fieldType == Float.class)
                        return (float) obj.optDouble(f.name);
                    return obj.optDouble(f.name);
                case "boolean":
                    return obj.optBoolean(f.name);
                case "array":
                    return parseArray(obj.optJSONArray(f.name), f, fieldType);
                case "object":
                    return parseObject(obj.optJSONObject(f.name), f);
                default:
                    return obj.optString(f.name, null);
            }
        }

        /** 递归向上查找字段（含父类） */
        private Field findField(Class<?> clazz, String fieldName) {
            // Walks upward from the given class and stops before Object, so the nearest
            // declaration wins when a subclass hides a superclass field.
            while (clazz != null && clazz != Object.class) {
                try {
                    return clazz.getDeclaredField(fieldName);
                } catch (NoSuchFieldException ignored) {}
                clazz = clazz.getSuperclass();
            }
            return null;
        }

        private Object resolveContextArg(Class<?> type) {
            // Any type assignable to Context receives this service; every other unmapped type gets
            // null.
            if (Context.class.isAssignableFrom(type)) return AnnotatedToolService.this;
            return null;
        }
    }

    // ---- 内部数据类 ----

    private static class ParamSpec {
        /**
         * name is the JSON key in the arguments or in the enclosing object; type is the JSON type
         * string that selects the read branch.
         */
        final String name;
        final String type;
        /**
         * Only passed into the ToolParameter schema; argument reading does not check it.
         */
        final boolean required;
        /**
         * Method parameter position for top-level specs; -1 when the JSON omits it, which
         * buildArgs skips.
         */
        final int index;
        /**
         * className and params describe a nested object to build; fieldName names the Java field
         * this spec fills inside its enclosing object.
         */
        final String className;
        final String fieldName;
        final List<ParamSpec> params;
        /**
         * Element spec for arrays; when it is null, parseArray returns null.
         */
        final ItemSpec items;

        ParamSpec(String name, String type, boolean required, int index,
                  String className, String fieldName, List<ParamSpec> params, ItemSpec items) {
            this.name = name;
            this.type = type;
            this.required = required;
            this.index = index;
            this.className = className;
            this.fieldName = fieldName;
            this.params = params;
            this.items = items;
        }
    }

    /**
     * Describes array elements: a type string, plus the class and field specs used to build each
     * element when the elements are objects.
     */
    private static class ItemSpec {
        final String type;
        final String className;
        final List<ParamSpec> params;

        ItemSpec(String type, String className, List<ParamSpec> params) {
            this.type = type;
            this.className = className;
            this.params = params;
        }
    }

    // ---- 模板方法 ----

    @Override
    protected List<AppTool> onCreateTools() {
        // A JSON syntax error, or a non-object entry, discards every tool. A single entry that
        // createTool cannot resolve is dropped on its own.
        String json = readToolsJson();
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                List<AppTool> tools = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    AppTool tool = createTool(arr.getJSONObject(i));
                    if (tool != null) tools.add(tool);
                }
                Log.i(TAG, "从注解加载了 " + tools.size() + " 个工具");
                return tools;
            } catch (Exception e) {
                Log.e(TAG, "解析 app_tools.json 失败", e);
            }
        } else {
            Log.e(TAG, "未找到 app_tools.json，请确认已添加 apptoolsdk-compiler 注解处理器依赖");
        }
        // Reached when the asset is missing or parsing fails; the returned empty list is
        // immutable.
        return Collections.emptyList();
    }

    // ---- 核心流程 ----

    private AppTool createTool(JSONObject obj) {
        try {
            // The required keys name, method, class, paramCount and params throw JSONException
            // when absent, and the catch turns that into a skipped tool.
            String name = obj.getString("name");
            String description = getDescription(obj);
            String methodName = obj.getString("method");
            String className = obj.getString("class");
            int paramCount = obj.getInt("paramCount");

            JSONArray paramsArr = obj.getJSONArray("params");
            List<ParamSpec> paramSpecs = new ArrayList<>();
            List<ToolParameter> schema = new ArrayList<>();
            // Each spec also yields one schema entry, so the schema lists the top-level params in
            // JSON order.
            for (int i = 0; i < paramsArr.length(); i++) {
                JSONObject p = paramsArr.getJSONObject(i);
                ParamSpec spec = parseParamSpec(p);
                paramSpecs.add(spec);
                schema.add(createParam(spec.name, spec.type, getDescription(p), spec.required));
            }

            // Loaded by name through this class's loader; an unknown class ends in the catch.
            Class<?> targetClass = Class.forName(className);
            // Matching uses name and count only, so among overloads with equal arity, whichever
            // getDeclaredMethods lists first is used.
            Method method = findMethod(targetClass, methodName, paramCount);
            if (method == null) {
                Log.e(TAG, "未找到方法: " + className + "." + methodName + "(" + paramCount + " params)");
                return null;
            }
            // Allows private and package-private methods to be invoked later.
            method.setAccessible(true);

            // Resolved once, so every execution of this tool shares the same instance.
            Object target = instantiateTarget(targetClass);
            if (target == null) {
                Log.e(TAG, "无法创建目标对象: " + className);
                return null;
            }

            return new ReflectiveTool(name, description, schema, method, target,
                    paramSpecs, paramCount);
        } catch (Exception e) {
            Log.e(TAG, "创建工具失败: " + obj.optString("name", "?"), e);
            return null;
        }
    }

    // ---- 辅助方法 ----

    /** 根据 JSON 类型字符串和参数信息创建 ToolParameter */
    private ToolParameter createParam(String name, String type, String description, boolean required) {
        // Known types select the matching factory and pass required only when it is true; other
        // types, such as array or object, are exposed as string parameters.
        switch (type) {
            case "integer":
                return required ? ToolParameter.integerParam(name, description, true)
                        : ToolParameter.integerParam(name, description);
            case "number":
                return required ? ToolParameter.numberParam(name, description, true)
                        : ToolParameter.numberParam(name, description);
            case "boolean":
                return required ? ToolParameter.booleanParam(name, description, true)
                        : ToolParameter.booleanParam(name, description);
            case "string":
                return required ? ToolParameter.stringParam(name, description, true)
                        : ToolParameter.stringParam(name, description);
            default:
                return ToolParameter.stringParam(name, description, required);
        }
    }

    /** 递归查找方法（支持父类） */
    private Method findMethod(Class<?> clazz, String methodName, int paramCount) {
        // Checks each class's declared methods from the given class upward, so a subclass override
        // is found before the superclass version; Object's methods are never matched.
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == paramCount) {
                return m;
            }
        }
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null && superClass != Object.class) {
            return findMethod(superClass, methodName, paramCount);
        }
        return null;
    }

    /** 从 assets 中读取生成的 JSON */
    private String readToolsJson() {
        // Returns null on any I/O failure, including a missing asset; lines are joined without
        // newlines, which JSON tolerates because line breaks are only whitespace there.
        try {
            InputStream is = getAssets().open(TOOLS_JSON);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "读取 " + TOOLS_JSON + " 失败", e);
            return null;
        }
    }

    /** 根据运行时 Locale 取描述：当前语言优先，其次中文，再取第一个可用 */
    private String getDescription(JSONObject obj) {
        // Example: with locale language en and keys zh and ja, en is missing so zh is returned;
        // without zh, the first key in iteration order is used.
        JSONObject descriptions = obj.optJSONObject("descriptions");
        if (descriptions != null) {
            String lang = Locale.getDefault().getLanguage();
            if (descriptions.has(lang)) return descriptions.optString(lang);
            if (descriptions.has("zh")) return descriptions.optString("zh");
            Iterator<String> it = descriptions.keys();
            if (it.hasNext()) return descriptions.optString(it.next());
        }
        // Fallback to the plain description key, or an empty string when that is absent or the
        // descriptions object is empty.
        return obj.optString("description", "");
    }

    /** 解析单个参数规格的 JSON 对象 */
    private ParamSpec parseParamSpec(JSONObject p) throws JSONException {
        // name and type are mandatory; required defaults to false and index to -1. class, field,
        // params and items are read only when present, and params and items recurse for nested
        // objects and array elements.
        return new ParamSpec(
                p.getString("name"),
                p.getString("type"),
                p.optBoolean("required", false),
                p.optInt("index", -1),
                p.has("class") ? p.getString("class") : null,
                p.has("field") ? p.getString("field") : null,
                p.has("params") ? parseParamSpecArray(p.getJSONArray("params")) : null,
                p.has("items") ? parseItemSpec(p.getJSONObject("items")) : null);
    }

    /** 解析 ItemSpec */
    private ItemSpec parseItemSpec(JSONObject o) throws JSONException {
        // The element type is mandatory; class and params matter only for object elements.
        return new ItemSpec(
                o.getString("type"),
                o.has("class") ? o.getString("class") : null,
                o.has("params") ? parseParamSpecArray(o.getJSONArray("params")) : null);
    }

    /** 解析 ParamSpec JSON 数组（递归用） */
    private List<ParamSpec> parseParamSpecArray(JSONArray arr) throws JSONException {
        // Mutually recursive with parseParamSpec, so nesting follows the JSON to any depth.
        List<ParamSpec> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(parseParamSpec(arr.getJSONObject(i)));
        }
        return list;
    }

    /** 实例化目标对象：优先复用服务本身，其次无参构造，最后 Context 构造 */
    private Object instantiateTarget(Class<?> targetClass) {
        // When the service is an instance of the target class, for example when the annotated
        // methods live in the service subclass, the running service is reused.
        if (targetClass.isAssignableFrom(getClass())) {
            return this;
        }
        try {
            // getDeclaredConstructor also finds non-public constructors, but without setAccessible
            // a private one throws and the Context constructor is tried next.
            return targetClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            try {
                return targetClass.getDeclaredConstructor(Context.class)
                        .newInstance(AnnotatedToolService.this);
            } catch (Exception ignored) {
                // Null when neither constructor works; createTool then skips the tool.
                return null;
            }
        }
    }
}
