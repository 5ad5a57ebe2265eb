/*
 * Escapes LIKE wildcards for MyBatis SELECT queries, intercepting both Executor query overloads
 * when the risk-protect escape switch is on. For statements built from a root SQL node, it
 * re-renders the dynamic SQL with its #{...} placeholders and finds each LIKE fragment. It
 * resolves the fragment's parameter in the MyBatis-Plus wrapper stored under "ew". Values wrapped
 * in % that hold a % or _ get each wildcard prefixed with '|' in place, and escape '|' is appended
 * after the matching '?' of the final SQL. The rewritten SQL is then swapped into the invocation
 * through a copied MappedStatement whose SqlSource returns a fixed BoundSql.
 */
package com.garnedor.hussar.support.secure.riskprotect.interceptor;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.garnedor.hussar.platform.core.utils.CollectionUtil;
import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.scripting.xmltags.DynamicContext;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.util.StringUtils;

/**
 * Mybatis查询拦截器,功能: sql使用了like且参数两端拼接%时，参数中的%、_会被当作通配符，存在风险，需要转义
 * <br>比如: SELECT COUNT(1) FROM test t WHERE t.name LIKE concat('%',#{data.name},'%')
 * <br>方式: SELECT COUNT(1) FROM test t WHERE t.name LIKE concat('%',#{data.name},'%') escape '|'
 *
 */
