/*
 * Maps the left and right fixed-column strings of a table to constants; toType returns null for
 * anything else, including "Left".
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 表格固定列类型
 */
public enum ColumnFixedTypeEnum {
    /** 固定在左侧 */
    LEFT("left"),
    /** 固定在右侧 */
    RIGHT("right");

    private final String value;

    ColumnFixedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ColumnFixedTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
