/*
 * Holds one join type whose value is the SQL phrase LEFT OUTER JOIN itself, so toType matches only
 * that exact uppercase text.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 表关联类型
 */
public enum JoinTypeEnum {
    /** 左外连接 */
    LEFT_OUT_JOIN("LEFT OUTER JOIN");

    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static JoinTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
