package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * 替身（stand-in）：af-v4 系统的 JSON 工具，这里只有 parseArray
 */
public class JsonTools {

    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }
}
