/*
 * Stand-in for the Adobe AIR runtime's FREObject: it holds the real value it was made from, and
 * each getAs* method gives that value back (a null string as null), or throws
 * IllegalStateException on a value of another kind.
 */
package com.adobe.fre;

public class FREObject
{
	private final Object value;

	private FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(double value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public int getAsInt()
	{
		return as(Integer.class);
	}

	public double getAsDouble()
	{
		return value instanceof Integer ? (Integer) value : as(Double.class);
	}

	public String getAsString()
	{
		return value == null ? null : as(String.class);
	}

	public boolean getAsBool()
	{
		return as(Boolean.class);
	}

	private <T> T as(Class<T> kind)
	{
		if (!kind.isInstance(value))
			throw new IllegalStateException("FREObject holds " + value + ", not a " + kind.getSimpleName());
		return kind.cast(value);
	}
}
