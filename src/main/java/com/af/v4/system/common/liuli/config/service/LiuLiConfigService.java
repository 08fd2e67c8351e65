/*
 * Fetches named configuration objects for the running application and caches each parsed result in
 * Redis under "LiuLiConfigCache@" plus the name. On a cache miss, get checks the cache again
 * inside a Redis lock callback. If the entry is still missing, it posts the tenant, application
 * name, environment and config name to the cloud endpoint. It then parses the returned content
 * according to its declared type and caches the result. removeCache deletes the same key, so the
 * next get reloads from the cloud.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {

    private final static String GET_CONFIG_PATH = "/liuli/logic/getConfigByClient";

    private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);

    private final LiuLiUtil liuLiUtil;

    private final RedisService redisService;

    private final ApplicationUtils applicationUtils;

    public LiuLiConfigService(LiuLiUtil liuLiUtil,
                              RedisService redisService,
                              ApplicationUtils applicationUtils) {

        this.liuLiUtil = liuLiUtil;
        this.redisService = redisService;
        this.applicationUtils = applicationUtils;
    }

    /**
     * 获取配置
     *
     * @param configName 配置名称
     * @return 配置信息
     */
    public JSONObject get(String configName) {
        return get(configName, false);
    }

    /**
     * 获取配置
     *
     * @param configName 配置名称
     * @param isThrowExceptionOnConfigNotFound 配置不存在时是否需要抛出异常
     * @return 配置信息
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        final String configRedisKey = "LiuLiConfigCache@" + configName;
        // The holder is an AtomicReference because the lock lambda must write the result back, and
        // it cannot assign to a local variable directly.
        AtomicReference<JSONObject> config = new AtomicReference<>((JSONObject) redisService.get(configRedisKey));
        if (config.get() == null) {
            redisService.lock(configRedisKey, () -> {
                // The cache is read again inside the lock because another caller may have filled
                // it while this one waited, which avoids a second cloud request.
                config.set((JSONObject) redisService.get(configRedisKey));
                if (config.get() == null) {
                    R<JSONObject> result = getConfigByRequest(configName);
                    // Only code 200 counts as found; any other code takes the not-found branch,
                    // which throws or logs depending on the flag.
                    if (result.getCode() == 200) {
                        JSONObject data = result.getData();
                        JSONObject value = data.getJSONObject("content");
                        // The declared type selects the parser, so the same content can become
                        // differently shaped JSONObjects depending on its type.
                        LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                        JSONObject configObj = ConfigParser.build(type).parse(value);
                        redisService.set(configRedisKey, configObj);
                        config.set(configObj);
                    } else {
                        if(isThrowExceptionOnConfigNotFound) {
                            throw new ServiceException(result.getMsg(), result.getCode());
                        } else {
                            LOGGER.warn("获取配置失败，相关信息：" + result);
                            // Nothing is cached on failure, so every later get for this name
                            // retries the cloud request.
                            config.set(null);
                        }
                    }
                }
            });
        }

        // This is null when the cloud call failed and the flag was false.
        return config.get();
    }

    /**
     * 向云端发送请求
     *
     * @param configName 配置名称
     * @return 请求结果
     */
    private R<JSONObject> getConfigByRequest(String configName) {
        // 常量定义
        final String tenantUUID = (String) redisService.get("System@tenantUUID");

        // 构造参数
        JSONObject jsonObject = new JSONObject();
        // The tenant UUID is read from the Redis key System@tenantUUID; if it is absent,
        // org.json's put with a null value leaves the field out of the request.
        jsonObject.put("tenantUUID", tenantUUID);
        jsonObject.put("namespaceName", applicationUtils.getApplicationName());
        jsonObject.put("environment", applicationUtils.getEnvType().getValue());
        jsonObject.put("configName", configName);

        // 发送请求
        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        // The base URL is resolved through LiuLiUtil on each request, so a URL changed with
        // updateCloudUrl takes effect on the next call.
        String cloudConfig = RestTools.post(requestPath, jsonObject);

        // 组装返回值
        return R.build(new JSONObject(cloudConfig));
    }

    /**
     * 删除缓存
     *
     * @param configName 配置名
     */
    public void removeCache(String configName) {
        // This must match the key format built in get, or a different entry would be cleared.
        final String configRedisKey = "LiuLiConfigCache@" + configName;
        redisService.lock(configRedisKey, () -> {
            redisService.delete(configRedisKey);
        });
    }

}
