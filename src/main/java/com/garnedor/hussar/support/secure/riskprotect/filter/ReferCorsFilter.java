/*
 * Rejects requests whose Referer header comes with a method or an origin missing from configured
 * allow-lists, answering 403 with a fixed message. Requests without a Referer are not checked.
 * Both lists arrive through setters after construction; a null or empty list skips its check, and
 * a "*" entry allows every value. The method check runs first, and the origin check runs only if
 * the method passed. An exception during checking is logged, and the request goes on with whatever
 * isCors held at that moment.
 */
package com.garnedor.hussar.support.secure.riskprotect.filter;

import com.garnedor.hussar.platform.core.utils.HussarUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * @ClassName: ReferCorsFilter
 * @Description:refer跨域过滤器
 */
public class ReferCorsFilter implements Filter  {

    /**
     * 引入日志
     */
    private final Logger logger = LoggerFactory.getLogger(ReferCorsFilter.class);

    /**
     * refer来源可访问列表
     */
    private List<String> allowedOrigins;

    /**
     * 允许的请求方法：GET、POST、PUT、OPTIONS、DELETE等集合
     */
    private List<String> allowedMethods;

    /**
     * The lists stay null until their setters are called, and both checks are skipped while they
     * are null.
     */
    public ReferCorsFilter() {}

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        /* 从请求头获取Referer，不存在时不做校验 */
        String refer = request.getHeader("Referer");
        // Starts false, so any path that does not explicitly reject the request lets it through.
        Boolean isCors = false;
        if (HussarUtils.isNotEmpty(refer)) {
            try {
                String method = request.getMethod();
                if (HussarUtils.isNotEmpty(allowedMethods) && HussarUtils.isNotEmpty(method) && !allowedMethods.contains("*")) {
                    // Methods compare ignoring case, so a request method "get" matches an allowed
                    // "GET".
                    Optional<String> optional = allowedMethods.stream().filter(allowedMethod -> allowedMethod.equalsIgnoreCase(method)).findFirst();
                    isCors = !optional.isPresent();
                }
                if (!isCors && HussarUtils.isNotEmpty(allowedOrigins)) {
                    /* 取Referer的源地址，取不到时使用原始Referer */
                    UriComponents uriComponents = UriComponentsBuilder.fromOriginHeader(refer).build();
                    // Falls back to the raw header when the built string is blank.
                    String referBaseUrl = HussarUtils.isNotBlank(uriComponents.toUriString()) ? uriComponents.toUriString() : refer;
                    if (!allowedOrigins.contains("*")) {
                        // Origins compare exactly and case-sensitively, so an entry must include
                        // the scheme and any explicit port, and must carry no path or trailing
                        // slash.
                        Optional<String> optional = allowedOrigins.stream().filter(allowedOrigin -> allowedOrigin.equals(referBaseUrl)).findFirst();
                        isCors = !optional.isPresent();
                    }
                }
            } catch (Exception e) {
                // The exception is logged and the request is not rejected for it; an unparseable
                // Referer therefore passes when the method check passed.
                logger.error("通过请求头refer判断是否跨域失败, refer = {}", refer, e);
            }
        }
        if (isCors) {
            // The rejection uses status 403 with a fixed body, and the chain is not called.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write("Request header refer not valid, Invalid CORS request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {}

    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * Stored as given; a "*" anywhere in the list switches off the origin check.
     */
    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Stored as given; a "*" anywhere in the list switches off the method check.
     */
    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

}
