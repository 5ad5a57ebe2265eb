/*
 * Gives MyBatis plugins reflective access through MetaObject. MPBoundSql wraps a BoundSql so that
 * its sql field can be replaced. mpExecutor returns a MetaObject over an executor, for reading or
 * writing its properties by name.
 */
package com.garnedor.hussar.support.secure.riskprotect.utils;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * mybatis插件工具，通过MetaObject访问BoundSql及Executor
 */
public final class RiskProtectPluginUtils {

    private RiskProtectPluginUtils() {
    }

    public static MPBoundSql mpBoundSql(BoundSql boundSql) {
        return new MPBoundSql(boundSql);
    }

    public static MetaObject mpExecutor(Executor executor) {
        return SystemMetaObject.forObject(executor);
    }

    public static class MPBoundSql {

        private final MetaObject boundSql;

        private MPBoundSql(BoundSql boundSql) {
            this.boundSql = SystemMetaObject.forObject(boundSql);
        }

        /**
         * 设置BoundSql将执行的sql
         */
        public void sql(String sql) {
            // Writes the sql property by name, so the statement that runs is the new text. The
            // wrapped BoundSql's other fields are not touched here.
            boundSql.setValue("sql", sql);
        }
    }
}
