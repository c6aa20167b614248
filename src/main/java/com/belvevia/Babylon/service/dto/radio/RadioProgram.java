/*
 * Radio program with host details, summary text, a title and an image set.
 */
package com.belvevia.Babylon.service.dto.radio;

import com.belvevia.Babylon.service.dto.cms.Images;

public class RadioProgram {
    public RadioHostInfo host;
    public String textSummary;
    public String title;
    public Images images;
}
