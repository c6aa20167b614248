/*
 * Email verification record holding the address, flags, verification code, link, member id,
 * provider and status, plus creation, activation and update dates kept as strings.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmVerifyMemberEmail {
    public String ActivatedDate;
    public String CreateDate;
    public String EmailAddress;
    public int Id;
    public boolean IsActivated;
    public boolean IsDefault;
    public String LinkUrl;
    public int MemberId;
    public String Provider;
    public int Status;
    public String UpdateDate;
    public String VerificationCode;
}
