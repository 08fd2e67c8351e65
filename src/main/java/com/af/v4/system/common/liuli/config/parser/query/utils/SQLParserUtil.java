/*
 * Builds the final list query and count query for a configured page from base SQL, join settings
 * and form values, and can split the finished SQL back into parts. getQuerySQL checks the sort
 * field against sortable columns and then calls getValue, which appends one AND clause per filled
 * form field. For each such field getValue calls putJoinCondition, which appends LEFT JOIN
 * entries, parents first, to the canJoinTableNameObject array taken from queryParamsMap, so that
 * caller-owned array is changed in place. getQuerySQL can only emit the joins after getValue has
 * run, and it then adds WHERE and ORDER BY.
 */
package com.af.v4.system.common.liuli.config.parser.query.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.query.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 查询SQL生成辅助工具类
 */
public class SQLParserUtil {

    /** 全部 */
    private static final String DEFAULT_ALL_VALUE = "全部";

    /** NULL */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * @param queryParams {
     *                    "querySql": "",
     *                    "countSql": ""
     *                    }
     * @return 对传入的queryParams做解析后返回一个 {
     *                     "items": "",
     *                     "tableName": "",
     *                     "condition": "",
     *                     "countItems": "",
     *                     "countTableName": "",
     *                     "countCondition": "",
     *                     "querySql": "",
     *                     "countSql": ""
     *                     }
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParams) {
        // org.json getString throws if either key is missing or is not a string.
        String querySql = queryParams.getString("querySql");
        String countSql = queryParams.getString("countSql");

        JSONObject result = new JSONObject();
        // Each SQL must contain upper-case SELECT, FROM and WHERE in that order, or indexOf gives
        // -1 and substring throws; the first match of each keyword is used. Example: "SELECT a
        // FROM t WHERE 1=1" gives items " a ", tableName " t " and condition " 1=1".
        result.put("items", querySql.substring(querySql.indexOf("SELECT") + 6, querySql.indexOf("FROM")));
        result.put("tableName", querySql.substring(querySql.indexOf("FROM") + 4, querySql.indexOf("WHERE")));
        // With SQL from getQuerySQL, tableName also carries the join lines, and condition carries
        // ORDER BY for the query but not for the count.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + 5));
        result.put("countItems", countSql.substring(countSql.indexOf("SELECT") + 6, countSql.indexOf("FROM")));
        result.put("countTableName", countSql.substring(countSql.indexOf("FROM") + 4, countSql.indexOf("WHERE")));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + 5));
        result.put("querySql", querySql);
        result.put("countSql", countSql);

        return result;
    }

    /**
     * @description 递归组织join on条件
     * @param joinTableAlias join语句-主键需要使用的表别名
     * @param tableAliasName 主表别名
     * @param joinTableNameObject join语句集合
     * @param canJoinTableNameObject 最终组织好的join语句集合
     * @param useJoinByCount 【递归时内部使用】是否使用这个需要被join的关联表名在计数sql语句中的数据
     */
    public static void putJoinCondition(String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameObject, Boolean useJoinByCount) {
        // 如果是主表或一些特殊标记则跳过
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            // The main table and the "$" marker need no JOIN entry.
            return;
        }
        // Every alias that reaches here must have a configured join expression, otherwise the
        // request fails with 400.
        if (joinTableNameObject.has(joinTableAlias)) {
            JSONObject params;
            // A linear scan by alias keeps each alias in the array at most once.
            Boolean isContains = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias) != null;
            if (!isContains) {
                // 未导入过
                String joinCondition = joinTableNameObject.getString(joinTableAlias).toLowerCase();
                // 检测如果导入的关联关系与传入的列表中的数据有重合，即上级关联表，则自动先导入主表或已导入许的上想关联表
                String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                // A non-null parent alias means the ON clause does not reference the main table,
                // so the parent is added first by recursion and ends up earlier in the array,
                // ahead of the join that depends on it.
                if (shouldJoinTableAlias != null) {
                    // 递归处理父级关联关系
                    putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, useJoinByCount);
                }
                // Each entry holds alias, useJoinByCount and value, the lower-cased join text
                // prefixed with the LEFT_OUT_JOIN enum value and passed through
                // ConfigUtil.parseKey.
                params = new JSONObject();
                params.put("alias", joinTableAlias);
                params.put("useJoinByCount", useJoinByCount);
                // 解析右边的on外其他语句条件中的字段名
                params.put("value", ConfigUtil.parseKey(JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition));
                canJoinTableNameObject.put(params);
            } else {
                // 已导入过
                params = getCanJoinTableItem(canJoinTableNameObject, joinTableAlias);
                // The entry is known to exist because isContains was true.
                assert params != null;
                // The flag is overwritten with this call's value.
                params.put("useJoinByCount", useJoinByCount);
                if (useJoinByCount) {
                    // The stored value still holds the join text with " on ", so the same parent
                    // lookup works on it.
                    String joinCondition = params.getString("value").toLowerCase();
                    // 检测如果导入的关联关系与传入的列表中的数据有重合，即上级关联表，则自动先导入主表或已导入许的上想关联表
                    String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
                    if (shouldJoinTableAlias != null) {
                        // 递归处理父级关联关系
                        params = getCanJoinTableItem(canJoinTableNameObject, shouldJoinTableAlias);
                        assert params != null;
                        params.put("useJoinByCount", true);
                        putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
                    }
                }
            }
        } else {
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }
    }

    /**
     * @description 获取已经在JOIN表中的元素
     * @param canJoinTableNameObject 可以JOIN的表
     * @param alias 表别名
     */
    public static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameObject, String alias) {
        // Returns the first item whose alias matches, or null; every item must have a string
        // alias.
        JSONObject params = null;
        for (Object itemObject : canJoinTableNameObject) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                params = item;
                break;
            }
        }
        return params;
    }

    /**
     * @description 检测如果导入的关联关系与传入的列表中的数据有重合，即上级关联表，则自动先导入主表或已导入许的上想关联表
     * @param joinTableAlias 需要被关联的表的别名
     * @param tableAliasName 主表的别名
     * @param joinCondition 关联的表达式
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        // Example: "t_b b on b.id = c.bid" with joinTableAlias "b" and main alias "t" gives
        // onCondition "b.id = c.bid", side A "b" and side B "c", so "c" is returned. If either
        // side is the main alias, null is returned.
        String shouldJoinTableAlias = null;
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        String canJoinTableAliasA = onCondition.substring(0, onCondition.indexOf("."));
        // Only the text after the last "=" and before the last "." is taken as side B.
        String canJoinTableAliasB = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf(".")).trim();
        if (!canJoinTableAliasA.equals(tableAliasName) && !canJoinTableAliasB.equals(tableAliasName)) {
            if (canJoinTableAliasA.equals(joinTableAlias)) {
                shouldJoinTableAlias = canJoinTableAliasB;
            } else {
                shouldJoinTableAlias = canJoinTableAliasA;
            }
        }
        return shouldJoinTableAlias;
    }

    /**
     * @description 转义SQL字符串字面量中的单引号
     */
    private static String escapeLiteral(Object value) {
        // Doubles each single quote, so O'Brien becomes O''Brien; String.valueOf turns null into
        // the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * @param queryParamsMap 查询参数对象queryParamsMap
     * @param params 表单中的所有字段数据
     * @param sortField 排序字段
     * @param sortOrder 排序类型
     * @return {
     *     querySql,
     *         countSql
     * }
     */
    public JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // queryParamsMap must provide tableAliasName, querySql, countSql, joinTableNameObject,
        // canJoinTableNameObject, condition, selectColumn and columnJson, plus orderBy when no
        // sort field is given.
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameObject = queryParamsMap.getJSONArray("canJoinTableNameObject");

        String orderBy;
        // 判断是否有排序字段
        if (sortField != null) {
            // 判断排序字段, 将第一个找到的字符 '_' 替换成 '.'
            if (sortField.indexOf('.') == -1) {
                // Example: "t_name" becomes "t.name"; a field with no underscore is left
                // unchanged.
                sortField = sortField.replaceFirst("_","." );
            }
            // 排序字段只能是表格中可排序的列
            boolean sortable = false;
            // Every column must have a boolean sorter and a string dataIndex; all columns are
            // scanned, and dataIndex is normalised the same way before it is compared.
            for (Object item : queryParamsMap.getJSONArray("columnJson")) {
                JSONObject column = (JSONObject) item;
                sortable |= column.getBoolean("sorter") && sortField.equals(column.getString("dataIndex").replaceFirst("_", "."));
            }
            // sortField is appended to ORDER BY as it stands, so only a match with a sortable
            // column lets it through.
            if (!sortable) {
                throw new ServiceException("无法排序，因为排序字段不是表格中可排序的列：" + sortField, 400);
            }
            // 判断如果排序为空则默认为正序
            if ("descend".equals(sortOrder)) {
                orderBy = sortField + " DESC";
            } else {
                orderBy = sortField;
            }
        } else {
            orderBy = queryParamsMap.getString("orderBy");
        }

        // 拼接where条件
        String conditionStr = queryParamsMap.getString("condition");
        // getValue must run before the join loop below, because it is what fills
        // canJoinTableNameObject.
        String whereCondition = getValue(queryParamsMap.getJSONObject("selectColumn"), params, tableAliasName, joinTableNameObject, canJoinTableNameObject, conditionStr);

        // 组织join on表达式
        for (Object item : canJoinTableNameObject) {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            // The count SQL gets only entries flagged useJoinByCount; entries already in the array
            // with false appear only in the list query.
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
            }
        }
        querySql.append("\nWHERE ").append(whereCondition);
        // Both statements share the same WHERE so that the count matches the rows; only the list
        // query gets ORDER BY.
        countSql.append("\nWHERE ").append(whereCondition);
        querySql.append("\nORDER BY ").append(orderBy);

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * @param queryParamsMap 查询参数对象queryParamsMap
     * @param params 表单中的所有字段数据
     * @param sortField 排序字段
     * @param sortOrder 排序类型
     * @return {
     *                     "items": "",
     *                     "tableName": "",
     *                     "condition": "",
     *                     "countItems": "",
     *                     "countTableName": "",
     *                     "countCondition": "",
     *                     "querySql": "",
     *                     "countSql": ""
     * }
     */
    public JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // Builds the full SQL first, then splits it with the static overload.
        JSONObject queryParams = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        return getSingleStyleQuerySQL(queryParams);
    }

    /**
     * @description 解析出sql中的value
     * @param queryMap 查询参数
     * @param params 查询条件
     * @param tableAliasName 主表别名
     * @param joinTableNameObject join表达式的条件Map
     * @param canJoinTableNameObject 最后组织出的join表达式列表
     * @param conditionStr 传入的where表达式
     */
    public String getValue(JSONObject queryMap, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameObject, String conditionStr) {
        // Each filter is appended as "AND ...", so conditionStr must already be a complete
        // predicate on its own.
        StringBuilder condition = new StringBuilder(conditionStr);

        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A JSON null becomes the text "null", which is not skipped and takes the NULL branch
            // for comparison types.
            String value = String.valueOf(params.get(key));
            if (value.length() == 0 || DEFAULT_ALL_VALUE.equals(value)) { // 如果值为空或为全部则不做查询
                continue;
            }
            // 判断key中是否含有'.'键值, 如不含有 '_' 替换成 '.'
            if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                // Example: "t_name" becomes "t.name" and "$_amount" becomes "$.amount"; other keys
                // that contain '.' stay unchanged.
                key = key.replaceFirst("_", ".");
            }

            // Lookup uses the normalised key, so selectColumn must be keyed in dotted form.
            if (queryMap.has(key)) {
                JSONObject queryParams = queryMap.getJSONObject(key);
                String queryTypeStr = queryParams.getString("queryType");
                if (!QueryTypeEnum.is(queryTypeStr)) {
                    throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
                }
                QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
                String realKey = queryParams.getString("key");
                // The configured key must contain '.', and the text before it is the alias to
                // join.
                String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
                if (joinTableAlias.equals("$")) {
                    String[] splitKeyArray = key.split(" ");
                    // For the "$" alias the column comes from the form key instead: "$.amount"
                    // becomes "amount"; putJoinCondition later ignores "$".
                    realKey = splitKeyArray[0].substring(2);
                }
                realKey = ConfigUtil.parseKey(realKey);
                // 拼接条件
                switch (queryType) {
                    case EQUALS:
                    case NO_EQUALS:
                    case LESS_THAN:
                    case LESS_THAN_EQUALS:
                    case GREATER_THAN:
                    case GREATER_THAN_EQUALS:
                        String mark = queryType.getValue();
                        // The text NULL, in any case, gives IS NOT NULL for NO_EQUALS and IS NULL
                        // for every other comparison type.
                        if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) { // 需要使用IS NULL或IS NOT NULL判断为null的情况
                            condition.append("\n\tAND ").append(realKey).append(queryType == QueryTypeEnum.NO_EQUALS ? " IS NOT NULL" : " IS NULL");
                        } else {
                            // The operator is the enum's own value, and the value is always quoted
                            // and escaped.
                            condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(escapeLiteral(value)).append("'");
                        }
                        break;
                    case INNER_LIKE:
                        // INNER_LIKE puts % on both sides, LEFT_LIKE only before the value and
                        // RIGHT_LIKE only after it.
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeLiteral(value)).append("%'");
                        break;
                    case LEFT_LIKE:
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeLiteral(value)).append("'");
                        break;
                    case RIGHT_LIKE:
                        condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(escapeLiteral(value)).append("%'");
                        break;
                    case IN:
                        if (value.startsWith("[") && value.endsWith("]")) {
                            // Text written as a JSON array is parsed and joined by
                            // CommonTools.union; any other value becomes one quoted, escaped
                            // literal.
                            value = CommonTools.union(JsonTools.parseArray(value));
                        } else {
                            value = "'" + escapeLiteral(value) + "'";
                        }
                        condition.append("\n\tAND ").append(realKey).append(" IN (").append(value).append(")");
                        break;
                    case NOT_IN:
                        if (value.startsWith("[") && value.endsWith("]")) {
                            value = CommonTools.union(JsonTools.parseArray(value));
                        } else {
                            value = "'" + escapeLiteral(value) + "'";
                        }
                        condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(value).append(")");
                        break;
                    case BETWEEN:
                        // 解析数组，得到两个值
                        JSONArray array = new JSONArray(value);
                        condition.append("\n\tAND ").append(realKey).append(" BETWEEN '").append(escapeLiteral(array.get(0))).append("' AND '").append(escapeLiteral(array.get(1))).append("'");
                        break;
                    default:
                        // Reached by any QueryTypeEnum value not listed above.
                        throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
                }
                // 将join表达式导入
                putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
            } else {
                // Every filled field sent in params must be configured in selectColumn; empty or
                // 全部 values are skipped before this check.
                throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
            }
        }
        return condition.toString();
    }
}
