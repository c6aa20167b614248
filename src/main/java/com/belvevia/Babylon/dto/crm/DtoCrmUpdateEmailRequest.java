/*
 * Request to change a member's email from an old address to a new one, carrying a provider and a
 * verification code.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmUpdateEmailRequest {
    public String NewEmail;
    public String OldEmail;
    public String Provider;
    public String VerificationCode;

    public DtoCrmUpdateEmailRequest() {}
}
