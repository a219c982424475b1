package com.valvitor.programaciontv.modelo;

/**
 * One row of a programme list: a channel entry copied into public mutable fields, or a separator
 * row. Texts and colors keep their defaults until set.
 */
public class DefaultValues {

    //Row texts
    public String time, day, description, title, channelName, iconUrl, type;
    public boolean separator;
    public String primaryColor, accentColor, secondaryColor;

    /**
     * Every missing-value text defaults to a single dash.
     */
    public DefaultValues() {
        super();
        time = "-";
        day = "-";
        description = "-";
        title = "-";
        channelName = "-";
        iconUrl = "-";
        separator = false;
        type = "-";

        // All three colors share one value until changed.
        primaryColor = "#0292ce";
        accentColor = "#0292ce";
        secondaryColor = "#0292ce";
    }
}
