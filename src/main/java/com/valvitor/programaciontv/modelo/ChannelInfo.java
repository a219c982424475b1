/*
 * Holds one channel's settings (name, type, guide URL, icon URL and three colors) and its
 * programme guide, kept as lists that grow one entry at a time. The entries at the same index in
 * the day, time, title and description lists usually describe one programme. The list getters
 * return the live lists, so callers can remove or replace entries in place. getSizes and
 * restoreSizes let a failed load attempt be rolled back to the sizes taken before it.
 */
package com.valvitor.programaciontv.modelo;

import java.util.ArrayList;

public class ChannelInfo {

    private String channelName;
    /**
     * loaded is set once a guide fetch has run for the channel; selected marks channels the user
     * chose and is only ever turned on by the service.
     */
    private boolean loaded, selected;
    /**
     * Filled in step by step while a page is read, so a list can briefly be one entry ahead of the
     * others.
     */
    private ArrayList<String> days, times, titles, descriptions;
    /**
     * Only the "big" layout adds marks here, with true for the first programme of each fetched
     * day.
     */
    private ArrayList<Boolean> firstOfDay;
    //URL from which we take the channel's program guide information
    private String url, type, primaryColor, accentColor, secondaryColor, iconUrl;

    /**
     * All lists start empty; the string settings stay null until their setters are called.
     */
    public ChannelInfo()
    {
        loaded = false;
        selected = false;

        times = new ArrayList<String>();
        days = new ArrayList<String>();
        titles = new ArrayList<String>();
        descriptions = new ArrayList<String>();
        firstOfDay = new ArrayList<Boolean>();

    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * The live list is returned, so parsers can drop or rewrite the last description directly.
     */
    public ArrayList<String> getDescriptions() {
        return descriptions;
    }

    public ArrayList<String> getDays() {
        return days;
    }

    public ArrayList<String> getTimes() {
        return times;
    }

    /**
     * The live list is returned; a parser replaces the last title by removing it and adding a new
     * one.
     */
    public ArrayList<String> getTitles() {
        return titles;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * Throws IndexOutOfBoundsException when i is past the marks added so far; the marks are only
     * filled for some channels.
     */
    public boolean isFirstOfDay(int i) {
        return firstOfDay.get(i);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void addDescription(String d) {
        descriptions.add(d);
    }

    public void addDay(String d) {
        days.add(d);
    }

    public void addFirstOfDay(boolean f) {
        firstOfDay.add(f);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void addTime(String time){
        times.add(time);
    }

    public void setChannelName(String cn){
        channelName = cn;
    }

    public void addTitle(String title) {
        this.titles.add(title);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The sizes of the lists, taken before a load attempt so that a failed attempt can be undone
     * with restoreSizes.
     */
    public int[] getSizes() {
        return new int[]{days.size(), times.size(), titles.size(), descriptions.size(), firstOfDay.size()};
    }

    /** Drops the entries added since getSizes gave these sizes. */
    public void restoreSizes(int[] sizes) {
        // The order must match the array built by getSizes, because sizes[i] is applied to
        // lists[i].
        ArrayList<?>[] lists = {days, times, titles, descriptions, firstOfDay};
        for (int i = 0; i < lists.length; i++) {
            while (lists[i].size() > sizes[i]) lists[i].remove(lists[i].size() - 1);
        }
    }
}
