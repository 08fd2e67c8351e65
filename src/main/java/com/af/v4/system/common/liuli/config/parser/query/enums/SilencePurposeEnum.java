/*
 * Holds the single purpose customize for silent-add fields; toType returns CUSTOMIZE only for the
 * exact string customize and null otherwise.
 */
package com.af.v4.system.common.liuli.config.parser.query.enums;

import java.util.Arrays;

/**
 * 静默新增场景的字段用途
 */
public enum SilencePurposeEnum {
    /** 自定义 */
    CUSTOMIZE("customize");

    private final String value;

    SilencePurposeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SilencePurposeEnum toType(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
