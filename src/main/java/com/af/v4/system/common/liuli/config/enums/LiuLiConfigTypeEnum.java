/*
 * Names the two configuration types; toType maps a type string to a constant by exact,
 * case-sensitive match and returns null when none matches.
 */
package com.af.v4.system.common.liuli.config.enums;

import java.util.Arrays;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {
    /** JSON配置 */
    JSON("JSON"),
    /** 增删改查表单配置 */
    CRUD_FORM("CRUD_FORM");

    private final String value;

    LiuLiConfigTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LiuLiConfigTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
