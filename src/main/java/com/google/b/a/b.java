/*
 * Two constants, each owning two code characters. The static a(char) returns the constant that
 * owns the given character and throws IllegalArgumentException for any other.
 */
package com.google.b.a;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible
enum b
{
	PRIVATE(':', ','), ICANN('!', '?');

	private final char c;
	private final char d;

	private b(char c, char d)
	{
		this.c = c;
		this.d = d;
	}

	char a()
	{
		return d;
	}

	char b()
	{
		return c;
	}

	static b a(char c)
	{
		for (b type : values())
		{
			if ((type.b() == c) || (type.a() == c))
			{
				return type;
			}
		}
		throw new IllegalArgumentException("No enum corresponding to given code: " + c);
	}
}
