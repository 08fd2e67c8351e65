package com.af.v4.system.common.liuli.config.parser.query;

/**
 * @description 数据模式
 */
public record DataMode(
        // 是否为查询表单模式
        boolean queryForm,
        // 是否为表格模式
        boolean table,
        // 是否为新增/编辑表单模式
        boolean addOrEditForm,
        // 是否为sql查询子项模式
        boolean sqlQueryItem,
        // 是否为sql查询条件模式
        boolean sqlQueryCondition
) {
}
