/*
 * Tests the parser that ConfigParser.build returns for CRUD_FORM, which turns a config's content
 * object into SQL text, join entries, a map of query types, and column and form JSON. One test
 * parses the example user_crud config and checks each generated piece. Another switches the
 * db.type system property, which DynamicDataSource.getDbType reads, to see how a column default
 * becomes a null-replacing function. A third feeds bad column settings and expects a
 * ServiceException with code 400. parseColumn wraps the given column JSON in a minimal config on
 * table "t_user u" with no joins.
 */
package com.af.v4.system.common.liuli.config.parser;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CRUDFormConfigParserTest {

    private static JSONObject parse(JSONObject config) {
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(config);
    }

    private static JSONObject parseColumn(String column) {
        // The text is pasted between the brackets, so several column objects can be passed joined
        // by commas, as defaultValueFollowsDatabaseType does.
        return parse(new JSONObject("{\"tableName\": \"t_user u\", \"joinArray\": {}, \"orderBy\": \"u.id\", \"column\": ["
                + column + "]}"));
    }

    @Test
    void parsesCrudFormConfig() throws IOException {
        JSONObject result = parse(new JSONObject(Files.readString(Path.of("example/configs/user_crud.json"))).getJSONObject("content"));

        // In the text block, \s keeps the space after SELECT that would otherwise be stripped, and
        // \t is the tab that indents each item. The defaulted column has no space before AS, and
        // d.id takes a bare alias.
        assertEquals("""
                SELECT\s
                \tu.id AS "u_id",
                \tu.name AS "u_name",
                \tu.phone AS "u_phone",
                \tIFNULL(u.state,'正常') AS"u_state",
                \td.name AS "d_name",
                \td.id d_id,
                \to.name AS "o_name",
                \tUPPER(u.code) AS "$_code",
                \tu.create_time AS "u_create_time"
                FROM t_user u""", result.getString("querySql"));
        // countSql carries no joins at this stage. SQLParserUtilTest checks when getQuerySQL adds
        // them.
        assertEquals("SELECT COUNT(0) n\nFROM t_user u", result.getString("countSql"));
        assertEquals("u", result.getString("tableAliasName"));
        assertEquals("u.is_deleted = 0", result.getString("condition"));

        // o 关联在 d 上，先导入 d
        JSONArray joins = result.getJSONArray("canJoinTableNameObject");
        // Each join entry holds the alias, the full JOIN clause under value, and a useJoinByCount
        // flag, which is false for o.
        assertEquals("d", joins.getJSONObject(0).getString("alias"));
        assertEquals("LEFT OUTER JOIN t_organization o on o.id = d.org_id", joins.getJSONObject(1).getString("value"));
        assertFalse(joins.getJSONObject(1).getBoolean("useJoinByCount"));

        JSONObject selectColumn = result.getJSONObject("selectColumn");
        // selectColumn is keyed by column expression. An expression column gets a "$." prefix,
        // which matches the "$_code" data index checked below.
        assertEquals("in", selectColumn.getJSONObject("d.id").getString("queryType"));
        assertEquals("=", selectColumn.getJSONObject("$.UPPER(u.code)").getString("queryType"));

        JSONArray columns = result.getJSONArray("columnJson");
        // There are eight entries while querySql selects nine items, so at least one selected item
        // has no table column.
        assertEquals(8, columns.length());
        JSONObject id = columns.getJSONObject(0);
        assertEquals("left", id.getString("fixed"));
        assertEquals("查看", id.getString("slotValue"));
        assertEquals(164, columns.getJSONObject(1).getInt("width"));
        assertEquals("badge", columns.getJSONObject(3).getString("slotType"));
        assertEquals(130, columns.getJSONObject(3).getInt("width"));
        assertEquals("$_code", columns.getJSONObject(6).getString("dataIndex"));
        assertEquals(160, columns.getJSONObject(7).getInt("width"));

        JSONArray forms = result.getJSONArray("formJson");
        assertEquals(7, forms.length());
        assertEquals("请输入姓名", forms.getJSONObject(0).getString("placeholder"));
        assertTrue(forms.getJSONObject(0).getJSONObject("rule").getBoolean("required"));
        JSONObject department = forms.getJSONObject(3);
        // The department field binds to d_id, the alias of the d.id select item, not to the u
        // column.
        assertEquals("d_id", department.getString("model"));
        assertEquals("department", department.getString("keyName"));
        assertEquals("请选择部门", department.getString("placeholder"));
        JSONObject avatar = forms.getJSONObject(5);
        assertEquals("image/*", avatar.getString("accept"));
        assertTrue(avatar.getBoolean("isOnlyAddOrEdit"));
        assertEquals("getLoginUser", forms.getJSONObject(6).getString("silenceSource"));
    }

    @Test
    void defaultValueFollowsDatabaseType() {
        // A plain default becomes a quoted literal. A default starting with "$" is read as a
        // column, giving IFNULL(u.nick,u.name) with no quotes.
        String column = "{\"key\": \"u.state\", \"title\": \"状态\", \"default\": \"正常\", \"dataMode\": \"sqlQueryItem\"},"
                + "{\"key\": \"u.nick\", \"title\": \"昵称\", \"default\": \"$u.name\", \"dataMode\": \"sqlQueryItem\"}";
        try {
            // Map.of has no fixed order, but each entry sets db.type itself, so order does not
            // matter. The db type name is passed as the assertion message.
            Map.of("mysql", "IFNULL(u.state,'正常')", "oracle", "NVL(u.state,'正常')", "sqlserver", "ISNULL(u.state,'正常')")
                    .forEach((dbType, expected) -> {
                        // getDbType reads this property on every call, so the change applies to
                        // the next parse.
                        System.setProperty("db.type", dbType);
                        assertTrue(parseColumn(column).getString("querySql").contains(expected), dbType);
                    });
            System.setProperty("db.type", "mysql");
            assertTrue(parseColumn(column).getString("querySql").contains("IFNULL(u.nick,u.name) AS\"u_nick\""));
            System.setProperty("db.type", "postgresql");
            // A type other than mysql, oracle or sqlserver is expected to fail, with the type name
            // in the message.
            assertEquals("数据库类型不支持：postgresql", assertThrows(ServiceException.class, () -> parseColumn(column)).getMessage());
        } finally {
            // Clearing the property lets later tests fall back to the mysql default in getDbType.
            System.clearProperty("db.type");
        }
    }

    @Test
    void badColumnConfigIsRejected() {
        // Each pair holds a fragment merged into a column object and a piece of the expected
        // message. The check uses contains, so the message may hold more text, as in the
        // table-alias case, where alias x matches neither u nor any join.
        String[][] cases = {
                {"\"dataMode\": \"tree\"", "数据模式不存在：tree"},
                {"\"queryType\": \"~\"", "表单查询类型不存在：~"},
                {"\"slot\": {}", "没有指定插槽类型参数"},
                {"\"slot\": {\"type\": \"img\"}", "插槽类型不存在：img"},
                {"\"fixed\": \"top\"", "固定列类型不存在：top"},
                {"\"formType\": \"tree\"", "表单类型不存在：tree"},
                {"\"addOrEdit\": \"edit\"", "新增/修改场景类型不存在：edit"},
                {"\"addOrEdit\": \"silenceAdd\"", "必须指定字段用途"},
                {"\"addOrEdit\": \"silenceAdd\", \"silencePurpose\": \"x\"", "字段用途不存在：x"},
                {"\"addOrEdit\": \"silenceAdd\", \"silencePurpose\": \"customize\"", "必须指定业务逻辑名称"},
                {"\"rule\": \"required\"", "校验规则(rule)必须是一个对象"},
                {"\"key\": \"x.name\"", "表别名[x]"},
        };
        for (String[] item : cases) {
            JSONObject column = new JSONObject("{" + item[0] + "}");
            // A key given by the case is kept, otherwise u.name is used. Every case gets the
            // title, so each case isolates one bad setting.
            column.put("key", column.optString("key", "u.name")).put("title", "姓名");
            // The fragment is the failure message, so a failing assertion names its case.
            ServiceException e = assertThrows(ServiceException.class, () -> parseColumn(column.toString()), item[0]);
            assertTrue(e.getMessage().contains(item[1]), e.getMessage());
            assertEquals(400, e.getCode());
        }
    }
}
