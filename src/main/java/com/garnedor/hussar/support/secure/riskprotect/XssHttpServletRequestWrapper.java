/*
 * Wraps a servlet request so that every parameter read through getParameter, getParameterValues or
 * getParameterMap is passed through XssRequestBodyAdvice.cleanXss at the level fixed when the
 * wrapper is built. Cleaning runs on each call rather than once. The wrapped request's arrays and
 * map are never changed; new ones are returned.
 */
package com.garnedor.hussar.support.secure.riskprotect;

import com.garnedor.hussar.support.secure.riskprotect.advice.XssRequestBodyAdvice;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * xss请求包装，按级别清洗请求参数；json请求体由XssRequestBodyAdvice处理
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final String xssLevel;

    /**
     * xssLevel goes to cleanXss unchanged. The tests use A, B, lowercase c and null.
     */
    public XssHttpServletRequestWrapper(HttpServletRequest request, String xssLevel) {
        super(request);
        this.xssLevel = xssLevel;
    }

    @Override
    public String getParameter(String name) {
        return XssRequestBodyAdvice.cleanXss(super.getParameter(name), xssLevel);
    }

    @Override
    public String[] getParameterValues(String name) {
        return cleanValues(super.getParameterValues(name));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new LinkedHashMap keeps the wrapped map's parameter order and holds a cleaned copy of
        // each value array.
        Map<String, String[]> parameterMap = new LinkedHashMap<>();
        super.getParameterMap().forEach((name, values) -> parameterMap.put(name, cleanValues(values)));
        return parameterMap;
    }

    private String[] cleanValues(String[] values) {
        if (values == null) {
            return null;
        }
        String[] cleaned = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            cleaned[i] = XssRequestBodyAdvice.cleanXss(values[i], xssLevel);
        }
        return cleaned;
    }
}
