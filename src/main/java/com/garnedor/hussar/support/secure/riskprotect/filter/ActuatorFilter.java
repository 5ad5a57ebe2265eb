/*
 * Limits access to actuator endpoints by client IP. When actuator access checking is enabled, a
 * request whose path inside the application starts with /actuator passes only if its IP is listed
 * exactly or falls inside a configured start–end range. Each rejection is thrown as a
 * HussarException within the try block and caught in a single handler. That handler logs the
 * message, writes it as a UTF-8 body with status 500, and returns without calling the chain.
 * Requests outside /actuator, or arriving while checking is off, go straight to the next filter.
 */
package com.garnedor.hussar.support.secure.riskprotect.filter;

import com.garnedor.hussar.platform.core.utils.HussarUtils;
import com.garnedor.hussar.platform.core.utils.IpUtils;
import com.garnedor.hussar.support.exception.HussarException;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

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

/**
 * @ClassName: ActuatorFilter
 * @Description:actuator端点拦截器
 */
public class ActuatorFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActuatorFilter.class);

    private SecureRiskProtectProperties secureRiskProtectProperties;

    public ActuatorFilter(SecureRiskProtectProperties secureRiskProtectProperties){
        this.secureRiskProtectProperties = secureRiskProtectProperties;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            // The path is taken within the application, so a context path does not skip the check.
            String path = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length());
            // With checking switched off, the whole block is skipped and the request is forwarded
            // unchanged.
            if (path.startsWith("/actuator") && secureRiskProtectProperties.getActuatorAccessCheck()) {
                String requestIp = IpUtils.getIp(httpServletRequest);
                // An IP that cannot be resolved is rejected instead of being compared against the
                // lists.
                if (HussarUtils.isBlank(requestIp)) {
                    throw new HussarException("获取请求ip失败，不允许访问actuator端点");
                }
                List<String> ips = secureRiskProtectProperties.getActuatorAccessIps();
                List<SecureRiskProtectProperties.IpSegment> ipSegments = secureRiskProtectProperties.getActuatorAccessIpSegments();
                // The default is deny: with neither exact IPs nor ranges configured, no request
                // reaches the matching below.
                if (HussarUtils.isAllEmpty(ips, ipSegments)) {
                    throw new HussarException("未配置允许访问actuator端点的ip，请求被拒绝");
                }
                Boolean valid = false;
                if (ips.contains(requestIp)) {
                    valid = true;
                }
                if (!valid && HussarUtils.isNotEmpty(ipSegments)) {
                    // Ranges are tried only after the exact match fails; the request IP and both
                    // bounds are turned into numbers by IpUtils and compared.
                    Long ipValue = IpUtils.convertStrIpToLong(requestIp);
                    valid = ipSegments.stream().anyMatch(ipSegment -> {
                        try {
                            Long start = IpUtils.convertStrIpToLong(ipSegment.getStartIp());
                            Long end = IpUtils.convertStrIpToLong(ipSegment.getEndIp());
                            // Both bounds are inclusive, so a request IP equal to a segment's
                            // start or end address is accepted.
                            return ipValue >= start && ipValue <= end;
                        } catch (Exception e) {
                            // A segment whose bounds cannot be converted rejects the request;
                            // anyMatch stops at the first matching segment, so a bad segment after
                            // a match is never reached.
                            throw new HussarException("允许访问actuator端点的ip段类型转换失败，请求被拒绝");
                        }
                    });
                }
                if (!valid) {
                    throw new HussarException("请求ip未在允许访问名单内，actuator端点请求被拒绝");
                }
            }
        } catch (HussarException e) {
            LOGGER.error(e.getLocalizedMessage());
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            // Every rejection reason shares status 500, and only the message text differs.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ServletOutputStream outputStream = httpServletResponse.getOutputStream();
            outputStream.write(e.getLocalizedMessage().getBytes(StandardCharsets.UTF_8));
            // Returning without chain.doFilter means the actuator endpoint never runs for a
            // rejected request.
            return;
        }
        // Reached only when no HussarException was thrown, including all requests that are not
        // actuator requests.
        chain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException {}

    public void destroy() {}

}
