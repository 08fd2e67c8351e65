/*
 * Lists the table column slot types by their string values; toType resolves a value by exact,
 * case-sensitive match, so "datetime" gives null.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 表格列插槽类型
 */
public enum SlotTypeEnum {
    /** 操作 */
    ACTION("action"),
    /** 超出省略 */
    ELLIPSIS("ellipsis"),
    /** 日期时间 */
    DATE_TIME("dateTime"),
    /** 徽标 */
    BADGE("badge");

    private final String value;

    SlotTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SlotTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
