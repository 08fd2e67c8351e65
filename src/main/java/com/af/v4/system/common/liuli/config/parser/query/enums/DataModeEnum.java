/*
 * Pairs each data-mode string with a five-flag DataMode. ALL passes true in every position, and
 * each other mode passes true in exactly one position, in the order the constants are declared:
 * QUERY_FORM first through SQL_QUERY_CONDITION fifth. toType finds a mode by its exact string and
 * otherwise yields null.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import com.af.v4.system.common.liuli.config.parser.query.DataMode;

import java.util.Arrays;

/**
 * 数据模式
 */
public enum DataModeEnum {
    /** 全部模式 */
    ALL("all", new DataMode(true, true, true, true, true)),
    /** 仅查询表单 */
    QUERY_FORM("queryForm", new DataMode(true, false, false, false, false)),
    /** 仅表格 */
    TABLE("table", new DataMode(false, true, false, false, false)),
    /** 仅新增/编辑表单 */
    ADD_OR_EDIT_FORM("addOrEditForm", new DataMode(false, false, true, false, false)),
    /** 仅sql查询子项 */
    SQL_QUERY_ITEM("sqlQueryItem", new DataMode(false, false, false, true, false)),
    /** 仅sql查询条件 */
    SQL_QUERY_CONDITION("sqlQueryCondition", new DataMode(false, false, false, false, true));

    private final String value;

    /**
     * Built once per constant, so every lookup of the same mode returns the same DataMode
     * instance.
     */
    private final DataMode dataMode;

    DataModeEnum(String value, DataMode dataMode) {
        this.value = value;
        this.dataMode = dataMode;
    }

    public String getValue() {
        return value;
    }

    public DataMode getDataMode() {
        return dataMode;
    }

    public static DataModeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
