package com.af.v4.system.common.core.utils;

import java.util.Arrays;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：af-v4 系统的应用信息工具，应用名取自 spring.application.name，环境取自激活的 profile（默认 dev）
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    public String getApplicationName() {
        return environment.getProperty("spring.application.name");
    }

    public EnvType getEnvType() {
        String[] profiles = environment.getActiveProfiles();
        EnvType envType = EnvType.toType(profiles.length == 0 ? null : profiles[0]);
        return envType == null ? EnvType.DEV : envType;
    }

    /**
     * 环境类型
     */
    public enum EnvType {
        DEV("dev"),
        TEST("test"),
        PROD("prod");

        private final String value;

        EnvType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static EnvType toType(String value) {
            return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
        }
    }
}
