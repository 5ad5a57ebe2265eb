/*
 * Starts the example on a random port with cleaning level C, /echo/ excluded and every /actuator/
 * path blacklisted. It then calls the app over HTTP with TestRestTemplate.
 */
package com.garnedor.hussar.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * XssFilter reads its exclusions and path checks in Filter.init, which only the embedded server calls.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "hussar.secure.firewall.firewall-xss-level=C",
        // Spring MVC maps /echo/ to the /echo handlers too
        "hussar.secure.firewall.exclusions=/echo/",
        "hussar.secure.firewall.xss-blacklist=/actuator/*"})
class XssFilterServerTest {

    private static final String SCRIPT = "<script>alert(1)</script>";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void parametersAreCleanedAtTheConfiguredLevelButNotOnExcludedPaths() {
        // Level C deletes the characters < > " ' ( ), so <script>alert(1)</script> becomes
        // scriptalert1/script.
        assertThat(rest.getForObject("/echo?text={text}", String.class, SCRIPT)).isEqualTo("scriptalert1/script");
        // On the excluded /echo/ path, the script comes back untouched both in a query parameter
        // and in a JSON body.
        assertThat(rest.getForObject("/echo/?text={text}", String.class, SCRIPT)).isEqualTo(SCRIPT);
        assertThat(rest.postForObject("/echo/", Collections.singletonMap("text", SCRIPT), String.class))
                .isEqualTo("{\"text\":\"" + SCRIPT + "\"}");
    }

    @Test
    void blacklistedPathIsForwardedToTheErrorRoute() {
        ResponseEntity<String> response = rest.getForEntity("/actuator/health", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(response.getBody()).isEqualTo("request blocked");
    }
}
