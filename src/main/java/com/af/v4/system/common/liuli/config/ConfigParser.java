/*
 * Abstract parser for cloud configuration content. build picks a concrete subclass from a
 * configuration type, and each subclass reports its type and turns the source JSON into a parsed
 * JSONObject.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.CRUDFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.JSONConfigParser;

import org.json.JSONObject;

/**
 * 配置解析器
 */
public abstract class ConfigParser {

    /**
     * 根据配置类型创建对应的解析器
     *
     * @param type 配置类型
     * @return 配置解析器
     */
    public static ConfigParser build(LiuLiConfigTypeEnum type) {
        // toType yields null for an unknown name, and that case becomes a 400 ServiceException
        // here instead of a NullPointerException from the switch.
        if (type == null) {
            throw new ServiceException("无法解析配置，因为这个配置类型不存在", 400);
        }
        return switch (type) {
            case JSON -> new JSONConfigParser();
            case CRUD_FORM -> new CRUDFormConfigParser();
        };
    }

    /**
     * 获取解析器对应的配置类型
     *
     * @return 配置类型
     */
    public abstract LiuLiConfigTypeEnum getType();

    /**
     * 解析配置
     *
     * @param source 云端配置内容
     * @return 解析结果
     */
    public abstract JSONObject parse(JSONObject source);
}
