/*
 * Binds the downgrade.excludeUrls property: a comma-separated list of request paths that the
 * aspect copies into Redis when Redis has no exclude list yet.
 */
package com.zalvilor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "downgrade")
public class DownGradeConfig {

    private String excludeUrls;

    public String getExcludeUrls() {
        return excludeUrls;
    }

    public void setExcludeUrls(String excludeUrls) {
        this.excludeUrls = excludeUrls;
    }
}
