/*
 * CRM response envelope with a status, message details and one CrmAgreement as its entity model.
 */
package com.belvevia.Babylon.service.dto.crm;

public class CrmAgreementResponse {
    public boolean Status;
    public String Message;
    public String MessageCodeNumber;
    public int StatusCode;
    public CrmAgreement EntityModel;
}
