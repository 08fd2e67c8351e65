/*
 * Lists form item types by the string stored in a column's formType. FormBuildUtil.getFormType
 * resolves that string through toType, which returns null for unknown strings, and uses input when
 * formType is absent.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 表单项类型
 */
public enum FormTypeEnum {
    /** 输入框 */
    INPUT("input"),
    /** 选择框 */
    SELECT("select"),
    /** 日期选择 */
    DATE_PICKER("datePicker"),
    /** 文件上传 */
    FILE("file"),
    /** 图片上传 */
    IMAGE("image");

    private final String value;

    FormTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static FormTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
