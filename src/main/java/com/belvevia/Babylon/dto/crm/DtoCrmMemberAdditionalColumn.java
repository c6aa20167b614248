/*
 * A single additional-column entry for a member, holding one string value.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmMemberAdditionalColumn {
    public String Value;
}
