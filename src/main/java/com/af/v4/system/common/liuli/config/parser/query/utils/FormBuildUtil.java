/*
 * Fills a form item JSONObject from a column's configuration: the form type, upload limits for
 * file and image items, a placeholder and an optional rule. The placeholder step reads the item's
 * type, which must be set first. Unknown form types and rules that are not objects fail with a 400
 * ServiceException.
 */
package com.af.v4.system.common.liuli.config.parser.query.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.query.enums.FormTypeEnum;

import org.json.JSONObject;

/**
 * @description 表单项生成辅助工具类
 */
public class FormBuildUtil {

    private static final int HTTP_BAD_REQUEST = 400;

    /**
     * 获取列的表单类型，未指定时为输入框
     *
     * @param column 列配置
     * @param key 列名
     * @return 表单类型
     */
    public static FormTypeEnum getFormType(JSONObject column, String key) {
        // A missing formType falls back to input, while a present but unknown value such as
        // "textarea" throws below.
        String formType = column.optString("formType", FormTypeEnum.INPUT.getValue());
        FormTypeEnum formTypeEnum = FormTypeEnum.toType(formType);
        if (formTypeEnum == null) {
            throw new ServiceException("列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType, HTTP_BAD_REQUEST);
        }
        return formTypeEnum;
    }

    /**
     * 文件/图片上传类表单项的资源参数
     *
     * @param column 列配置
     * @param formType 表单类型
     * @param item 表单项
     */
    public static void buildFileRes(JSONObject column, FormTypeEnum formType, JSONObject item) {
        if (formType == FormTypeEnum.FILE || formType == FormTypeEnum.IMAGE) {
            item.put("accept", column.optString("accept", formType == FormTypeEnum.IMAGE ? "image/*" : "*"));
            item.put("acceptCount", column.optInt("acceptCount", 1));
        }
    }

    /**
     * 表单项的校验规则和占位提示，调用前需已设置表单项的type
     *
     * @param column 列配置
     * @param key 列名
     * @param item 表单项
     */
    public static void buildRuleAndPlaceholder(JSONObject column, String key, JSONObject item) {
        // Any type other than input gets the 请选择 prefix. For an input column titled Name with no
        // placeholder, the result is 请输入Name.
        String prefix = FormTypeEnum.INPUT.getValue().equals(item.getString("type")) ? "请输入" : "请选择";
        // getString is evaluated even when a placeholder is configured, so a column without a
        // title throws here.
        item.put("placeholder", column.optString("placeholder", prefix + column.getString("title")));
        if (column.has("rule")) {
            Object rule = column.get("rule");
            if (!(rule instanceof JSONObject)) {
                throw new ServiceException("列[" + key + "]无法生成表单项，因为校验规则(rule)必须是一个对象：" + rule, HTTP_BAD_REQUEST);
            }
            item.put("rule", rule);
        }
    }
}
