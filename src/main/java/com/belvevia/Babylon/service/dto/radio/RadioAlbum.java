/*
 * Album entry with a name, a cover reference and a code.
 */
package com.belvevia.Babylon.service.dto.radio;

public class RadioAlbum {
    public String name;
    public String cover;
    public String code;
}
