package com.valvitor.programaciontv.modelo;

import java.util.ArrayList;

/**
 * Holds one channel's guide as parallel lists: entry j of days, times, titles and descriptions
 * describe the same broadcast, so every adder must be called once per entry to keep indexes
 * aligned.
 */
public class ChannelInfo {

    private String channelName;
    private boolean loaded, selected;
    /**
     * Lists are handed out by reference from the getters, so callers that remove items change this
     * channel's data directly.
     */
    private ArrayList<String> days, times, titles, descriptions;
    private ArrayList<Boolean> flags;
    //URL from which we take the channel's program guide information
    private String url, size, category, subtitle, kind, code;

    public ChannelInfo()
    {
        // A new channel starts neither downloaded nor chosen; the service sets both later.
        loaded = false;
        selected = false;

        times = new ArrayList<String>();
        days = new ArrayList<String>();
        titles = new ArrayList<String>();
        descriptions = new ArrayList<String>();
        flags = new ArrayList<Boolean>();

    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<String> getDescriptions() {
        return descriptions;
    }

    public ArrayList<String> getDays() {
        return days;
    }

    public ArrayList<String> getTimes() {
        return times;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    public String getCategory() {
        return category;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKind() {
        return kind;
    }

    /**
     * Throws IndexOutOfBoundsException when i is past the flags added so far; flags are only
     * filled for some channels.
     */
    public boolean getFlag(int i) {
        return flags.get(i);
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

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void addDescription(String d) {
        descriptions.add(d);
    }

    public void addDay(String d) {
        days.add(d);
    }

    public void addFlag(boolean f) {
        flags.add(f);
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

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * The sizes of the lists, taken before a load attempt so that a failed attempt can be undone
     * with restoreSizes.
     */
    public int[] getSizes() {
        return new int[]{days.size(), times.size(), titles.size(), descriptions.size(), flags.size()};
    }

    /** Drops the entries added since getSizes gave these sizes. */
    public void restoreSizes(int[] sizes) {
        ArrayList<?>[] lists = {days, times, titles, descriptions, flags};
        for (int i = 0; i < lists.length; i++) {
            while (lists[i].size() > sizes[i]) lists[i].remove(lists[i].size() - 1);
        }
    }
}
