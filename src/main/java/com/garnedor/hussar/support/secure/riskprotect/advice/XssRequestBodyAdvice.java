/*
 * Spring MVC request-body advice that checks and cleans each request body before a converter turns
 * it into a controller argument. beforeBodyRead matches the request URI first against the
 * exclusion patterns, then against a blacklist of path patterns, and only then reads the body as
 * UTF-8, cleans it and returns a replacement message holding the cleaned bytes. JSON objects and
 * arrays are cleaned value by value, leaving keys untouched; any other body is cleaned as one
 * string. The exclusion and blacklist sets are built once in the constructor and read through
 * volatile fields. The cleaning level is read from the properties on every request.
 */
package com.garnedor.hussar.support.secure.riskprotect.advice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.garnedor.hussar.support.secure.riskprotect.core.utils.HussarPathMatcher;
import com.garnedor.hussar.support.secure.riskprotect.core.utils.PatternMatcher;
import com.garnedor.hussar.support.secure.riskprotect.core.utils.XssPattern;
import com.garnedor.hussar.support.secure.riskprotect.properties.FirewallProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.NonNull;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdvice;

/**
 * xss防护(请求体防护)
 */
@Order(2)
@ControllerAdvice
public class XssRequestBodyAdvice implements RequestBodyAdvice {
    /**
     * Static so that the static cleanXss can warn whenever a value was changed.
     */
    private static final Logger logger = LoggerFactory.getLogger(XssRequestBodyAdvice.class);

    private final FirewallProperties firewallProperties;

    protected static final PatternMatcher PATH_MATCHER = HussarPathMatcher.getInstance();

    /**
     * Comma-separated default patterns that initExclusionsCache splits into single entries and
     * merges with the configured blacklist.
     */
    private static final String DEFAULT_PATH_CHECKS = "*/sqlnet.log,*/sqlnet.trc,*/status.cgi,*.cgi,*.dll,*.exe,*.sh,*.bat*,/servlet/viewsource.jsp,/cgi-bin/htgrep/*,*.asp,*.aspx,*php,*php5,*php4,*php3,*php2,*php1,*.swp";

    /**
     * Matched against the URI after the context path has been stripped, and consulted before any
     * blocking or cleaning.
     */
    private volatile Set<String> exclusionsCache;
    /**
     * Defaults plus the configured blacklist, matched against the full URI with the context path
     * still in it.
     */
    private volatile Set<String> pathChecksCache;
    private volatile int cacheVersion = 0;

    /**
     * Both sets are built once here, so the blacklist is a snapshot in a new HashSet taken at
     * construction.
     */
    public XssRequestBodyAdvice(FirewallProperties firewallProperties) {
        this.firewallProperties = firewallProperties;
        // 初始化缓存
        initExclusionsCache();
    }

    /**
     * 初始化排除项缓存
     */
    private void initExclusionsCache() {
        // isExclusion iterates this set without a null check, so the properties must supply a
        // non-null set.
        exclusionsCache = firewallProperties.getExclusions();
        
        Set<String> pathChecks = new HashSet<>();
        // The HashSet drops any configured entry that repeats a default one.
        pathChecks.addAll(Arrays.asList(DEFAULT_PATH_CHECKS.split(",")));
        List<String> xssBlacklist = firewallProperties.getXssBlacklist();
        if (xssBlacklist != null && !xssBlacklist.isEmpty()) {
            pathChecks.addAll(xssBlacklist);
        }
        pathChecksCache = pathChecks;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, @NonNull Type targetType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true applies this advice to every body parameter, whatever its target type or
        // converter.
        return true;
    }

    @Override
    public Object handleEmptyBody(Object body, @NonNull HttpInputMessage inputMessage,
                                  @NonNull MethodParameter parameter, @NonNull Type targetType,
                                  @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // An empty body is passed through unchanged, with no cleaning or logging.
        return body;
    }

