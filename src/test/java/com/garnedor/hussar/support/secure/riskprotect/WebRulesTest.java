/*
 * Tests the web rules without a Spring context: the path matcher, parameter cleaning at each
 * level, and the actuator, XSS and Referer filters. Each filter runs on a mock GET
 * /actuator/health request.
 */
package com.garnedor.hussar.support.secure.riskprotect;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnedor.hussar.support.secure.riskprotect.core.utils.HussarPathMatcher;
import com.garnedor.hussar.support.secure.riskprotect.filter.ActuatorFilter;
import com.garnedor.hussar.support.secure.riskprotect.filter.ReferCorsFilter;
import com.garnedor.hussar.support.secure.riskprotect.filter.XssFilter;
import com.garnedor.hussar.support.secure.riskprotect.properties.SecureRiskProtectProperties;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class WebRulesTest {

    @Test
    void pathPatternsMatchByTheirStars() {
        // Each pattern shape gets one path that matches and one that just misses.
        HussarPathMatcher matcher = HussarPathMatcher.getInstance();
        assertThat(matcher.matches("*.bat*", "/run.bat/x")).isTrue();
        assertThat(matcher.matches("*.bat*", "/run.bak")).isFalse();
        assertThat(matcher.matches("*/sqlnet.log", "/a/sqlnet.log")).isTrue();
        assertThat(matcher.matches("*/sqlnet.log", "/a/sqlnet.log.1")).isFalse();
        assertThat(matcher.matches("/cgi-bin/htgrep/*", "/cgi-bin/htgrep/x")).isTrue();
        // A prefix pattern must match from the first character, so the same text later in the path
        // does not count.
        assertThat(matcher.matches("/cgi-bin/htgrep/*", "/x/cgi-bin/htgrep/")).isFalse();
        assertThat(matcher.matches("/api/*/raw", "/api/v1/raw")).isTrue();
        assertThat(matcher.matches("/api/*/raw", "/api/v1/raw2")).isFalse();
        assertThat(matcher.matches("/echo", "/echo")).isTrue();
        assertThat(matcher.matches("/echo", "/echo/")).isFalse();
    }

    @Test
    void parametersAreCleanedAtEachLevel() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("text", "<SCRIPT>alert(1)</SCRIPT>", "<script>go</script>", "<img src=x onerror=go>", "50%_&", "subscription");
        // Level A is expected to change only the lowercase script value, to go.
        assertThat(new XssHttpServletRequestWrapper(request, "A").getParameterValues("text"))
                .containsExactly("<SCRIPT>alert(1)</SCRIPT>", "go", "<img src=x onerror=go>", "50%_&", "subscription");
        // At B the uppercase script element goes with its content, and onerror is cut, leaving
        // <img src=x>. subscription survives because the patterns only match script in tag form.
        assertThat(new XssHttpServletRequestWrapper(request, "B").getParameterMap().get("text"))
                .containsExactly("", "go", "<img src=x>", "50%_&", "subscription");
        // Lowercase c acts as level C: only < > " ' ( ) are deleted, and the tag words stay as
        // text.
        assertThat(new XssHttpServletRequestWrapper(request, "c").getParameterValues("text"))
                .containsExactly("SCRIPTalert1/SCRIPT", "scriptgo/script", "img src=x onerror=go", "50%_&", "subscription");
        // With a null level, getParameter returns the first value cleaned to empty, the same
        // result level B gives.
        assertThat(new XssHttpServletRequestWrapper(request, null).getParameter("text")).isEmpty();
    }

    @Test
    void actuatorSegmentsIncludeTheirBounds() throws Exception {
        SecureRiskProtectProperties properties = new SecureRiskProtectProperties();
        properties.setActuatorAccessIpSegments(Collections.singletonList(segment("10.0.0.1", "10.0.0.9")));
        ActuatorFilter filter = new ActuatorFilter(properties);
        assertThat(status(filter, "10.0.0.1", null)).isEqualTo(200);
        assertThat(status(filter, "10.0.0.9", null)).isEqualTo(200);
        assertThat(status(filter, "10.0.0.0", null)).isEqualTo(500);
        assertThat(status(filter, "10.0.1.1", null)).isEqualTo(500);
        assertThat(status(filter, "0:0:0:0:0:0:0:1", null)).isEqualTo(500);
        // Replacing the range after the filter is built still takes effect. A start address that
        // is not an IP then yields the conversion-failure message.
        properties.setActuatorAccessIpSegments(Collections.singletonList(segment("10.0.0.x", "10.0.0.9")));
        assertThat(response(filter, "10.0.0.1", null).getContentAsString())
                .isEqualTo("允许访问actuator端点的ip段类型转换失败，请求被拒绝");
    }

    @Test
    void actuatorWithoutListsDeniesAllUnlessTheCheckIsOff() throws Exception {
        SecureRiskProtectProperties properties = new SecureRiskProtectProperties();
        ActuatorFilter filter = new ActuatorFilter(properties);
        assertThat(response(filter, "127.0.0.1", null).getContentAsString())
                .isEqualTo("未配置允许访问actuator端点的ip，请求被拒绝");
        properties.setActuatorAccessCheck(false);
        assertThat(status(filter, "127.0.0.1", null)).isEqualTo(200);
    }

    @Test
    void xssFilterStartsWithExclusionsAlone() throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // Only the exclusions parameter is set. init copes without the path-check parameter, and a
        // path that is not excluded still gets 200.
        config.addInitParameter(XssFilter.PARAM_NAME_EXCLUSIONS, "/echo/");
        XssFilter filter = new XssFilter();
        filter.init(config);
        assertThat(status(filter, "127.0.0.1", null)).isEqualTo(200);
    }

    @Test
    void refererListsThatAreEmptyOrStarAllowAll() throws Exception {
        ReferCorsFilter filter = new ReferCorsFilter();
        // Empty origin and method lists accept any Referer, and so does * in both lists.
        filter.setAllowedOrigins(Collections.emptyList());
        filter.setAllowedMethods(Collections.emptyList());
        assertThat(status(filter, "127.0.0.1", "http://evil.example/")).isEqualTo(200);
        filter.setAllowedOrigins(Arrays.asList("http://localhost:8080", "*"));
        filter.setAllowedMethods(Arrays.asList("post", "*"));
        assertThat(status(filter, "127.0.0.1", "http://evil.example/")).isEqualTo(200);
        // Methods compare without regard to case, so get allows the GET request.
        filter.setAllowedMethods(Collections.singletonList("get"));
        filter.setAllowedOrigins(Collections.singletonList("http://localhost:8080"));
        assertThat(status(filter, "127.0.0.1", "http://localhost:8080/x")).isEqualTo(200);
    }

    private static SecureRiskProtectProperties.IpSegment segment(String startIp, String endIp) {
        SecureRiskProtectProperties.IpSegment segment = new SecureRiskProtectProperties.IpSegment();
        segment.setStartIp(startIp);
        segment.setEndIp(endIp);
        return segment;
    }

    /**
     * 200 means the filter passed the request on, since MockHttpServletResponse starts at 200.
     */
    private static int status(Filter filter, String address, String referer) throws Exception {
        return response(filter, address, referer).getStatus();
    }

    private static MockHttpServletResponse response(Filter filter, String address, String referer) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/actuator/health");
        request.setRemoteAddr(address);
        if (referer != null) {
            request.addHeader("Referer", referer);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // UTF-8 lets getContentAsString read the Chinese denial texts back intact.
        response.setCharacterEncoding("UTF-8");
        filter.doFilter(request, response, new MockFilterChain());
        return response;
    }
}
