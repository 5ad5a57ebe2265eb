/*
 * Binds the hussar.secure.firewall settings that FirewallConfig reads. They cover paths that
 * XssFilter skips, paths it forwards to the error route, and the cleaning level, which defaults to
 * B. Both path collections start empty. Exclusions is a set, so duplicate paths collapse, while
 * the blacklist keeps its given order.
 */
package com.garnedor.hussar.support.secure.riskprotect.properties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * xss防火墙配置
 */
@ConfigurationProperties(prefix = "hussar.secure.firewall")
public class FirewallProperties {

    /**
     * 不做xss处理的路径
     */
    private Set<String> exclusions = new HashSet<>();

    /**
     * 拒绝访问的路径
     */
    private List<String> xssBlacklist = new ArrayList<>();

    /**
     * xss过滤级别：A、B、C
     */
    private String firewallXssLevel = "B";

    /**
     * Joined with commas into the filter's exclusions init parameter.
     */
    public Set<String> getExclusions() {
        return exclusions;
    }

    public void setExclusions(Set<String> exclusions) {
        this.exclusions = exclusions;
    }

    public List<String> getXssBlacklist() {
        return xssBlacklist;
    }

    public void setXssBlacklist(List<String> xssBlacklist) {
        this.xssBlacklist = xssBlacklist;
    }

    public String getFirewallXssLevel() {
        return firewallXssLevel;
    }

    public void setFirewallXssLevel(String firewallXssLevel) {
        this.firewallXssLevel = firewallXssLevel;
    }
}
