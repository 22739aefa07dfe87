/*
 * Holds three small style constants and sixteen fixed int arrays of ids. Each array holds its
 * values in ascending order.
 */
package app.res.ids;

public abstract class StyleableIds {
    /**
     * These three distinct values 0, 1 and 2 are not referenced by the arrays below.
     */
    public static final int STYLE_NONE = 0;
    public static final int STYLE_SMALL = 1;
    public static final int STYLE_LARGE = 2;
    /**
     * final fixes only the array reference: any caller can still write the elements, and every
     * reader sees the change. Inserting a value shifts the index of each later value in that
     * array.
     */
    public static final int[] ITEM_ATTRS = {2130968656, 2130968657, 2130968658, 2130968659, 2130968660};
    public static final int[] BUTTON_ATTRS = {2130969672, 2130969744};
    /**
     * Its first value is also the first value of TINT_LIST_ATTRS.
     */
    public static final int[] TINT_ATTRS = {16843173, 16843551, 16844359, 2130968717, 2130969277};
    public static final int[] DIVIDER_ATTRS = {2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170};
    public static final int[] TEXT_ATTRS = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969162, 2130969171, 2130969172, 2130969173, 2130969977};
    public static final int[] ANIMATION_ATTRS = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] TINT_LIST_ATTRS = {16843173, 16844052};
    /**
     * Holds the same three values in the same order as CHECKBOX_ATTRS, and all three also appear
     * in LIST_ATTRS.
     */
    public static final int[] SWITCH_ATTRS = {2130969405, 2130969418, 2130969862};
    public static final int[] PROGRESS_ATTRS = {2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469};
    /**
     * The last value, 2130969511, also appears in LIST_ATTRS.
     */
    public static final int[] SEEKBAR_ATTRS = {2130969350, 2130969491, 2130969511};
    public static final int[] LIST_ATTRS = {2130969008, 2130969405, 2130969418, 2130969511, 2130969862};
    public static final int[] CHECKBOX_ATTRS = {2130969405, 2130969418, 2130969862};
    public static final int[] FRAME_ATTRS = {16842960, 2130969088, 2130969201};
    public static final int[] PANEL_ATTRS = {2130969711, 2130969714, 2130969791};
    /**
     * Holds 15 values: one lower value, then fourteen consecutive ones from 2130969846 to
     * 2130969859.
     */
    public static final int[] RECYCLER_ATTRS = {16843692, 2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859};
    /**
     * Holds 32 values, ascending, with gaps where the consecutive run skips a number.
     */
    public static final int[] THEME_ATTRS = {2130968906, 2130968907, 2130968908, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130969690};
}
