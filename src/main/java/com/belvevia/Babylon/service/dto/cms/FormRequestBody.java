/*
 * Form submission body pairing a form type and submitting IP with key/value entries.
 */
package com.belvevia.Babylon.service.dto.cms;

import java.util.List;

public class FormRequestBody
{
	public String FormType;
	public String SubmitIp;
	public List<FormSubmitValue> FormSubmitValues;
}
