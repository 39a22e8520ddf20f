package com.garvenor.schoolvanparent.helperclasses;

/**
 * Holds one advertisement's type, title, text, image and redirect URL in public fields, filled in
 * argument order by the constructor.
 */
public class ModelAdv
{
    public String type;
    public String title;
    public String text;
    public String image;
    public String redirect_url;

    public ModelAdv(String type, String title, String text, String image, String redirect_url)
    {
        this.type = type;
        this.title = title;
        this.text = text;
        this.image = image;
        this.redirect_url = redirect_url;
    }
}
