/*
 * One stream endpoint: URL, protocol, codec and an integer delay.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioStream {
    public String url;
    public String streamProtocol;
    public String streamCodec;
    public int delay;
}
