package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;

/**
 * 替身（stand-in）：af-v4 系统的动态数据源，这里只给出当前数据库类型，取自系统属性 db.type（默认 mysql）
 */
public class DynamicDataSource {

    public static DbType getDbType() {
        return DbType.of(System.getProperty("db.type", "mysql"));
    }
}