    @Override
    @NonNull
    public HttpInputMessage beforeBodyRead(@NonNull HttpInputMessage inputMessage, @NonNull MethodParameter parameter,
                                           @NonNull Type targetType,
                                           @NonNull Class<? extends HttpMessageConverter<?>> converterType)
            throws IOException {
        // Outside a bound request this is "", and then both checks return false, so the body is
        // still cleaned.
        String requestUri = getRequestUri();
        // 排除项判断
        if (isExclusion(requestUri)) {
            // An excluded URI gets the original message back, skipping both the blacklist and all
            // cleaning.
            return inputMessage;
        }

        // URL 路径检查
        if (isPathCheckBlacklisted(requestUri)) {
            // This unchecked exception escapes argument resolution, so the controller method is
            // never invoked.
            throw new SecurityException("请求路径被安全策略拦截");
        }

        // 获取配置的 XSS 清洗级别
        String xssLevel = firewallProperties.getFirewallXssLevel();
        // Reads the whole body into memory, and the original stream is consumed here, so from now
        // on only the replacement message carries the body.
        String requestBody = StreamUtils.copyToString(inputMessage.getBody(), StandardCharsets.UTF_8);
        
        // 处理 JSON 格式的请求体，避免清洗键名
        String filteredBody = filterJsonValues(requestBody, xssLevel);
        // Headers are copied as they were, and the cleaned text is re-encoded as UTF-8.
        return new XssHttpInputMessage(inputMessage.getHeaders(), filteredBody.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 获取请求URI
     */
    private static String getRequestUri() {
        // Request attributes are null when no request is bound to the current thread.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return "";
        }
        return attributes.getRequest().getRequestURI();
    }

    /**
     * 检查URL路径是否在黑名单中
     */
    private boolean isPathCheckBlacklisted(String requestUri) {
        if (requestUri == null || requestUri.isEmpty()) {
            return false;
        }

        // Reads the volatile field once, so the whole loop works on a single set.
        Set<String> pathChecks = pathChecksCache;

        for (String blackPath : pathChecks) {
            // Returns on the first matching pattern; the set's iteration order does not affect the
            // boolean result.
            if (PATH_MATCHER.matches(blackPath, requestUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排除项判断
     */
    private boolean isExclusion(String requestUri) {
        if (requestUri == null || requestUri.isEmpty()) {
            return false;
        }
        // 获取request
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return false;
        }
        HttpServletRequest request = attributes.getRequest();
        String contextPath = request.getContextPath();
        
        Set<String> excludesPattern = exclusionsCache;

        // With context path "/app", the URI "/app/api/login" becomes "/api/login"; a leading "/"
        // is added back if the remainder lacks one.
        String requestURItmp = requestUri;
        if (contextPath != null && !contextPath.isEmpty() && requestURItmp.startsWith(contextPath)) {
            requestURItmp = requestURItmp.substring(contextPath.length());
            if (!requestURItmp.startsWith("/")) {
                requestURItmp = "/" + requestURItmp;
            }
        }

        for (String pattern : excludesPattern) {
            if (PATH_MATCHER.matches(pattern, requestURItmp)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @NonNull
    public Object afterBodyRead(@NonNull Object body, @NonNull HttpInputMessage inputMessage,
                                @NonNull MethodParameter parameter, @NonNull Type targetType,
                                @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Nothing to do here because cleaning already happened on the raw text before conversion.
        return body;
    }

    /**
     * 过滤 JSON 中的值（而非键名）
     * @param jsonBody JSON 字符串
     * @param xssLevel XSS 清洗级别
     * @return 清洗后的 JSON 字符串
     */
    private String filterJsonValues(String jsonBody, String xssLevel) {
        // A null or blank body is returned as it is.
        if (jsonBody == null || jsonBody.trim().isEmpty()) {
            return jsonBody;
        }
        
        try {
            // A parse failure or a scalar result, such as a bare number or quoted string, falls
            // back to cleaning the raw text as a whole.
            Object parsed = JSON.parse(jsonBody, Feature.DisableSpecialKeyDetect);
            if (parsed instanceof JSONObject) {
                filterJsonObject((JSONObject) parsed, xssLevel);
                // Re-serialising produces compact JSON, so the body the converter sees can differ
                // in whitespace from what the client sent.
                return JSON.toJSONString(parsed);
            } else if (parsed instanceof JSONArray) {
                filterJsonArray((JSONArray) parsed, xssLevel);
                return JSON.toJSONString(parsed);
            } else {
                // 如果解析后不是 JSON 对象或数组，退回到正则处理
                return cleanXss(jsonBody, xssLevel);
            }
        } catch (Exception e) {
            // JSON 解析失败时，退回到正则处理（兼容 form-urlencoded 等其他格式）
            return cleanXss(jsonBody, xssLevel);
        }
    }
    
    /**
     * 递归过滤 JSONObject 中的所有字符串值
     */
    private void filterJsonObject(JSONObject jsonObject, String xssLevel) {
        // setValue replaces values without structural changes, so iterating the entry set while
        // writing is allowed; numbers, booleans and nulls are skipped.
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                entry.setValue(cleanXss((String) value, xssLevel));
            } else if (value instanceof JSONObject) {
                filterJsonObject((JSONObject) value, xssLevel);
            } else if (value instanceof JSONArray) {
                filterJsonArray((JSONArray) value, xssLevel);
            }
        }
    }
    
    /**
     * 递归过滤 JSONArray 中的所有字符串值
     */
    private void filterJsonArray(JSONArray jsonArray, String xssLevel) {
        // Strings are replaced by index in place, and nested containers recurse into the same two
        // methods.
        for (int i = 0; i < jsonArray.size(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof String) {
                jsonArray.set(i, cleanXss((String) value, xssLevel));
            } else if (value instanceof JSONObject) {
                filterJsonObject((JSONObject) value, xssLevel);
            } else if (value instanceof JSONArray) {
                filterJsonArray((JSONArray) value, xssLevel);
            }
        }
    }

    /**
     * 根据配置的XSS级别清洗字符串，请求参数由XssHttpServletRequestWrapper同样清洗
     */
    public static String cleanXss(String value, String xssLevel) {
        // Null or empty input returns at once, with no logging.
        if (value == null || value.isEmpty()) {
            return value;
        }

        String result;

        // "a" or "A" selects A, and "c" or "C" selects C; any other value, including null, falls
        // through to B, since equalsIgnoreCase on the literal accepts null.
        if ("A".equalsIgnoreCase(xssLevel)) {
            result = levelA(value);
        } else if ("C".equalsIgnoreCase(xssLevel)) {
            result = levelC(value);
        } else {
            result = levelB(value);
        }

        // Logs only when cleaning changed the value; outside a request the URI logged is "".
        if (!value.equals(result)) {
            logger.warn("请求:{},被xss拦截器处理", getRequestUri());
        }

        return result;
    }

    /**
     * Each pattern stops at a line break, because "." does not match newlines.
     */
    private static String levelA(String value) {
        // "x eval(a(1)) y" becomes "x  y", because the greedy group runs to the last ")" on the
        // line; "src='javascript:go()'>" becomes "src=\"\">".
        String newValue = value;
        // 输入的字符串删除掉javascript eval方法
        newValue = newValue.replaceAll("eval\\((.*)\\)", "");
        // 删除掉img等标签上的js脚本
        newValue = newValue.replaceAll("[\\\"\\'][\\s]*javascript:(.*)[\\\"\\']", "\"\"");
        // 删除掉script标签，不删除单词中的script字样
        newValue = newValue.replaceAll("</?script\\b[^>]*>", "");
        // Opening and closing script tags are removed only when they start with "<", so
        // "description" stays as it is.
        return newValue;
    }

    private static String levelB(String value) {
        // Level B is level A followed by the XssPattern replacement.
        String rtnValue = levelA(value);
        rtnValue = XssPattern.checkAndReplace(rtnValue);
        return rtnValue;
    }

    private static String levelC(String value) {
        String newValue = value;
        // Level C applies only this one pattern removal and does not run level A's rules.
        newValue = XssPattern.DIVINE_LEVEL_PATTERN.matcher(newValue).replaceAll("");
        return newValue;
    }

    /**
     * Each getBody call opens a new stream over the same bytes, so the cleaned body can be read
     * more than once.
     */
    private static class XssHttpInputMessage implements HttpInputMessage {
        private final HttpHeaders headers;
        private final byte[] body;

        public XssHttpInputMessage(HttpHeaders headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }

        public InputStream getBody() {
            return new ByteArrayInputStream(this.body);
        }

        public HttpHeaders getHeaders() {
            return this.headers;
        }
    }
}
