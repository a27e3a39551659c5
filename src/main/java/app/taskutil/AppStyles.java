package app.taskutil;

/**
 * Wrapper for the style resources that StyleManager applies: a base theme with or without the
 * action bar, a night theme, and twelve palettes laid over the base.
 */
public abstract class AppStyles {
    public static final int palette0 = R.style.AppPalette0;
    public static final int palette1 = R.style.AppPalette1;
    public static final int palette2 = R.style.AppPalette2;
    public static final int palette3 = R.style.AppPalette3;
    public static final int palette4 = R.style.AppPalette4;
    public static final int palette5 = R.style.AppPalette5;
    public static final int palette6 = R.style.AppPalette6;
    public static final int palette7 = R.style.AppPalette7;
    public static final int palette8 = R.style.AppPalette8;
    public static final int palette9 = R.style.AppPalette9;
    public static final int palette10 = R.style.AppPalette10;
    public static final int palette11 = R.style.AppPalette11;
    public static final int base = R.style.AppBase;
    public static final int baseWithActionBar = R.style.AppBaseWithActionBar;
    public static final int night = R.style.AppNight;
    public static final int nightWithActionBar = R.style.AppNightWithActionBar;
}
