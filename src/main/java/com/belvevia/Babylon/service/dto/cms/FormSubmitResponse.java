/*
 * Form submission reply whose data and error parts stay untyped as Object.
 */
package com.belvevia.Babylon.service.dto.cms;

public class FormSubmitResponse
{
	public Object data;
	public Object error;
}
