/*
 * Declares an empty class with no fields or behaviour of its own.
 */
package com.belvevia.Babylon.service.dto.cms;

public class Campaign {
}
