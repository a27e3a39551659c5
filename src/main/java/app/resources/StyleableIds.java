/*
 * Static int constants and int arrays grouped under one class. modeNone and stateZero share the
 * value 0, and modeFirst and stateOne share the value 1, so these groups cannot be told apart by
 * value alone.
 */
package app.resources;

/**
 * Wrapper for the resources of kind Styleable.
 */
public abstract class StyleableIds
{
	public static final int modeNone = 0;

	public static final int modeFirst = 1;

	public static final int modeSecond = 2;

	public static final int stateZero = 0;

	public static final int stateOne = 1;

	/**
	 * The arrays are public static final, but their elements can still be changed by any code.
	 */
	public static final int[] colorAttrs =
	{
		 16843173, 16843551, 16844359, 2130903083, 2130903298
	};

	public static final int[] themeAttrs =
	{
		 2130903261, 2130903262, 2130903263, 2130903264, 2130903265
		, 2130903266, 2130903267
	};

	public static final int[] paletteAttrs =
	{
		 16844082, 16844083, 16844095, 16844143, 16844144
		, 2130903259, 2130903268, 2130903269, 2130903270, 2130903590
	};

	public static final int[] dimenAttrs =
	{
		 16842755, 16842960, 16842961
	};

	public static final int[] pairAttrs =
	{
		 16842755, 16842961
	};

	public static final int[] layoutAttrs =
	{
		 16843165, 16843166, 16843169, 16843170, 16843171
		, 16843172, 16843265, 16843275, 16844048, 16844049
		, 16844050, 16844051
	};

	public static final int[] bridgeAttrs =
	{
		 16843173, 16844052
	};
}
