/*
 * A MyBatis-Plus inner interceptor that, before a query runs, escapes '%', '_' and '|' inside
 * wrapper-built LIKE values of the form %value%. It also appends escape '|' after the matching
 * "column LIKE ?" in the executable SQL, so those characters match literally. support gates the
 * work: escaping must be enabled, the SQL must contain a "column LIKE ?", and the parameter must
 * be a ParamMap holding an AbstractWrapper under "ew". doLikeEscapeService scans the wrapper's SQL
 * segment and has handleParameter rewrite each LIKE value in the wrapper's parameter map,
 * recording the columns it changed. It then edits the BoundSql text by column name. Errors are
 * logged, and the query still runs.
 */
package com.garnedor.hussar.support.secure.riskprotect.interceptor;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.garnedor.hussar.platform.core.utils.ClassUtil;
import com.garnedor.hussar.platform.core.utils.CollectionUtil;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.regex.RegexUtil;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;
import com.garnedor.hussar.support.secure.riskprotect.utils.RiskProtectPluginUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * like语句转义拦截器
 */
public class HussarLikeEscapeInterceptor implements InnerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(HussarLikeEscapeInterceptor.class);

    private static final String ROOT_SQL_NODE = "sqlSource.rootSqlNode";

    /**
     * Matches wrapper segment text such as "name LIKE #{ew.paramNameValuePairs.MPGENVAL3}"; group
     * 1 is the column word and group 2 the parameter key "MPGENVAL3".
     */
    private static final String REGEX_LIKE = "(\\w+)\\s+LIKE\\s+#\\{ew\\.paramNameValuePairs\\.(MPGENVAL\\d+)}";

    /**
     * Matches "name LIKE ?" in the final SQL, with group 1 as the column; support uses it as the
     * entry test and doLikeEscapeService uses it to place the escape clause.
     */
    private static final String REGEX_LIKE_ESCAPE =  "(\\w+)\\s+LIKE\\s+\\?";

    /**
     * Matches a whole wrapper placeholder marker, which doLikeEscapeService replaces with "?".
     */
    private static final String REGEX_LIKE_MARK =  "#\\{ew\\.paramNameValuePairs\\.MPGENVAL\\d+}";

    private static final Character ESCAPE_SYMBOL = '|';

    /**
     * Characters that get the '|' prefix; '|' is included so a literal pipe in the value is not
     * taken as the escape character.
     */
    private static List<Character> SYMBOLS = CollectionUtil.ofImmutableList('%', '_', ESCAPE_SYMBOL);

    private static final Pattern REGEX_LIKE_PATTERN = Pattern.compile(REGEX_LIKE, Pattern.CASE_INSENSITIVE);

    private static final Pattern REGEX_LIKE_ESCAPE_PATTERN = Pattern.compile(REGEX_LIKE_ESCAPE, Pattern.CASE_INSENSITIVE);

    private static final Pattern REGEX_LIKE_MARK_PATTERN = Pattern.compile(REGEX_LIKE_MARK, Pattern.CASE_INSENSITIVE);

    private static final String ESCAPE_STATEMENT = "escape '|'";

    /**
     * A value with neither '%' nor '_' inside its outer wildcards is left unchanged.
     */
    private static final Pattern SPECIAL_WORD_PATTERN = Pattern.compile("[%_]", Pattern.CASE_INSENSITIVE);

    /**
     * Matches a backslash before '%' or '_', for example "a\%b"; such values are left as they are.
     */
    private static final Pattern ALREADY_RESOLVE = Pattern.compile("(\\\\%|\\\\_)+", Pattern.CASE_INSENSITIVE);

    private SecureRiskProtectProperties secureRiskProtectProperties;

    public HussarLikeEscapeInterceptor(SecureRiskProtectProperties secureRiskProtectProperties) {
        this.secureRiskProtectProperties = secureRiskProtectProperties;
    }

    public HussarLikeEscapeInterceptor() {
    }

    @Override
    public boolean willDoQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        RiskProtectPluginUtils.mpBoundSql(boundSql);

        try {
            if (!support(boundSql)) {
                // Returns true in every path, so this interceptor never cancels a query; escaping
                // is best effort.
                return true;
            }
            // 转义like参数中的%和_，并在对应的like条件后追加escape '|'
            doLikeEscapeService(executor, boundSql);
        } catch (Exception e) {
            // An exception anywhere in the checks or the rewrite is only logged, and the query
            // runs with whatever was changed before the failure.
            log.error("like escape error", e);
        }
        return true;
    }

    private void doLikeEscapeService(Executor executor, BoundSql boundSql) {
        RiskProtectPluginUtils.mpExecutor(executor);
        MapperMethod.ParamMap paramMap = (MapperMethod.ParamMap) boundSql.getParameterObject();
        AbstractWrapper abstractWrapper = (AbstractWrapper) paramMap.get("ew");
        // 获取wrapper生成的条件sql片段
        String sqlSegment = abstractWrapper.getSqlSegment();
        if (HussarUtils.isEmpty(sqlSegment)){
            return;
        }
        // 第1步，把列和like后面的参数取出来，并且进行非法模糊符号逃逸检测
        List<String> columnsKeyList = new ArrayList<>();
        // RegexUtil.replaceAll is used only for its per-match callback; each match returns itself
        // and the resulting string is discarded.
        RegexUtil.replaceAll(sqlSegment, REGEX_LIKE_PATTERN, (Matcher matchResult) -> {
            if (handleParameter(boundSql, matchResult.group(2))) {
                // Only columns whose value was actually rewritten are recorded, and a column name
                // can appear more than once.
                columnsKeyList.add(matchResult.group(1));
            }
            return matchResult.group(0);
        });
        // 第2步，没有需要转义的列则不处理
        if (HussarUtils.isEmpty(columnsKeyList)) {
            return;
        }
        // 第3步，修改sql，给like转义修改sql
        String doSql = RegexUtil.replaceAll(boundSql.getSql(), REGEX_LIKE_ESCAPE_PATTERN, (Matcher matchResult) -> {
            String group = matchResult.group(0);
            // Selection is by column name, so every "LIKE ?" on a recorded column receives the
            // escape clause.
            if (columnsKeyList.contains(matchResult.group(1))) {
                // For example, "name LIKE ?" becomes "name LIKE ? escape '|'".
                return group + " " + ESCAPE_STATEMENT;
            }
            return group;
        });
        // 将剩余的参数占位标记替换为?
        doSql = RegexUtil.replaceAll(doSql, REGEX_LIKE_MARK_PATTERN, (Matcher matchResult) -> {
            return "?";
        });
        RiskProtectPluginUtils.MPBoundSql mpBoundSql = RiskProtectPluginUtils.mpBoundSql(boundSql);
        // 第4步，修改boundSql对应的sql
        mpBoundSql.sql(doSql);
    }

    /**
     * 处理like参数，对其中的%和_进行转义
     * @param boundSql
     * @param paramKey
     * @return
     */
    public boolean handleParameter(BoundSql boundSql, String paramKey) {
        Object parameterObject = boundSql.getParameterObject();
        MapperMethod.ParamMap paramMap = (MapperMethod.ParamMap) parameterObject;
        AbstractWrapper abstractWrapper = (AbstractWrapper) paramMap.get("ew");
        // ew.MPGENVAL数字为key，修改就是修改它的值
        Map paramNameValuePairs = abstractWrapper.getParamNameValuePairs();
        // Without parameter pairs there is no value to escape, and the column is not recorded.
        if (HussarUtils.isEmpty(paramNameValuePairs)){
            return false;
        }
        // 获取like的参数值
        Object val = paramNameValuePairs.get(paramKey);
        if (val instanceof String) {
            String parameter = val.toString();
            // 第1步，删除左右的%
            if (parameter.length() > 2 && parameter.startsWith("%") && parameter.endsWith("%")){
                parameter = parameter.substring(1, parameter.length() - 1);
            } else {
                return false;
            }
            // 第2步，是否有非法模糊符号进行转义逃逸
            if (!SPECIAL_WORD_PATTERN.matcher(parameter).find() ||
                    ALREADY_RESOLVE.matcher(parameter).find()) {
                return false;
            }
            // Continuing the example, "a_b" becomes "a|_b".
            parameter = resolveParameter(parameter);
            // 第3步，给左右都是%字符
            paramNameValuePairs.put(paramKey, "%"+parameter+"%");
            return true;
        }
        return false;
    }

    /**
     * 是否支持like注入拦截
     * @param boundSql 未拦截处理的boundSql
     * @return true：支持              false：不支持
     */
    public boolean support(BoundSql boundSql) {
        String sql = boundSql.getSql();
        Object parameterObject = boundSql.getParameterObject();
        // 未开启转义则不处理
        if (!secureRiskProtectProperties.isEnableEscape() ||
                // 是否包含like ?占位符
                !RegexUtil.contains(REGEX_LIKE_ESCAPE_PATTERN, sql) ||
                // 参数对象须为ParamMap
                HussarUtils.isEmpty(parameterObject) ||
                !ClassUtil.isAssignable(MapperMethod.ParamMap.class, parameterObject.getClass())) {
            return false;
        }
        // 参数中须包含wrapper
        MapperMethod.ParamMap paramMap = (MapperMethod.ParamMap) parameterObject;
        // Requires an "ew" entry that is a non-empty AbstractWrapper, because doLikeEscapeService
        // and handleParameter cast to that type without checking.
        if (!paramMap.containsKey("ew") || HussarUtils.isEmpty(paramMap.get("ew")) ||
                !(paramMap.get("ew") instanceof AbstractWrapper)) {
            return false;
        }
        return true;
    }

    /**
     * 遇到%和_时在前面加转义符
     * @param param
     * @return
     */
    private String resolveParameter(String param) {
        StringBuffer sb = new StringBuffer();
        // '|' is escaped as well, so "a%" becomes "a|%" and "a|%" becomes "a|||%".
        for (Character cur : param.toCharArray()) {
            // List.contains compares the boxed Character by equals, so each of the three symbols
            // is matched by value.
            if (SYMBOLS.contains(cur)) {
                sb.append(ESCAPE_SYMBOL);
            }
            sb.append(cur);
        }
        return sb.toString();
    }
}
