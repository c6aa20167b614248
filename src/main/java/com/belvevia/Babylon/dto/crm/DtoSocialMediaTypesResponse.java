/*
 * Response listing social media type names, with an error code and message.
 */
package com.belvevia.Babylon.dto.crm;

import java.util.List;

public class DtoSocialMediaTypesResponse {
    public List<String> socialMediaTypes;
    public int errorCode;
    public String errorMessage;
}
