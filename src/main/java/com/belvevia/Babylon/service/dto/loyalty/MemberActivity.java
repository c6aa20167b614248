/*
 * Plain public fields with no accessors; EarnedExpPoint is a primitive, so it reads as 0 when not
 * filled.
 */
package com.belvevia.Babylon.service.dto.loyalty;

/**
 * One entry of the member activity list (a read ticket): its date, the event code and the points
 * it earned. Keys as the UPPER_CAMEL_CASE converter reads them.
 */
public class MemberActivity {
    public String ActivityDate;
    public String EventCode;
    public int EarnedExpPoint;
}
