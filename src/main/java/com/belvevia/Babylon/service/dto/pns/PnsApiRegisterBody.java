/*
 * Registration body that ties a user's name and email to a device token, platform and language.
 */
package com.belvevia.Babylon.service.dto.pns;

public class PnsApiRegisterBody {

    public String userId;
    public String apiKey;
    public String name;
    public String surname;
    public String email;
    public String token;
    public String platform;
    public String deviceId;
    public String lang;
}
