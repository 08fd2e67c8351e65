/*
 * Builds, from a CRUD form config, the pieces a list-and-edit page needs: the select list of a
 * query SQL and a count SQL up to the FROM clause, a map of queryable conditions, table column
 * definitions, form item definitions and the join aliases the query needs. parse walks the
 * "column" array once, and each column's data mode flags decide which of these outputs it feeds,
 * so one column can appear in several. Join aliases from select columns, the order-by column and
 * the condition's join list all go through SQLParserUtil.putJoinCondition into the shared
 * canJoinTableNameObject. Joins, condition and order-by are returned as separate values rather
 * than written into the SQL text.
 */
package com.af.v4.system.common.liuli.config.parser;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.DataMode;
import com.af.v4.system.common.liuli.config.parser.query.enums.AddOrEditTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.ColumnFixedTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.DataModeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.QueryTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.SilencePurposeEnum;
import com.af.v4.system.common.liuli.config.parser.query.enums.SlotTypeEnum;
import com.af.v4.system.common.liuli.config.parser.query.utils.ConfigUtil;
import com.af.v4.system.common.liuli.config.parser.query.utils.FormBuildUtil;
import com.af.v4.system.common.liuli.config.parser.query.utils.SQLParserUtil;
import com.alibaba.druid.DbType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CRUDFormConfigParser extends ConfigParser {

    private final static Logger LOGGER = LoggerFactory.getLogger(CRUDFormConfigParser.class);

    /**
     * Status code attached to every ServiceException raised for an invalid column setting, but not
     * to the unsupported-database error.
     */
    private static final int HTTP_BAD_REQUEST = 400;

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        StringBuilder sql = new StringBuilder("SELECT ");
        // Gets no select list, only the FROM clause appended at the end of parse.
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");

        String serviceName = config.optString("serviceName", "af-system");

        // 表名
        String tableName = ConfigUtil.parseKey(config.getString("tableName"));
        // The alias is the text after the first space of the parsed name, e.g. "t_user u" gives
        // "u"; with no space indexOf returns -1 and the whole name is used.
        String tableAliasName = tableName.substring(tableName.indexOf(' ') + 1);

        // 联表
        JSONObject joinTableNameObject = config.getJSONObject("joinArray");
        // The parsed values are written back into the config's own joinArray object, which is also
        // returned as joinTableNameObject.
        for (String key : joinTableNameObject.keySet()) {
            joinTableNameObject.put(key, ConfigUtil.parseKey(joinTableNameObject.getString(key)));
        }

        JSONObject buttonState = config.has("buttonState") ? config.getJSONObject("buttonState") : null;
        JSONObject apiSlot = config.has("apiSlot") ? config.getJSONObject("apiSlot") : null;

        JSONArray queryColumnArray = config.getJSONArray("column");

        JSONArray chineseQueryColumnArray = new JSONArray(queryColumnArray.length());
        JSONArray canJoinTableNameObject = new JSONArray();
        JSONObject selectColumnArray = new JSONObject();
        JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());

        for (Object columnItem : queryColumnArray) {
            JSONObject column = (JSONObject) columnItem;

            String key = column.getString("key");
            int index = key.indexOf('.');
            // Strips the table alias: "u.name" gives index 2 and realKey "name", while "name"
            // keeps index 0 and the whole key.
            index = index == -1 ? 0 : index + 1;
            String realKey = key.substring(index);

            String columnAliasName = null;

            DataMode dataModeObject;
            // 数据获取方式
            JSONArray dataModeArray = column.has("dataModeArray") ? column.getJSONArray("dataModeArray") : null;
            // Without dataModeArray, a single dataMode name picks a preset, defaulting to ALL; an
            // unknown name is rejected.
            if (dataModeArray == null) {
                DataModeEnum dataModeEnum;
                if (!column.has("dataMode")) {
                    dataModeEnum = DataModeEnum.ALL;
                } else {
                    String dataMode = column.getString("dataMode");
                    dataModeEnum = DataModeEnum.toType(dataMode);
                    if (dataModeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法被处理，因为这个数据模式不存在：" + dataMode, HTTP_BAD_REQUEST);
                    }
                }
                dataModeObject = dataModeEnum.getDataMode();
            } else {
                boolean queryForm = false;
                boolean table = false;
                boolean addOrEditForm = false;
                boolean sqlQueryItem = false;
                boolean sqlQueryCondition = false;
                // Each listed name switches on one flag; names not matched by a case are ignored,
                // and flags not listed stay false.
                for (Object item : dataModeArray) {
                    switch ((String) item) {
                        case "queryForm": {
                            queryForm = true;
                            break;
                        }
                        case "table": {
                            table = true;
                            break;
                        }
                        case "addOrEditForm": {
                            addOrEditForm = true;
                            break;
                        }
                        case "sqlQueryItem": {
                            sqlQueryItem = true;
                            break;
                        }
                        case "sqlQueryCondition": {
                            sqlQueryCondition = true;
                            break;
                        }
                    }
                }
                dataModeObject = new DataMode(queryForm, table, addOrEditForm, sqlQueryItem, sqlQueryCondition);
            }

            if (dataModeObject.sqlQueryItem()) {
                // The alias before the first dot names the table the column comes from; "$" marks
                // a raw expression rather than a table column.
                String joinTableAlias = key.substring(0, key.indexOf('.'));

                String queryKey;
                if (joinTableAlias.equals("$")) {
                    // For "$" keys the key holds an expression and an alias separated by a space:
                    // "$.u.age age" gives alias "$_age", key "$.u.age" and queryKey "u.age" after
                    // dropping the "$." prefix.
                    String[] splitKeyArray = key.split(" ");
                    columnAliasName = "$_" + splitKeyArray[1];
                    key = splitKeyArray[0];
                    queryKey = splitKeyArray[0].substring(2);
                } else {
                    // Table columns are aliased as alias_column, e.g. "u.name" becomes "u_name",
                    // the same form later used for the form model.
                    columnAliasName = joinTableAlias + "_" + realKey;
                    queryKey = key;
                }
                queryKey = ConfigUtil.parseKey(queryKey);

                String columnName;
                if (column.has("default")) {
                    String defaultValue = String.valueOf(column.get("default"));
                    // A default starting with "$" is inserted as a raw SQL expression without the
                    // "$"; any other default is quoted as a string literal, so 0 becomes '0'.
                    if (!defaultValue.startsWith("$")) {
                        defaultValue = "'" + defaultValue + "'";
                    } else {
                        defaultValue = defaultValue.substring(1);
                    }
                    // The null-replacement function follows the database type reported by
                    // DynamicDataSource: IFNULL for MySQL, NVL for Oracle, ISNULL for SQL Server;
                    // other types abort the parse.
                    DbType dbType = DynamicDataSource.getDbType();
                    columnName = switch (dbType) {
                        case mysql -> "IFNULL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                        case oracle -> "NVL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                        case sqlserver -> "ISNULL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                        default -> throw new ServiceException("数据库类型不支持：" + dbType);
                    };
                } else {
                    columnName = queryKey + " AS \"" + columnAliasName + "\"";
                }

                // Each select item ends with a comma; the last one is removed before FROM is
                // appended.
                sql.append("\n\t")
                        .append(columnName)
                        .append(",");

                // Registers the column's table alias so that table is listed among the joins the
                // query needs.
                SQLParserUtil.putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);

                // Titles are collected only for select-item columns, in column order.
                chineseQueryColumnArray.put(column.getString("title"));
            }
            // sql查询条件
            if (dataModeObject.sqlQueryCondition()) {
                // A missing queryType means an equality condition; entries are keyed by column
                // key, so a later column with the same key replaces an earlier one.
                QueryTypeEnum queryTypeEnum;
                if (column.has("queryType")) {
                    String queryType = column.getString("queryType");
                    queryTypeEnum = QueryTypeEnum.toType(queryType);
                    if (queryTypeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryType, HTTP_BAD_REQUEST);
                    }
                } else {
                    queryTypeEnum = QueryTypeEnum.EQUALS;
                }
                JSONObject selectColumnItem = new JSONObject();
                selectColumnItem.put("queryType", queryTypeEnum.getValue());
                selectColumnItem.put("key", key);
                selectColumnArray.put(key, selectColumnItem);
            }
            // 表格列
            if (dataModeObject.table()) {
                JSONObject item = new JSONObject();
                item.put("title", column.getString("title"));
                // Must equal the alias given in the select list when the column is a select item,
                // otherwise the bare column name.
                item.put("dataIndex", columnAliasName != null ? columnAliasName : realKey);
                // Only columns in the generated select list are marked sortable.
                item.put("sorter", dataModeObject.sqlQueryItem());

                JSONObject slot;
                int width = 0;
                // Columns without a slot get an ellipsis slot of 16, which yields width 16 * 7 +
                // 20 + 32 = 164.
                if (!column.has("slot")) {
                    slot = new JSONObject();
                    slot.put("type", "ellipsis");
                    slot.put("value", 16);
                } else {
                    slot = column.getJSONObject("slot");
                }

                // The same object is registered under both scopedSlots and slots.
                JSONObject scopedSlots = new JSONObject();
                scopedSlots.put("customRender", columnAliasName != null ? columnAliasName : realKey);
                item.put("scopedSlots", scopedSlots);
                item.put("slots", scopedSlots);

                if (!slot.has("type")) {
                    throw new ServiceException("列[" + key + "]无法适用插槽，因为没有指定插槽类型参数", HTTP_BAD_REQUEST);
                }
                String slotType = slot.getString("type");
                SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
                if (slotTypeEnum == null) {
                    throw new ServiceException("列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType, HTTP_BAD_REQUEST);
                }
                item.put("slotType", slotType);
                switch (slotTypeEnum) {
                    case ACTION: {
                        String actionText = slot.optString("actionText", "详情");
                        item.put("slotValue", actionText);
                        break;
                    }
                    case ELLIPSIS: {
                        int ellipsisValue = slot.getInt("value");
                        // Width grows by 7 per allowed character plus 52 of fixed padding, e.g.
                        // value 10 gives 122.
                        width = ellipsisValue * 7 + 20 + 32;
                        item.put("slotValue", ellipsisValue);
                        break;
                    }
                    case DATE_TIME: {
                        width = 160;
                        break;
                    }
                    case BADGE: {
                        item.put("slotKeyMap", String.valueOf(slot.get("keyMap")));
                        width = 130;
                        break;
                    }
                }
                // Slot types that set no width, such as ACTION, leave width at 0, so the column
                // gets no width entry.
                if (width > 0) {
                    item.put("width", width);
                }

                if (column.has("fixed")) {
                    String fixedType = column.getString("fixed");
                    // The fixed value is only validated here; the raw string is what gets stored.
                    ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                    if (columnFixedTypeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType, HTTP_BAD_REQUEST);
                    }
                    item.put("fixed", fixedType);
                }
                showColumnArray.put(item);
            }
            // 表单项
            if (dataModeObject.queryForm() || dataModeObject.addOrEditForm()) {
                FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);

                // Only add/edit columns get a scenario: ALL when none is given, NO for
                // query-form-only columns.
                AddOrEditTypeEnum addOrEditTypeEnum;
                if (dataModeObject.addOrEditForm()) {
                    if (column.has("addOrEdit")) {
                        String addOrEditType = column.getString("addOrEdit");
                        addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
                        if (addOrEditTypeEnum == null) {
                            throw new ServiceException("列[" + key + "]无法生成表单项，因为这个新增/修改场景类型不存在：" + addOrEditType, HTTP_BAD_REQUEST);
                        }
                    } else {
                        addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
                    }
                } else {
                    addOrEditTypeEnum = AddOrEditTypeEnum.NO;
                }

                JSONObject item = new JSONObject();

                FormBuildUtil.buildFileRes(column, formTypeEnum, item);

                // Replaces only the first dot, so "u.name" becomes "u_name", matching the select
                // alias above.
                item.put("model", key.replaceFirst("\\.", "_"));
                item.put("type", formTypeEnum.getValue());
                item.put("queryType", column.optString("queryType", null));
                item.put("name", column.getString("title"));

                // 动态解析模型
                if (column.has("selectKeyName")) {
                    // When selectKeyName differs from key, that column is added to the select list
                    // as alias_column, made queryable with the column's queryType or equality, and
                    // used as the model with every dot turned into an underscore.
                    String selectKeyName = column.getString("selectKeyName");
                    String joinTableAlias = selectKeyName.substring(0, selectKeyName.indexOf('.'));

                    index = selectKeyName.indexOf('.');
                    index = index == -1 ? 0 : index + 1;
                    String realSelectKey = selectKeyName.substring(index);

                    if (!selectKeyName.equals(key)) {
                        sql.append("\n\t")
                                .append(selectKeyName)
                                .append(" ")
                                .append(joinTableAlias)
                                .append("_")
                                .append(realSelectKey)
                                .append(",");
                        JSONObject selectColumnItem = new JSONObject();
                        selectColumnItem.put("queryType", column.optString("queryType", QueryTypeEnum.EQUALS.getValue()));
                        selectColumnItem.put("key", selectKeyName);
                        selectColumnArray.put(selectKeyName, selectColumnItem);
                        item.put("model", selectKeyName.replace('.', '_'));
                    }
                }

                // An array selectKey is stored as keys, any other value as keyName; lazyLoad is
                // copied only alongside a selectKey.
                if (column.has("selectKey")) {
                    Object selectKey = column.get("selectKey");
                    if (selectKey instanceof JSONArray) {
                        item.put("keys", selectKey);
                    } else {
                        item.put("keyName", selectKey);
                    }
                    if (column.has("lazyLoad")) {
                        item.put("lazyLoad", column.get("lazyLoad"));
                    }
                }
                FormBuildUtil.buildRuleAndPlaceholder(column, key, item);

                item.put("addOrEdit", addOrEditTypeEnum.getValue());
                // True when the column appears only in the add/edit form and not in the query
                // form.
                item.put("isOnlyAddOrEdit", !dataModeObject.queryForm());

                // Silent-add fields must state their purpose, and a CUSTOMIZE purpose must also
                // name its business logic in silenceSource.
                if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
                    if (!column.has("silencePurpose")) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景必须指定字段用途", HTTP_BAD_REQUEST);
                    }

                    String silencePurpose = column.getString("silencePurpose");
                    SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
                    if (silencePurposeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为这个静默新增场景指定的字段用途不存在：" + silencePurpose, HTTP_BAD_REQUEST);
                    }

                    if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
                        if (!column.has("silenceSource")) {
                            throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)", HTTP_BAD_REQUEST);
                        }

                        item.put("silenceSource", column.getString("silenceSource"));
                    }

                    item.put("silencePurpose", column.getString("silencePurpose"));
                }

                formItemArray.put(item);
            }
        }

        // 查询条件
        String orderBy = config.getString("orderBy");
        // orderBy is required; its table alias is registered as a join so the ordering column's
        // table is included.
        String joinTableAlias = orderBy.substring(0, orderBy.indexOf('.'));
        SQLParserUtil.putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameObject, false);

        String conditionStr;
        // Condition joins go through the same registration with the last flag true, unlike the
        // select and order-by joins; without a condition, "1=1" is used.
        if (config.has("condition")) {
            JSONObject condition = config.getJSONObject("condition");
            conditionStr = condition.getString("value");
            if (condition.has("join")) {
                JSONArray joinArray = condition.getJSONArray("join");
                for (Object item : joinArray) {
                    String joinItem = item.toString();
                    SQLParserUtil.putJoinCondition(joinItem, tableAliasName, joinTableNameObject, canJoinTableNameObject, true);
                }
            }
        } else {
            conditionStr = "1=1";
        }

        // Removes the trailing comma left by the last select item.
        sql.deleteCharAt(sql.length() - 1);
        sql.append("\n")
                .append("FROM ")
                .append(tableName);
        countSql.append("\n")
                .append("FROM ")
                .append(tableName);

        JSONObject result = new JSONObject();
        // Joins, condition and order-by are returned as separate values; both SQL strings end at
        // the FROM clause.
        result.put("tableName", tableName);

        result.put("tableAliasName", tableAliasName);
        result.put("countSql", countSql.toString());
        result.put("querySql", sql.toString());
        result.put("joinTableNameObject", joinTableNameObject);
        result.put("canJoinTableNameObject", canJoinTableNameObject);
        result.put("selectColumn", selectColumnArray);
        result.put("orderBy", orderBy);
        result.put("condition", conditionStr);
        result.put("columnJson", showColumnArray);
        result.put("formJson", formItemArray);
        // org.json drops a key whose value is null, so an absent buttonState or apiSlot does not
        // appear in the result.
        result.put("buttonState", buttonState);
        result.put("apiSlot", apiSlot);

        // Defaults to "af-system" when the config names no service.
        result.put("serviceName", serviceName);

        result.put("chineseQueryColumnArray", chineseQueryColumnArray);

        return result;
    }

}
