/*
 * Exercises the library inside the example application through MockMvc. All tests share one
 * context, configured with an actuator IP range, allowed Referer origins and methods, and /echo/
 * on the XSS blacklist. Most tests send requests and check status and body. Others read beans from
 * the context, or start a second context when they need different settings or a real server.
 */
package com.garnedor.hussar.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.garnedor.hussar.support.mp.customizer.MybatisPlusInterceptorCustomizer;
import com.garnedor.hussar.support.secure.riskprotect.advice.XssRequestBodyAdvice;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.http.MockHttpInputMessage;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.util.StreamUtils;

/**
 * The library's jobs in the example application, joined by auto-configuration. MockMvc never calls Filter.init, so
 * XssFilter's exclusions and path checks are tested on the real server in XssFilterServerTest.
 */
@SpringBootTest(properties = {
        "hussar.secure.risk-protect.actuator-access-ip-segments[0].start-ip=10.0.0.1",
        "hussar.secure.risk-protect.actuator-access-ip-segments[0].end-ip=10.0.0.9",
        "hussar.secure.cors.allowed-origins=http://localhost:8080",
        "hussar.secure.cors.allowed-methods=GET,POST",
        // Spring MVC maps /echo/ to the /echo handlers too
        "hussar.secure.firewall.xss-blacklist=/echo/"})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    // Switching this property off is expected to remove every library bean.
    private static final String DISABLED = "hussar.secure.risk-protect.enable=false";

    @Autowired
    private ApplicationContext context;

    @Autowired
    private MockMvc mockMvc;

    @Test
    void startsEveryPartAndNoneWhenDisabled() {
        // One registration bean each for the actuator, XSS and Referer filters must exist.
        assertThat(context.getBeansOfType(FilterRegistrationBean.class)).containsKeys(
                "actuatorRegistrationBean", "xssFilterRegistrationBean", "referCorsFilterRegistrationBean");
        assertThat(context.getBeansOfType(XssRequestBodyAdvice.class)).hasSize(1);
        assertThat(context.getBeansOfType(MybatisPlusInterceptorCustomizer.class)).hasSize(1);
        // The second context runs without a web server and is closed by try-with-resources, so it
        // does not outlive the test.
        try (ConfigurableApplicationContext disabled = new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE).properties(DISABLED).run()) {
            assertThat(disabled.getBeansOfType(FilterRegistrationBean.class)).isEmpty();
            assertThat(disabled.getBeansOfType(XssRequestBodyAdvice.class)).isEmpty();
            assertThat(disabled.getBeansOfType(MybatisPlusInterceptorCustomizer.class)).isEmpty();
        }
    }

    @Test
    void actuatorAnswersOnlyListedAddresses() throws Exception {
        mockMvc.perform(get("/actuator/health")).andExpect(status().isOk());
        mockMvc.perform(get("/actuator/health").with(from("10.0.0.5"))).andExpect(status().isOk());
        mockMvc.perform(get("/actuator/health").with(from("10.0.0.10"))).andExpect(status().isInternalServerError())
                .andExpect(content().bytes("请求ip未在允许访问名单内，actuator端点请求被拒绝".getBytes(StandardCharsets.UTF_8)));
        // The check still applies under a context path.
        mockMvc.perform(get("/ctx/actuator/health").contextPath("/ctx").with(from("10.0.0.10")))
                .andExpect(status().isInternalServerError());
    }

    @Test
    void refererMustComeFromAnAllowedOriginWithAnAllowedMethod() throws Exception {
        // A request with no Referer passes. A Referer under the allowed origin passes even when it
        // carries a path and a query.
        mockMvc.perform(get("/echo?text=hi")).andExpect(content().string("hi"));
        mockMvc.perform(get("/echo?text=hi").header("Referer", "http://localhost:8080/page?x=1"))
                .andExpect(content().string("hi"));
        // A Referer from an origin not on the list gets a 403 with a fixed text body.
        mockMvc.perform(get("/echo?text=hi").header("Referer", "http://evil.example/page"))
                .andExpect(status().isForbidden())
                .andExpect(content().string("Request header refer not valid, Invalid CORS request"));
        // PUT is not in GET,POST, so it gets a 403 even from an allowed origin. This comes before
        // handler lookup, since /echo has no PUT handler.
        mockMvc.perform(put("/echo").header("Referer", "http://localhost:8080/")).andExpect(status().isForbidden());
    }

    @Test
    void parametersAreCleanedAtLevelB() throws Exception {
        // At level B the script and iframe tags go, the text alert(1) stays, and %, _ and & are
        // left alone.
        mockMvc.perform(get("/echo").param("text", "<script>alert(1)</script><iframe src=x></iframe>50%_&"))
                .andExpect(content().string("alert(1)50%_&"));
    }

    @Test
    void jsonBodyValuesAreCleanedAndKeysKept() throws Exception {
        // Values are cleaned at every depth while the key <b> and the number 1 stay. The uppercase
        // SCRIPT element goes with its content, leaving y. The onerror attribute is cut from
        // inside the img tag, and the style element is emptied.
        mockMvc.perform(post("/echo").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"<b>\":\"<SCRIPT>x</SCRIPT>y\",\"n\":{\"k\":\"<img src=1 onerror=go>\"},\"l\":[\"<style>p{}</style>\",1]}"))
                .andExpect(content().json("{\"<b>\":\"y\",\"n\":{\"k\":\"<img src=1>\"},\"l\":[\"\",1]}", true));
        // /echo/ is blacklisted in this context, so a JSON post there fails with a
        // SecurityException as the root cause.
        assertThatThrownBy(() -> mockMvc.perform(post("/echo/").contentType(MediaType.APPLICATION_JSON).content("{}")))
                .hasRootCauseInstanceOf(SecurityException.class);
    }

    @Test
    void bodyThatIsNotJsonIsCleanedAsText() throws Exception {
        // Calls the advice directly with null for the parameter and converter type. Text that is
        // not JSON is still cleaned, and a:1 is kept because only the javascript: and vbscript:
        // forms are removed.
        MockHttpInputMessage message = new MockHttpInputMessage("<script>x</script>a:1".getBytes(StandardCharsets.UTF_8));
        String body = StreamUtils.copyToString(context.getBean(XssRequestBodyAdvice.class)
                .beforeBodyRead(message, null, String.class, null).getBody(), StandardCharsets.UTF_8);
        assertThat(body).isEqualTo("xa:1");
    }

    @Test
    void startWarnsOfHandlerMethodsWithoutHttpMethod(CapturedOutput output) {
        // server.port=0 starts a fresh context with a real server on a free port. Its startup
        // warnings are then read from the captured output.
        try (ConfigurableApplicationContext started = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("server.port=0").run()) {
            // Only error() has a bare @RequestMapping, so only it is reported, with its path. echo
            // and users name their HTTP methods.
            assertThat(output.getOut()).contains("ExampleController#error()").contains("[/exception/500]")
                    .doesNotContain("ExampleController#echo").doesNotContain("ExampleController#users");
        }
    }

    @Test
    void likeWildcardsInQueriesMatchLiterally() throws Exception {
        // 0%_ must match literally, so only the row 10%_off comes back through the controller and
        // the mapper.
        mockMvc.perform(get("/users").param("name", "0%_")).andExpect(content().json("[{\"id\":3,\"name\":\"10%_off\"}]", true));
    }

    // Sets the client address that the actuator check reads.
    private static RequestPostProcessor from(String address) {
        return request -> {
            request.setRemoteAddr(address);
            return request;
        };
    }
}
