package com.valvitor.programaciontv.modelo;

/**
 * Fallback texts and colors, exposed as public mutable fields so callers can override them.
 */
public class DefaultValues {

    //Default text values
    public String noDataText, noTimeText, noTitleText, noDayText, noChannelText, noSizeText, noUrlText;
    public boolean showPlaceholder;
    public String primaryColor, accentColor, secondaryColor;

    /**
     * Every missing-value text defaults to a single dash.
     */
    public DefaultValues() {
        super();
        noDataText = "-";
        noTimeText = "-";
        noTitleText = "-";
        noDayText = "-";
        noChannelText = "-";
        noSizeText = "-";
        showPlaceholder = false;
        noUrlText = "-";

        // All three colors share one value until changed.
        primaryColor = "#0292ce";
        accentColor = "#0292ce";
        secondaryColor = "#0292ce";
    }
}
