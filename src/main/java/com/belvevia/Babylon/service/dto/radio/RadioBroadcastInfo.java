/*
 * One broadcast slot: the program aired, plus start, end and UTC offset strings.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioBroadcastInfo {

    public RadioProgram program;
    public String startDate;
    public String endDate;
    public String utcTimeOffset;
}
