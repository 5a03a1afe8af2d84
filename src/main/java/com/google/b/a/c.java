/*
 * Builds an immutable map from a compact text encoding of a tree. Each node is a label ended by a
 * marker character, and a node's key is the text from the root down to it, read backwards. The
 * value is the enum constant that owns the marker. The public a runs the node parser once for each
 * top-level node until the whole input is consumed.
 */
package com.google.b.a;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

@GwtCompatible
class c
{
	private static final Joiner a = Joiner.on("");

	static ImmutableMap<String, b> a(CharSequence sequence)
	{
		ImmutableMap.Builder<String, b> builder = ImmutableMap.builder();
		int length = sequence.length();
		int consumed;
		// Each pass starts a fresh label stack and advances by the length of the top-level node
		// just parsed.
		for (int start = 0; start < length; start += consumed) {
			consumed = a(Lists.newLinkedList(), sequence.subSequence(start, length), builder);
		}
		return builder.build();
	}

	// Parses one node of the encoded trie and returns the number of characters consumed.
	private static int a(List<CharSequence> labels, CharSequence sequence, ImmutableMap.Builder<String, b> builder)
	{
		int length = sequence.length();
		int i = 0;
		char ch = '\000';
		for (i = 0; i < length; i++)
		{
			ch = sequence.charAt(i);
			if ((ch == '&') || (ch == '?') || (ch == '!') || (ch == ':') || (ch == ',')) {
				break;
			}
		}
		labels.add(0, b(sequence.subSequence(0, i)));
		// '&' ends a label without adding a key. ':' and '!' add a key and are followed by
		// children, while '?' and ',' add a key and end the node as a leaf. For example, "a!b??"
		// yields "a" and "ba", both mapped to ICANN.
		if ((ch == '!') || (ch == '?') || (ch == ':') || (ch == ','))
		{
			String key = a.join(labels);
			if (key.length() > 0) {
				builder.put(key, b.a(ch));
			}
		}
		i++;
		if ((ch != '?') && (ch != ',')) {
			while (i < length)
			{
				i += a(labels, sequence.subSequence(i, length), builder);
				if ((sequence.charAt(i) == '?') || (sequence.charAt(i) == ',')) {
					i++;
					break;
				}
			}
		}
		// Pops this node's label so that siblings build their keys from the parent alone.
		labels.remove(0);
		return i;
	}

	// Reverses the sequence while keeping surrogate pairs in their original order.
	private static CharSequence b(CharSequence sequence)
	{
		int length = sequence.length();
		if (length > 1)
		{
			char[] chars = new char[length];
			chars[0] = sequence.charAt(length - 1);
			for (int i = 1; i < length; i++)
			{
				chars[i] = sequence.charAt(length - 1 - i);
				if (Character.isSurrogatePair(chars[i], chars[(i - 1)])) {
					a(chars, i - 1, i);
				}
			}
			sequence = new String(chars);
		}
		return sequence;
	}

	private static void a(char[] chars, int first, int second)
	{
		char tmp = chars[first];
		chars[first] = chars[second];
		chars[second] = tmp;
	}
}
