/*
 * Maps query operator strings to constants. The comparison constants use the SQL symbol as their
 * value, and the like, in and between variants use words. toType looks up by exact match and
 * returns null when nothing matches.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 查询类型
 */
public enum QueryTypeEnum {
    /** 等于 */
    EQUALS("="),
    /** 不等于 */
    NO_EQUALS("!="),
    /** 小于 */
    LESS_THAN("<"),
    /** 小于等于 */
    LESS_THAN_EQUALS("<="),
    /** 大于 */
    GREATER_THAN(">"),
    /** 大于等于 */
    GREATER_THAN_EQUALS(">="),
    /** 全模糊 */
    INNER_LIKE("like"),
    /** 左模糊 */
    LEFT_LIKE("leftLike"),
    /** 右模糊 */
    RIGHT_LIKE("rightLike"),
    /** 包含 */
    IN("in"),
    /** 不包含 */
    NOT_IN("notIn"),
    /** 区间 */
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static QueryTypeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }

    /**
     * True only for a string exactly equal to one of the values, e.g. ">=" but not "=>" or "LIKE".
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }
}
