/*
 * A member preference, pairing a generic id string with a numeric member id.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmMemberPreference {
    public String GenericId;
    public int MemberId;
}
