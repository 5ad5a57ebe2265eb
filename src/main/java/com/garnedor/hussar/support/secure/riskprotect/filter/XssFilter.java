/*
 * Servlet filter that screens each HTTP request by URI before passing it down the chain. The init
 * method reads comma-separated pattern lists from the filter's init parameters and stores the
 * servlet context path. doFilter forwards requests matching a path-check pattern to
 * "/exception/500". It passes excluded URIs through unchanged and wraps every other request in
 * XssHttpServletRequestWrapper with the configured xssLevel.
 */
package com.garnedor.hussar.support.secure.riskprotect.filter;

import com.garnedor.hussar.support.secure.riskprotect.XssHttpServletRequestWrapper;
import com.garnedor.hussar.support.secure.riskprotect.core.utils.HussarPathMatcher;
import com.garnedor.hussar.support.secure.riskprotect.core.utils.PatternMatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * xss过滤器，作用于请求body及url参数
 */
public class XssFilter implements Filter {

	/**
	 * 自定义拦截属性
	 */
	FilterConfig filterConfig;

	public static final String PARAM_NAME_EXCLUSIONS = "exclusions";

	public static final String PARAM_NAME_PATHCHECKS="pathChecks";
	/**
	 * xss过滤级别
	 */
	private String xssLevel;

	/**
	 * 除外链接
	 */
	private Set<String> excludesPattern;

	/**
	 * 需要检查的路径
	 */
	private Set<String> pathCheck;

	/**
	 * 应用上下文路径
	 */
	protected String contextPath;

	/**
	 * 路径匹配符
	 */
	protected PatternMatcher pathMatcher = HussarPathMatcher.getInstance();
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String exclusions = filterConfig.getInitParameter(PARAM_NAME_EXCLUSIONS);
		String pathChecks = filterConfig.getInitParameter(PARAM_NAME_PATHCHECKS);

		// Both sets are built only when exclusions is non-blank. Otherwise both stay null, and no
		// exclusion or path check applies. Without pathChecks the path check stays null as well.
		if (exclusions != null && exclusions.trim().length() != 0) {
			this.excludesPattern = new HashSet<>(Arrays.asList(exclusions.split("\\s*,\\s*")));
			this.pathCheck = pathChecks == null ? null : new HashSet<>(Arrays.asList(pathChecks.split("\\s*,\\s*")));
		}
		this.filterConfig = filterConfig;
		// A root deployment reports an empty context path, which is stored as "/" so isExclusion
		// can still strip it.
		this.contextPath = getContextPath(filterConfig.getServletContext());
	}
	private String getContextPath(ServletContext servletContext) {
		String contextPath = servletContext.getContextPath();
		if (contextPath == null || contextPath.length() == 0) {
			contextPath = "/";
		}
		return contextPath;
	}

	@Override
	public void destroy() {
		this.filterConfig = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpServletRequest = (HttpServletRequest) request;

		String requestUri = httpServletRequest.getRequestURI();
		// Path-check patterns are matched against the full request URI, context path included,
		// unlike exclusion patterns.
		if (pathCheck != null) {
			for (String blackPath : pathCheck) {
				if (pathMatcher.matches(blackPath, requestUri)) {
					// The return after forwarding keeps the filter chain from running for a
					// blocked request.
					request.getRequestDispatcher("/exception/500").forward(request, response);
					return;
				}
			}
		}
		if (isExclusion(requestUri)) {
			chain.doFilter(request, response);
		} else {
			// xssLevel is only assigned through setXssLevel, so the wrapper receives null unless
			// that setter ran before requests arrive.
			chain.doFilter(new XssHttpServletRequestWrapper(httpServletRequest,getXssLevel()), response);
		}
	}

	public String getXssLevel() {
		return xssLevel;
	}

	public void setXssLevel(String xssLevel) {
		this.xssLevel = xssLevel;
	}

	/**
	 * 内部通过contextPath, pathMatcher做排除请求地址路径的匹配
	 *
	 * @param requestURI 请求地址
	 * @return 是否为排除的请求地址
	 */
	private boolean isExclusion(String requestURI) {
		String requestURItmp = requestURI;
		boolean isexclusion = false;
		if (this.excludesPattern != null && requestURItmp != null) {
			// Example: context "/app" turns "/app/api/x" into "/api/x"; with context "/", "/api/x"
			// becomes "api/x" and the check below restores "/api/x".
			if (this.contextPath != null && requestURItmp.startsWith(this.contextPath)) {
				requestURItmp = requestURItmp.substring(this.contextPath.length());
				if (!requestURItmp.startsWith("/")) {
					requestURItmp = "/" + requestURItmp;
				}
			}

			// The loop does not stop at the first match, and any single matching pattern makes the
			// request excluded.
			for (String pattern : this.excludesPattern) {
				if (pathMatcher.matches(pattern, requestURItmp)) {
					isexclusion = true;
				}
			}
		}

		return isexclusion;
	}

}
