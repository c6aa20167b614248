/*
 * Response carrying a list of additional-column values, plus status, error code and message.
 */
package com.belvevia.Babylon.dto.crm;

import java.util.List;

public class DtoCrmMemberAdditionalColumnResponse {
    public List<DtoCrmMemberAdditionalColumn> EntityModel;
    public int ErrorCode;
    public String Message;
    public int MessageCodeNumber;
    public int StatusCode;
}
