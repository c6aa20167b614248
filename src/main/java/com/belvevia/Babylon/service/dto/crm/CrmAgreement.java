/*
 * Agreement text from the CRM, in plain and formatted form, with its name.
 */
package com.belvevia.Babylon.service.dto.crm;

public class CrmAgreement {
    public String Text;
    public String FormattedText;
    public String Name;
}
