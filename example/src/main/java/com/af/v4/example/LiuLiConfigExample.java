/*
 * Starts a Spring context over the com.af.v4.system.common packages, points LiuLiUtil at the cloud
 * URL given as the first argument, then fetches and prints the named configuration. When that
 * configuration has a querySql entry, it also builds and prints the query SQL and the count SQL.
 */
package com.af.v4.example;

import com.af.v4.system.common.liuli.config.parser.query.utils.SQLParserUtil;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：像应用一样扫描本模块，从配置中心获取配置并打印，增删改查表单配置还会打印生成的查询SQL
 * 参数：云端URL 配置名称 [查询参数JSON]
 */
public class LiuLiConfigExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            context.getBean(LiuLiUtil.class).updateCloudUrl(args[0]);
            JSONObject config = context.getBean(LiuLiConfigService.class).get(args[1], true);
            System.out.println(config.toString(2));
            if (config.has("querySql")) {
                // With only two arguments the parameters are an empty object, so the SQL is built
                // without any query values.
                JSONObject params = new JSONObject(args.length > 2 ? args[2] : "{}");
                JSONObject sql = new SQLParserUtil().getQuerySQL(config, params, null, null);
                System.out.println(sql.getString("querySql"));
                System.out.println(sql.getString("countSql"));
            }
        }
    }
}
