/*
 * Radio channel with a title, two image sets and the streams it can be played from.
 */
package com.belvevia.Babylon.service.dto.radio;

import com.belvevia.Babylon.service.dto.cms.Images;

import java.util.ArrayList;
import java.util.List;

public class RadioChannel {
    public String id;
    public String title;
    public Images images;
    public Images squareImages;
    /**
     * A channel constructed in code starts with an empty stream list, not null.
     */
    public List<RadioStream> streams = new ArrayList<>();
}
