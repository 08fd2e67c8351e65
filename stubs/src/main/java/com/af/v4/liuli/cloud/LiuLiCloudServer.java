package com.af.v4.liuli.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 替身（stand-in）：琉璃配置中心云端的简易服务（JDK HttpServer），只提供客户端调用的两个接口：
 * 获取配置（从配置目录读取 <configName>.json，内容为 {"type":..., "content":{...}}）和判断V4版本是否受支持。
 * 启动：main(端口, 配置目录, 最低支持版本)
 */
public class LiuLiCloudServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "1.0.0");
        System.out.println("琉璃配置中心替身已启动：http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * 在本机启动，端口为0时使用空闲端口
     */
    public static HttpServer start(int port, Path configFolder, String minVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/liuli/logic/getConfigByClient", exchange -> answer(exchange, body -> {
            String configName = body.getString("configName");
            Path file = configFolder.resolve(configName + ".json");
            if (!Files.isRegularFile(file)) {
                return new JSONObject().put("code", 404).put("msg", "配置不存在：" + configName);
            }
            return new JSONObject().put("code", 200).put("msg", "成功").put("data", new JSONObject(Files.readString(file)));
        }));
        server.createContext("/liuli/logic/checkV4Version", exchange -> answer(exchange, body -> {
            boolean supported = compareVersion(body.getString("version"), minVersion) >= 0;
            String msg = supported ? "当前版本受支持" : "当前版本不受支持，最低支持版本：" + minVersion;
            return new JSONObject().put("code", 200).put("msg", msg).put("data", supported);
        }));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] result = handler.handle(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, result.length);
        exchange.getResponseBody().write(result);
        exchange.close();
    }

    /**
     * 按段比较版本号，如 3.10.0 大于 3.2.0
     */
    private static int compareVersion(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int result = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private interface Handler {
        JSONObject handle(JSONObject body) throws IOException;
    }
}
