/*
 * Tests SQLParserUtil on the parsed user_crud example. getQuerySQL turns request parameters keyed
 * by data index into WHERE conditions on the matching columns, adds joins and an ORDER BY, and
 * returns querySql and countSql. getSingleStyleQuerySQL returns the same SQL cut into pieces.
 * parsed() reparses the file on each call, so one test can edit its selectColumn map without
 * affecting the others.
 */
package com.af.v4.system.common.liuli.config.parser.query.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SQLParserUtilTest {

    /**
     * The two joins in config order, d before o, each on its own tab-indented line.
     */
    private static final String JOINS = "\n\tLEFT OUTER JOIN t_department d on d.id = u.department_id"
            + "\n\tLEFT OUTER JOIN t_organization o on o.id = d.org_id";

    private static JSONObject parsed() throws IOException {
        JSONObject config = new JSONObject(Files.readString(Path.of("example/configs/user_crud.json")));
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(config.getJSONObject("content"));
    }

    @Test
    void querySqlHasEveryConditionTheJoinsAndTheOrder() throws IOException {
        // Keys are data indexes such as u_id for u.id, and "$_UPPER(u.code)" for the expression
        // keyed "$.UPPER(u.code)". The string "null" turns into IS NULL, while "全部" on u_state
        // gives no condition at all, which the u.state assertion checks. Arrays give IN or
        // BETWEEN, depending on the column's query type.
        JSONObject params = new JSONObject()
                .put("u_id", "null")
                .put("$_UPPER(u.code)", "AB")
                .put("u_state", "全部")
                .put("u_name", "张'三")
                .put("u_phone", "138")
                .put("o_name", "分公司")
                .put("d_id", new JSONArray().put("1").put("2"))
                .put("u_create_time", new JSONArray().put("2026-01-01").put("2026-12-31"));
        // The sort field is a data index, and "descend" becomes DESC on the mapped column.
        JSONObject sql = new SQLParserUtil().getQuerySQL(parsed(), params, "u_create_time", "descend");

        String querySql = sql.getString("querySql");
        String countSql = sql.getString("countSql");
        assertTrue(querySql.contains("FROM t_user u" + JOINS + "\nWHERE u.is_deleted = 0\n\tAND "), querySql);
        // countSql keeps both joins here because o.name and d.id are filtered, and o's join
        // depends on d.
        assertTrue(countSql.startsWith("SELECT COUNT(0) n\nFROM t_user u" + JOINS + "\nWHERE u.is_deleted = 0\n\tAND "), countSql);
        // The single quote in the name is doubled. The LIKE patterns differ by column: u.phone
        // matches at the start and o.name at the end, as each column's query type in the example
        // sets.
        for (String condition : List.of("u.id IS NULL", "UPPER(u.code) = 'AB'", "u.name LIKE '%张''三%'", "u.phone LIKE '138%'",
                "o.name LIKE '%分公司'", "d.id IN ('1','2')", "u.create_time BETWEEN '2026-01-01' AND '2026-12-31'")) {
            // In querySql every condition is followed by a newline, because ORDER BY comes last.
            // In countSql the last condition ends the text, so only the part before it is checked
            // there.
            assertTrue(querySql.contains("\n\tAND " + condition + "\n"), condition);
            assertTrue(countSql.contains("\n\tAND " + condition), condition);
        }
        assertFalse(querySql.contains("AND u.state"));
        assertTrue(querySql.endsWith("\nORDER BY u.create_time DESC"));
        assertFalse(countSql.contains("ORDER BY"));
    }

    @Test
    void countSqlJoinsOnlyWhatTheConditionsNeed() throws IOException {
        // Filtering only a u column leaves countSql without joins. querySql still joins d and o
        // for its selected items, and with no sort field it uses the default u.id desc.
        JSONObject sql = new SQLParserUtil().getQuerySQL(parsed(), new JSONObject().put("u_name", "张"), null, null);
        assertEquals("SELECT COUNT(0) n\nFROM t_user u\nWHERE u.is_deleted = 0\n\tAND u.name LIKE '%张%'", sql.getString("countSql"));
        assertTrue(sql.getString("querySql").endsWith(JOINS + "\nWHERE u.is_deleted = 0\n\tAND u.name LIKE '%张%'\nORDER BY u.id desc"));
    }

    @Test
    void plainInValuesAreLiteralsAndNullKeepsNotEquals() throws IOException {
        JSONObject parsed = parsed();
        JSONObject selectColumn = parsed.getJSONObject("selectColumn");
        // Query types are changed on this parsed copy to cover the notIn and != paths.
        selectColumn.getJSONObject("o.name").put("queryType", "notIn");
        selectColumn.getJSONObject("$.UPPER(u.code)").put("queryType", "!=");
        // A single string for an in-type column becomes a one-item list, and the quote in D'Arcy
        // is doubled. Upper-case "NULL" with != gives IS NOT NULL, just as lower-case "null" gave
        // IS NULL above.
        JSONObject params = new JSONObject().put("d_id", "1").put("o_name", "D'Arcy").put("$_UPPER(u.code)", "NULL");
        String querySql = new SQLParserUtil().getQuerySQL(parsed, params, null, null).getString("querySql");
        assertTrue(querySql.contains("\n\tAND d.id IN ('1')\n"), querySql);
        assertTrue(querySql.contains("\n\tAND o.name NOT IN ('D''Arcy')\n"), querySql);
        assertTrue(querySql.contains("\n\tAND UPPER(u.code) IS NOT NULL\n"), querySql);
    }

    @Test
    void unknownParamOrSortFieldIsRejected() {
        // u_age maps to u.age, which selectColumn lacks, so the message names that column.
        ServiceException e = assertThrows(ServiceException.class,
                () -> new SQLParserUtil().getQuerySQL(parsed(), new JSONObject().put("u_age", "1"), null, null));
        assertEquals("表单字段[u.age]无法生成查询条件，因为没有配置这个字段的相关信息", e.getMessage());
        // u.avatar is not a selected column, so sorting by u_avatar is expected to fail with 400.
        e = assertThrows(ServiceException.class, () -> new SQLParserUtil().getQuerySQL(parsed(), new JSONObject(), "u_avatar", null));
        assertEquals(400, e.getCode());
    }

    @Test
    void singleStyleSplitsTheSql() throws IOException {
        // Each piece is the text after its keyword (SELECT, FROM, WHERE), keeping the leading
        // space. ORDER BY stays at the end of condition, and tableName ends with the newline that
        // came before WHERE.
        JSONObject parts = new SQLParserUtil().getSingleStyleQuerySQL(parsed(), new JSONObject().put("o_name", "分"), null, null);
        assertTrue(parts.getString("items").startsWith(" \n\tu.id AS \"u_id\","));
        assertEquals(" t_user u" + JOINS + "\n", parts.getString("tableName"));
        assertEquals(" u.is_deleted = 0\n\tAND o.name LIKE '%分'\nORDER BY u.id desc", parts.getString("condition"));
        assertEquals(" COUNT(0) n\n", parts.getString("countItems"));
        assertEquals(" t_user u" + JOINS + "\n", parts.getString("countTableName"));
        assertEquals(" u.is_deleted = 0\n\tAND o.name LIKE '%分'", parts.getString("countCondition"));
    }
}
