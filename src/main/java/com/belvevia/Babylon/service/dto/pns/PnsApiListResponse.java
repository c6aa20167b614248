/*
 * Push notification list reply made of a data list plus an error part.
 */
package com.belvevia.Babylon.service.dto.pns;

import java.util.List;

public class PnsApiListResponse {
    public List<PnsApiNotification> data;
    public PnsBasicResponseError error;
}
