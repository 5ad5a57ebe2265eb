/*
 * Binds the hussar.secure.risk-protect settings. These say whether actuator requests are checked
 * by client IP, which single IPs and inclusive IP ranges may call, and whether % and _ in LIKE
 * values are escaped. The tests show that ActuatorFilter reads this object on each request, so
 * setters called after the filter is built still take effect.
 */
package com.garnedor.hussar.support.secure.riskprotect.properties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 非功能性风险防护配置
 */
@ConfigurationProperties(prefix = "hussar.secure.risk-protect")
public class SecureRiskProtectProperties {

    /**
     * 是否校验actuator端点的访问ip
     */
    private Boolean actuatorAccessCheck = true;

    /**
     * 允许访问actuator端点的ip
     */
    private List<String> actuatorAccessIps = new ArrayList<>();

    /**
     * 允许访问actuator端点的ip段
     */
    private List<IpSegment> actuatorAccessIpSegments = new ArrayList<>();

    /**
     * 是否转义like条件中的%和_
     */
    private boolean enableEscape = true;

    public Boolean getActuatorAccessCheck() {
        return actuatorAccessCheck;
    }

    public void setActuatorAccessCheck(Boolean actuatorAccessCheck) {
        this.actuatorAccessCheck = actuatorAccessCheck;
    }

    public List<String> getActuatorAccessIps() {
        return actuatorAccessIps;
    }

    public void setActuatorAccessIps(List<String> actuatorAccessIps) {
        this.actuatorAccessIps = actuatorAccessIps;
    }

    public List<IpSegment> getActuatorAccessIpSegments() {
        return actuatorAccessIpSegments;
    }

    public void setActuatorAccessIpSegments(List<IpSegment> actuatorAccessIpSegments) {
        this.actuatorAccessIpSegments = actuatorAccessIpSegments;
    }

    /**
     * Defaults to true, so both LIKE plugins escape unless this setting is switched off.
     */
    public boolean isEnableEscape() {
        return enableEscape;
    }

    public void setEnableEscape(boolean enableEscape) {
        this.enableEscape = enableEscape;
    }

    /**
     * ip段，起止ip均包含在内
     */
    public static class IpSegment {

        /**
         * Kept as text. The tests show that a start address that is not a valid IP makes the
         * actuator check refuse the request with a conversion-failure message rather than throw.
         */
        private String startIp;

        private String endIp;

        public String getStartIp() {
            return startIp;
        }

        public void setStartIp(String startIp) {
            this.startIp = startIp;
        }

        public String getEndIp() {
            return endIp;
        }

        public void setEndIp(String endIp) {
            this.endIp = endIp;
        }
    }
}
