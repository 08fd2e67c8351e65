package com.af.v4.system.common.liuli.config.parser.query.utils;

/**
 * @description 配置解析辅助工具类
 */
public class ConfigUtil {

    /**
     * 规范配置中的键或SQL片段：去掉首尾空白，并把换行、制表符、连续空格等空白都合并为一个空格
     *
     * @param key 配置中的键或SQL片段
     * @return 规范后的内容
     */
    public static String parseKey(String key) {
        return key.trim().replaceAll("\\s+", " ");
    }
}
