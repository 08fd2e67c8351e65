package com.af.v4.system.common.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 替身（stand-in）：af-v4 系统的通用工具，这里只有 union
 */
public class CommonTools {

    /**
     * 把数组拼成SQL列表 'a','b'，值中的单引号会被转义
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        for (Object item : array) {
            joiner.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return joiner.toString();
    }
}
