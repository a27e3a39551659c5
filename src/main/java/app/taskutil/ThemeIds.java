/*
 * Maps each of the twelve palette numbers to a light and a dark theme resource. The light theme of
 * palette n is AppStyles.palette n, while all twelve dark entries name the same AppStyles.night
 * style, so in dark mode the chosen palette does not change the theme.
 */
package app.taskutil;

/**
 * Light and dark theme of each of the twelve palettes.
 */
public abstract class ThemeIds {
    public static final int light0 = AppStyles.palette0;
    public static final int light1 = AppStyles.palette1;
    public static final int light2 = AppStyles.palette2;
    public static final int light3 = AppStyles.palette3;
    public static final int light4 = AppStyles.palette4;
    public static final int light5 = AppStyles.palette5;
    public static final int light6 = AppStyles.palette6;
    public static final int light7 = AppStyles.palette7;
    public static final int light8 = AppStyles.palette8;
    public static final int light9 = AppStyles.palette9;
    public static final int light10 = AppStyles.palette10;
    public static final int light11 = AppStyles.palette11;
    /**
     * Every field from dark0 to dark11 holds this same value, so asking for dark11 instead of
     * dark0 gives the same style.
     */
    public static final int dark0 = AppStyles.night;
    public static final int dark1 = AppStyles.night;
    public static final int dark2 = AppStyles.night;
    public static final int dark3 = AppStyles.night;
    public static final int dark4 = AppStyles.night;
    public static final int dark5 = AppStyles.night;
    public static final int dark6 = AppStyles.night;
    public static final int dark7 = AppStyles.night;
    public static final int dark8 = AppStyles.night;
    public static final int dark9 = AppStyles.night;
    public static final int dark10 = AppStyles.night;
    public static final int dark11 = AppStyles.night;
}
