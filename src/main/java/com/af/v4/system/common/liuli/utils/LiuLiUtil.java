/*
 * Resolves the configuration cloud's base URL from Redis and calls the cloud's version-check
 * endpoint. getCloudUrl stores a default URL the first time the key is empty, and updateCloudUrl
 * overwrites it. Both the version check here and the config service build their request paths on
 * whatever value is current.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class LiuLiUtil {

    private static final String CLOUD_URL_KEY = "LiuLiConfigCache@CloudUrl";
    private static final String DEFAULT_CLOUD_URL = "http://config-cloud.example:31039";
    private static final String CHECK_V4_VERSION_PATH = "/liuli/logic/checkV4Version";

    private final RedisService redisService;

    public LiuLiUtil(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * 判断V4管理端是是否支持当前版本，并返回相关信息
     *
     * @param version 版本号
     * @return 判断结果
     */
    public JSONObject checkV4Version(String version) {
        String requestPath = getCloudUrl() + CHECK_V4_VERSION_PATH;
        // The response body is parsed directly as JSON, so a body that is not JSON makes the
        // JSONObject constructor throw.
        return new JSONObject(RestTools.post(requestPath, new JSONObject().put("version", version)));
    }

    /**
     * 获取云端URL
     *
     * @return 云端URL
     */
    public String getCloudUrl() {
        JSONObject url = (JSONObject) redisService.get(CLOUD_URL_KEY);
        String cloudUrl;
        // The first read with an empty key stores the default, so later reads see that same value
        // until updateCloudUrl replaces it.
        if (url == null) {
            cloudUrl = DEFAULT_CLOUD_URL;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cloudUrl", cloudUrl);
            redisService.set(CLOUD_URL_KEY, jsonObject);
        } else {
            cloudUrl = url.getString("cloudUrl");
        }
        return cloudUrl;
    }

    /**
     * 更新云端URL
     *
     * @param cloudUrl 云端URL
     */
    public void updateCloudUrl(String cloudUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUrl", cloudUrl);
        // The stored shape, an object with a cloudUrl field, must match what getCloudUrl reads
        // back.
        redisService.lock(CLOUD_URL_KEY, () -> redisService.set(CLOUD_URL_KEY, jsonObject));
    }

}
