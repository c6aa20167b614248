/*
 * One push notification with short and long text and its sent, read and creation times as strings.
 */
package com.belvevia.Babylon.service.dto.pns;

public class PnsApiNotification {
    public String uuid;
    public String shortText;
    public String longText;
    public String sentAt;
    public String readAt;
    public String createdAt;
}