@Intercepts({@Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}
), @Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class}
)})
public class QueryUseLikeHandleInterceptor implements Interceptor {
    // Factories used only to build the reflective MetaObject view of the MappedStatement, so the
    // nested rootSqlNode property can be read.
    private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
    private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private static final ReflectorFactory DEFAULT_OBJECT_REFLECTOR_FACTORY = new DefaultReflectorFactory();
    private static final String ROOT_SQL_NODE = "sqlSource.rootSqlNode";
    private static final String KEYWORD_LIKE = "like";
    private static final String ESCAPE_STATEMENT = "escape '|'";
    private static final Character ESCAPE_SYMBOL = '|';
    // Matches a non-blank token, whitespace, the word LIKE, then any text without '#' up to the
    // first #{...}, e.g. "t.name LIKE concat('%',#{ew.x}" inside a concat call.
    private static final Pattern REGEX_LIKE_PATTERN = Pattern.compile("[^\\s]+[\\s]+\\bLIKE\\b[^#]*#\\{[^}]*}", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPECIAL_WORD_PATTERN = Pattern.compile("[%_]", Pattern.CASE_INSENSITIVE);
    // Detects values already escaped with a backslash before % or _; such values are left
    // untouched.
    private static final Pattern ALREADY_RESOLVE = Pattern.compile("(\\\\%|\\\\_)+", Pattern.CASE_INSENSITIVE);
    // The escape character itself is in the set, so a literal '|' in user input is escaped too and
    // cannot pair with a following wildcard.
    private List<Character> symbols = CollectionUtil.ofImmutableList('%', '_', ESCAPE_SYMBOL);
    private SecureRiskProtectProperties secureRiskProtectProperties;


    public QueryUseLikeHandleInterceptor(SecureRiskProtectProperties secureRiskProtectProperties) {
        this.secureRiskProtectProperties = secureRiskProtectProperties;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // With escaping disabled the query runs unchanged.
        if (!secureRiskProtectProperties.isEnableEscape()) {
            return invocation.proceed();
        }
        MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
        MetaObject msMetaObject = MetaObject.forObject(ms, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, DEFAULT_OBJECT_REFLECTOR_FACTORY);
        BoundSql boundSql = null;
        // The six-argument overload already carries its BoundSql; the four-argument one must build
        // it from the parameter.
        if (invocation.getArgs().length == 6) {
            //query(MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, CacheKey cacheKey, BoundSql boundSql)
            boundSql = (BoundSql) invocation.getArgs()[5];
        } else {
            Object parameter = invocation.getArgs()[1];
            boundSql = ms.getBoundSql(parameter);
        }
        // Only SELECTs whose SqlSource exposes a rootSqlNode property are processed, since the
        // dynamic SQL must be re-rendered to locate placeholders; other sources pass through.
        if (SqlCommandType.SELECT.equals(ms.getSqlCommandType()) && msMetaObject.hasGetter(ROOT_SQL_NODE)) {
            // A cheap case-insensitive prefilter; it can also hit "like" inside identifiers, which
            // the regex later filters out.
            boolean sqlContainsLike = boundSql.getSql().toLowerCase().contains(KEYWORD_LIKE);
            if (sqlContainsLike) {
                SqlNode sqlNode = (SqlNode) msMetaObject.getValue(ROOT_SQL_NODE);
                String newSql = modifyBoundSql(ms.getConfiguration(), boundSql.getSql(), boundSql.getParameterObject(), sqlNode);
                // An empty result means nothing applies (non-Map parameter or SQL already
                // escaped). Any other result, even unchanged SQL, leads to a rebuilt statement.
                if (HussarUtils.isNotEmpty(newSql)) {
                    BoundSql newBoundSql = new BoundSql(
                            ms.getConfiguration(),
                            newSql,
                            boundSql.getParameterMappings(),
                            boundSql.getParameterObject());
                    MappedStatement newMappedStatement = buildNewMappedStatement(ms, new InnerSqlSource(newBoundSql));
                    // The new BoundSql starts without additional parameters (for example those
                    // added by foreach or bind), so they are copied; without them those
                    // placeholders could not be bound.
                    for (ParameterMapping mapping : boundSql.getParameterMappings()) {
                        String prop = mapping.getProperty();
                        if (boundSql.hasAdditionalParameter(prop)) {
                            newBoundSql.setAdditionalParameter(prop, boundSql.getAdditionalParameter(prop));
                        }
                    }
                    // The invocation's argument array is modified in place so proceed() runs with
                    // the new statement. In the four-argument case the executor later asks the new
                    // statement's InnerSqlSource and receives newBoundSql.
                    Object[] queryArgs = invocation.getArgs();
                    queryArgs[0] = newMappedStatement;
                    if (queryArgs.length == 6) {
                        queryArgs[5] = newBoundSql;
                    }
                }
            }
        }
        return invocation.proceed();
    }

    /**
     * 解析sql更改参数转义后，修改SQL转义字符
     */
    private String modifyBoundSql(Configuration configuration, String originalSql, Object parameterObject, SqlNode sqlNode) {
        // Applying the root node to a DynamicContext yields the SQL text with #{...} placeholders
        // still present. That text is needed to map each LIKE fragment to its parameter name and
        // position.
        DynamicContext context = new DynamicContext(configuration, parameterObject);
        sqlNode.apply(context);
        String contextSql = context.getSql();
        return modifyLikeSql(originalSql, contextSql, parameterObject);
    }

    private String modifyLikeSql(String originalSql, String boundParamSql, Object parameterObject) {
        // Only Map parameters can hold the "ew" wrapper. Returning "" makes the caller skip
        // rewriting.
        if (!(parameterObject instanceof Map)) {
            return "";
        }
        // 已经转义了，不需要处理了
        if (boundParamSql.toLowerCase().contains(ESCAPE_STATEMENT)) {
            return "";
        }
        Matcher matcher = REGEX_LIKE_PATTERN.matcher(boundParamSql);
        Map<String, String> replaceFields = new HashMap<>();
        // Keyed by parameter name, so a name matched twice keeps only its last fragment.
        while (matcher.find()) {
            String regexMatcher = matcher.group();
            if (HussarUtils.isEmpty(regexMatcher)) {
                continue;
            }
            String key = getParameterKey(regexMatcher);
            if (HussarUtils.isNotEmpty(key)) {
                replaceFields.put(key, regexMatcher);
            }
        }
        // 根据key获取参数列表
        Map<String, Object> paramMap = (Map<String, Object>) parameterObject;
        // Values are looked up in the wrapper's name/value pairs by the extracted key. Keys absent
        // there yield null and are skipped by the String check.
        if (HussarUtils.isNotEmpty(paramMap) && paramMap.containsKey("ew") && paramMap.get("ew") instanceof AbstractWrapper) {
            AbstractWrapper obj = (AbstractWrapper) paramMap.get("ew");
            for (Map.Entry<String, String> entry : replaceFields.entrySet()) {
                Object val = obj.getParamNameValuePairs().get(entry.getKey());
                if (val instanceof String) {
                    String parameter = val.toString();
                    // Requires % at both ends and at least one inner character, e.g. "%a_b%"
                    // passes and becomes "a_b", while "%%" or "abc%" are skipped.
                    if (parameter.length() <= 2 || !parameter.startsWith("%") || !parameter.endsWith("%")) {
                        continue;
                    }
                    parameter = parameter.substring(1, parameter.length() - 1);
                    if (SPECIAL_WORD_PATTERN.matcher(parameter).find() && !ALREADY_RESOLVE.matcher(parameter).find()) {
                        parameter = resolveParameter(parameter);
                        originalSql = resolveSql(originalSql, boundParamSql, entry.getValue());
                        // The wrapper's value is replaced in place; the new BoundSql shares this
                        // parameter object, so the escaped value is what gets bound.
                        obj.getParamNameValuePairs().put(entry.getKey(), "%" + parameter + "%");
                    }
                }
            }
        }

        return originalSql;
    }

    private String resolveParameter(String param) {
        // Prefixes every '%', '_' and '|' with '|'. For example "a%b_" becomes "a|%b|_" and "x|%"
        // becomes "x|||%".
        StringBuffer sb = new StringBuffer();
        for (Character cur : param.toCharArray()) {
            if (symbols.contains(cur)) {
                sb.append(ESCAPE_SYMBOL);
            }
            sb.append(cur);
        }
        return sb.toString();
    }

    /**
     * 在like参数占位符后追加转义声明
     */
    private String resolveSql(String originalSql, String boundParamSql, String regexMatcher) {
        // The fragment's #{...} is the n-th placeholder of the statement, so the n-th '?' of the
        // final SQL is this parameter's, also when several LIKE share one column. For example
        // "name LIKE ?" becomes "name LIKE ? escape '|'".
        int placeholder = StringUtils.countOccurrencesOf(boundParamSql.substring(0, boundParamSql.indexOf(regexMatcher)), "#{");
        // Walks forward from the first '?' once per preceding placeholder. If the SQL has fewer
        // '?' than expected, index becomes -1 and the SQL is left unchanged.
        int index = originalSql.indexOf('?');
        for (int i = 0; i < placeholder && index >= 0; i++) {
            index = originalSql.indexOf('?', index + 1);
        }

        if (index >= 0) {
            String pre = originalSql.substring(0, index);
            String back = originalSql.substring(index + 1);
            // The inserted text contains no '?', so later calls that count '?' on the already
            // modified SQL still land on the right position.
            originalSql = pre + "? " + ESCAPE_STATEMENT + back;
        }
        return originalSql;
    }

    // Takes the text after the first '#', strips braces and keeps the last dot-separated segment,
    // e.g. "t.name LIKE #{ew.paramNameValuePairs.p1}" gives "p1". Without a '#' the key is empty
    // and the fragment is ignored.
    private String getParameterKey(String regexMatcher) {
        String key = "";
        String[] temp = regexMatcher.split("#");
        if (temp.length > 1) {
            key = temp[1];
            String[] strs = key.replace("{", "").replace("}", "").split("\\.");
            if (strs.length > 0) {
                key = strs[strs.length - 1];
            }
        }
        return key.trim();
    }

    /**
     * 提供SqlSource
     */
    class InnerSqlSource implements SqlSource {
        private BoundSql boundSql;

        public InnerSqlSource(BoundSql boundSql) {
            this.boundSql = boundSql;
        }

        @Override
        public BoundSql getBoundSql(Object parameterObject) {
            return boundSql;
        }
    }

    // Copies the settings the executor relies on onto a statement with the same id and command
    // type, differing only in its SqlSource. Only the first key property is carried over.
    private MappedStatement buildNewMappedStatement(MappedStatement ms, SqlSource sqlSource) {
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), sqlSource, ms.getSqlCommandType());
        builder.resource(ms.getResource());
        builder.fetchSize(ms.getFetchSize());
        builder.statementType(ms.getStatementType());
        builder.keyGenerator(ms.getKeyGenerator());
        if (ms.getKeyProperties() != null && ms.getKeyProperties().length > 0) {
            builder.keyProperty(ms.getKeyProperties()[0]);
        }
        builder.timeout(ms.getTimeout());
        builder.parameterMap(ms.getParameterMap());
        builder.resultMaps(ms.getResultMaps());
        builder.resultSetType(ms.getResultSetType());
        builder.cache(ms.getCache());
        builder.flushCacheRequired(ms.isFlushCacheRequired());
        builder.useCache(ms.isUseCache());
        return builder.build();
    }
}
