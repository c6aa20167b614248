/*
 * One key and value pair within a FormRequestBody's submitted values.
 */
package com.belvevia.Babylon.service.dto.cms;

public class FormSubmitValue
{
	public String SubmitKey;
	public String SubmitValue;
}
