/*
 * Response carrying a list of member preferences, plus status, error code and message.
 */
package com.belvevia.Babylon.dto.crm;

import java.util.List;

public class DtoCrmMemberPreferenceListResponse {
    public List<DtoCrmMemberPreference> EntityModel;
    public int ErrorCode;
    public String Message;
    public int MessageCodeNumber;
    public int StatusCode;
}
