/*
 * Plain data record describing one published app version and where to get its update.
 */
package com.belvevia.Babylon.service.dto.cms;

public class AppVersion {
    public String version;
    public int build;
    public String platform;
    public String appName;
    public String updateUrl;
    public String updatedAt;
}
