/*
 * Registration request for a new member, in which the type and status codes start at fixed
 * defaults.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmRegisterMemberRequest {
    public int Status=295;
    public int SubStatus=298;
    public int MemberTypeId=12;
    public int MemberSubTypeId=1;
    public String LinkUrl;
    public String Name;
    public String Password;
    public String Surname;
    public DtoCrmEmail Email;

    /**
     * Creates the email entry up front, so callers can set EmailAddress directly; it starts as
     * default and not activated.
     */
    public DtoCrmRegisterMemberRequest(){
        this.Email = new DtoCrmEmail();
        this.Email.IsDefault = true;
        this.Email.IsActivated = false;
    }
}
