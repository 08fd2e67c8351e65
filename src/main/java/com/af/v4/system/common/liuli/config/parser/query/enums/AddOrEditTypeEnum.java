/*
 * Lists how a column takes part in add and edit forms, keyed by camel-case strings; toType returns
 * null for an unknown or null string.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 新增/修改场景类型
 */
public enum AddOrEditTypeEnum {
    /** 新增和修改 */
    ALL("all"),
    /** 不参与新增和修改 */
    NO("no"),
    /** 静默新增 */
    SILENCE_ADD("silenceAdd");

    private final String value;

    AddOrEditTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AddOrEditTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
