/*
 * Wraps a list of app version records under a data field.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

public class AppVersionResponse {
    public List<AppVersion> data;
}
