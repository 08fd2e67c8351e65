package com.af.v4.system.common.redis;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：af-v4 系统的 Redis 服务，基于 Redisson 连接真实的 Redis（地址取自属性 redis.address）。
 * 值以 JSON 文本保存，读取时对象得到新的 JSONObject，字符串得到字符串
 */
@Component
public class RedisService implements DisposableBean {

    private final RedissonClient client;

    public RedisService(Environment environment) {
        Config config = new Config();
        config.useSingleServer().setAddress(environment.getProperty("redis.address", "redis://127.0.0.1:6379"));
        this.client = Redisson.create(config);
    }

    public Object get(String key) {
        String text = client.<String>getBucket(key, StringCodec.INSTANCE).get();
        return text == null ? null : new JSONTokener(text).nextValue();
    }

    public void set(String key, Object value) {
        client.<String>getBucket(key, StringCodec.INSTANCE).set(JSONObject.valueToString(value));
    }

    public void delete(String key) {
        client.getBucket(key).delete();
    }

    /**
     * 加分布式锁执行，锁名与值的键分开，避免锁覆盖值
     */
    public void lock(String key, Runnable runnable) {
        RLock lock = client.getLock("LOCK@" + key);
        lock.lock();
        try {
            runnable.run();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void destroy() {
        client.shutdown();
    }
}
