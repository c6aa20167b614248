/*
 * Host profile with a URL title, info text, a name and an image set.
 */
package com.belvevia.Babylon.service.dto.radio;

import com.belvevia.Babylon.service.dto.cms.Images;

public class RadioHostInfo {
    public String urlTitle;
    public String info;
    public String name;
    public Images images;
}
