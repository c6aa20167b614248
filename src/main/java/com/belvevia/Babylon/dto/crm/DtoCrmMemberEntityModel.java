/*
 * Member record with identifiers, type and status codes, name, surname and an embedded email
 * entry.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmMemberEntityModel {
    public DtoCrmEmail Email;
    public String MemberGuid;
    public int MemberSubTypeId;
    public int MemberTypeId;
    public String Name;
    public String SecurityGuid;
    public int Status;
    public int SubStatus;
    public String Surname;
}
