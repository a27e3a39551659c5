package app.resources;

/**
 * Wrapper for the resources of kind Drawable.
 */
public abstract class DrawableIds
{
	/**
	 * These are compile-time constants, so callers inline them and must be recompiled if a value
	 * changes.
	 */
	public static final int iconPrimary = 2131230894;

	public static final int iconSecondary = 2131231015;

	public static final int iconTertiary = 2131231079;
}
