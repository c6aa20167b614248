/*
 * Email entry of a member, with activation and default flags.
 */
package com.belvevia.Babylon.dto.crm;

public class DtoCrmEmail {
    public String EmailAddress;
    public boolean IsActivated;
    public boolean IsDefault;
}
