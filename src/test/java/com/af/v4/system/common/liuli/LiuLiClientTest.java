/*
 * Integration tests that start LiuLiCloudServer on a free local port, serving JSON files from a
 * temporary folder, then boot a Spring context that scans com.af.v4.system.common and drive
 * LiuLiConfigService and LiuLiUtil against Redis through RedisService. Before each test, the cache
 * entries named "LiuLiConfigCache@" plus each config name used here are deleted, and the cloud URL
 * is pointed back at the local server, so no test sees another's cache or URL. A test publishes a
 * config by copying a file from example/configs into the served folder.
 */
package com.af.v4.system.common.liuli;

import com.af.v4.liuli.cloud.LiuLiCloudServer;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.redis.RedisService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 像应用一样扫描本模块，连接本机 Redis 和配置中心替身
 */
class LiuLiClientTest {

    @TempDir
    static Path configFolder;

    private static HttpServer cloud;

    private static String cloudUrl;

    private static AnnotationConfigApplicationContext context;

    private static LiuLiConfigService service;

    private static LiuLiUtil liuLiUtil;

    private static RedisService redisService;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS pick a free port, which the next line reads back. "3.2.0" is the
        // lowest version that the checkV4Version endpoint accepts, and checkV4VersionAsksTheCloud
        // relies on it.
        cloud = LiuLiCloudServer.start(0, configFolder, "3.2.0");
        cloudUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();
        // Scanning the whole common package picks up RedisService too. It connects to
        // redis.address or to a local default, so a running Redis is needed.
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common");
        service = context.getBean(LiuLiConfigService.class);
        liuLiUtil = context.getBean(LiuLiUtil.class);
        redisService = context.getBean(RedisService.class);
    }

    @AfterAll
    static void stop() {
        // Closing the context calls RedisService.destroy, which shuts down its Redisson client.
        context.close();
        cloud.stop(0);
    }

    @BeforeEach
    void clearRedis() {
        // Only these four names are cleared. A test using another config name could read a value
        // cached by an earlier run.
        for (String name : List.of("app_setting", "user_crud", "missing", "bad_type")) {
            redisService.delete("LiuLiConfigCache@" + name);
        }
        // cloudUrlIsKeptInRedisWithItsDefault overwrites the stored URL, so it is restored before
        // every test.
        liuLiUtil.updateCloudUrl(cloudUrl);
    }

    private static JSONObject publish(String name) throws IOException {
        Path file = configFolder.resolve(name + ".json");
        // REPLACE_EXISTING lets several tests publish the same name. The returned object is the
        // file as published, so a test can edit it and write it back.
        Files.copy(Path.of("example/configs", name + ".json"), file, StandardCopyOption.REPLACE_EXISTING);
        return new JSONObject(Files.readString(file));
    }

    @Test
    void getReturnsJsonConfigAsItIs() throws IOException {
        JSONObject content = publish("app_setting").getJSONObject("content");
        assertTrue(content.similar(service.get("app_setting")));
    }

    @Test
    void getParsesCrudConfigAndLaterCallsComeFromRedis() throws IOException {
        publish("user_crud");
        JSONObject config = service.get("user_crud");
        assertTrue(config.getString("querySql").startsWith("SELECT \n\tu.id AS \"u_id\","));
        // Without the file the server answers 404, so the second, equal result can only come from
        // the Redis cache.
        Files.delete(configFolder.resolve("user_crud.json"));
        assertTrue(config.similar(service.get("user_crud")));
    }

    @Test
    void removeCacheMakesGetAskTheCloudAgain() throws IOException {
        JSONObject source = publish("app_setting");
        service.get("app_setting");
        source.getJSONObject("content").put("pageSize", 50);
        Files.writeString(configFolder.resolve("app_setting.json"), source.toString());
        // The first get cached content with pageSize 20, so the rewritten file is not read until
        // removeCache drops that entry.
        assertEquals(20, service.get("app_setting").getInt("pageSize"));
        service.removeCache("app_setting");
        assertEquals(50, service.get("app_setting").getInt("pageSize"));
    }

    @Test
    void configTheCloudCannotServe() throws IOException {
        // With no file, the server replies with code 404. Plain get is expected to return null,
        // while get with true throws a ServiceException carrying that code and a message with the
        // name.
        assertNull(service.get("missing"));
        ServiceException notFound = assertThrows(ServiceException.class, () -> service.get("missing", true));
        assertEquals("配置不存在：missing", notFound.getMessage());
        assertEquals(404, notFound.getCode());

        // The server passes any type field through unchanged, so the 400 here has to come from the
        // client rejecting "XML".
        Files.writeString(configFolder.resolve("bad_type.json"), "{\"type\": \"XML\", \"content\": {}}");
        assertEquals(400, assertThrows(ServiceException.class, () -> service.get("bad_type")).getCode());
    }

    @Test
    void cloudUrlIsKeptInRedisWithItsDefault() {
        // With the stored URL deleted, getCloudUrl is expected to fall back to its configured
        // default.
        redisService.delete("LiuLiConfigCache@CloudUrl");
        assertEquals("http://config-cloud.example:31039", liuLiUtil.getCloudUrl());
        liuLiUtil.updateCloudUrl("http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", liuLiUtil.getCloudUrl());
    }

    @Test
    void checkV4VersionAsksTheCloud() {
        // The server compares version segments as numbers, so 3.10.0 is at least 3.2.0 while 3.1.9
        // is below it.
        assertTrue(liuLiUtil.checkV4Version("3.10.0").getBoolean("data"));
        assertFalse(liuLiUtil.checkV4Version("3.1.9").getBoolean("data"));
    }
}
