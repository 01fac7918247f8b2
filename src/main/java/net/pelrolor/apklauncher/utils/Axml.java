/*
 * decompress reads the data chunk by chunk. It keeps the latest string pool in a local array and
 * the open DOM nodes on a stack. A start-element chunk appends a new element to the node on top
 * and pushes it, an end-element chunk pops, and a text chunk appends to the top. readStringPool
 * turns the pool into Java strings, and toString with complexToFloat renders attribute values that
 * carry no raw string. All parsing state is local to one call, and the class has no fields besides
 * constants.
 */
package net.pelrolor.apklauncher.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns Android binary XML (such as the compiled AndroidManifest.xml of an APK) into a DOM document.
 * Namespaces are dropped, so "android:versionCode" becomes the attribute "versionCode", and typed
 * values are written as text (versionCode 49 gives "49").
 */
public class Axml
{
	/**
	 * Chunk type codes of the Android resource format; the loop in decompress acts on these and
	 * skips any other.
	 */
	private static final int RES_STRING_POOL_TYPE = 0x0001;
	private static final int RES_XML_TYPE = 0x0003;
	private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
	private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
	private static final int RES_XML_CDATA_TYPE = 0x0104;

	/**
	 * Bit in the string pool's flags that marks UTF-8 strings; without it the strings are UTF-16.
	 */
	private static final int UTF8_FLAG = 1 << 8;
	/**
	 * This is -1 as an int, so a raw-value index of -1 means the attribute has no raw string.
	 */
	private static final int NO_INDEX = 0xFFFFFFFF;

	private static final int TYPE_NULL = 0x00;
	private static final int TYPE_REFERENCE = 0x01;
	private static final int TYPE_ATTRIBUTE = 0x02;
	private static final int TYPE_STRING = 0x03;
	private static final int TYPE_FLOAT = 0x04;
	private static final int TYPE_DIMENSION = 0x05;
	private static final int TYPE_FRACTION = 0x06;
	private static final int TYPE_INT_DEC = 0x10;
	private static final int TYPE_INT_HEX = 0x11;
	private static final int TYPE_INT_BOOLEAN = 0x12;
	private static final int TYPE_FIRST_COLOR_INT = 0x1c;
	private static final int TYPE_LAST_COLOR_INT = 0x1f;

	/**
	 * Indexed by the low four bits of a dimension value, e.g. unit 1 is dip.
	 */
	private static final String[] DIMENSION_UNITS = { "px", "dip", "sp", "pt", "in", "mm" };
	private static final String[] FRACTION_UNITS = { "%", "%p" };
	/**
	 * One scale per radix setting in bits 4 and 5; each already includes the 1/256 that undoes the
	 * mantissa's 8-bit shift.
	 */
	private static final float[] RADIX_MULTS = { 1.0f / (1 << 8), 1.0f / (1 << 15), 1.0f / (1 << 23), 1.0f / (1L << 31) };

	/**
	 * Chunks other than the string pool, elements and text (resource map, namespaces) are skipped.
	 * Malformed data throws.
	 */
	public static Document decompress(byte[] data) throws ParserConfigurationException
	{
		final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

		// Offset 0 of the file header holds the chunk type, which must be the XML tree type.
		if (buffer.getShort(0) != RES_XML_TYPE)
			throw new IllegalArgumentException("not a binary xml, type=" + buffer.getShort(0));

		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Deque<Node> parents = new ArrayDeque<>();
		parents.push(document);

		String[] strings = new String[0];
		// The loop stops at the declared file size or at the array's end, whichever comes first.
		final int end = Math.min(buffer.getInt(4), data.length);
		// Chunks start after the file header, whose size is read from offset 2 rather than
		// assumed.
		int offset = buffer.getShort(2) & 0xFFFF;

		while (offset < end)
		{
			final int type = buffer.getShort(offset) & 0xFFFF;
			final int headerSize = buffer.getShort(offset + 2) & 0xFFFF;
			final int size = buffer.getInt(offset + 4);
			// A zero or negative size would never advance offset, so the loop would not end.
			if (size <= 0)
				throw new IllegalArgumentException("wrong chunk size " + size + " at " + offset);

			// ResXMLTree_node chunks keep their extension right after their header.
			final int ext = offset + headerSize;
			switch (type)
			{
				case RES_STRING_POOL_TYPE:
					strings = readStringPool(buffer, offset);
					break;

				case RES_XML_START_ELEMENT_TYPE:
				{
					// The element extension holds the namespace and name indexes, then the
					// attributes' start, stride and count.
					final Element element = document.createElement(strings[buffer.getInt(ext + 4)]);
					final int attributeStart = buffer.getShort(ext + 8) & 0xFFFF;
					final int attributeSize = buffer.getShort(ext + 10) & 0xFFFF;
					final int attributeCount = buffer.getShort(ext + 12) & 0xFFFF;

					for (int i = 0; i < attributeCount; i++)
					{
						// Attributes lie attributeStart bytes after the extension and
						// attributeSize bytes apart, e.g. start 20 and size 20 put the second one
						// at ext+40.
						final int attribute = ext + attributeStart + i * attributeSize;
						final String name = strings[buffer.getInt(attribute + 4)];
						final int rawValue = buffer.getInt(attribute + 8);
						final int dataType = buffer.get(attribute + 15) & 0xFF;
						final int value = buffer.getInt(attribute + 16);

						// A raw string wins when present, as for versionName "1.2"; otherwise the
						// typed value is rendered, e.g. type 0x10 with data 49 gives "49".
						element.setAttribute(name, rawValue != NO_INDEX ? strings[rawValue] : toString(strings, dataType, value));
					}

					// The document is the bottom of the stack, so the first element becomes the
					// root.
					parents.peek().appendChild(element);
					parents.push(element);
					break;
				}

				case RES_XML_END_ELEMENT_TYPE:
					// Pops the element its start chunk pushed, so later siblings attach to its
					// parent.
					parents.pop();
					break;

				case RES_XML_CDATA_TYPE:
					parents.peek().appendChild(document.createTextNode(strings[buffer.getInt(ext)]));
					break;
			}

			// Chunks of any other type are passed over by their size alone.
			offset += size;
		}

		return document;
	}

	/**
	 * Styles are not read; only the strings themselves.
	 */
	private static String[] readStringPool(ByteBuffer buffer, int offset)
	{
		// Offsets are relative to the chunk: the count is at 8, the flags at 16 and the start of
		// string data at 20; the offset table follows the header.
		final int headerSize = buffer.getShort(offset + 2) & 0xFFFF;
		final int count = buffer.getInt(offset + 8);
		final boolean isUtf8 = (buffer.getInt(offset + 16) & UTF8_FLAG) != 0;
		final int stringsStart = offset + buffer.getInt(offset + 20);

		final String[] strings = new String[count];
		for (int i = 0; i < count; i++)
		{
			// Each table entry is a byte offset from the start of the string data.
			int position = stringsStart + buffer.getInt(offset + headerSize + i * 4);

			if (isUtf8)
			{
				// UTF-16 length first, then the UTF-8 byte length; each takes 1 or 2 bytes.
				position += (buffer.get(position) & 0x80) != 0 ? 2 : 1;
				// The second length takes one byte, or two when its top bit is set, e.g. 0x81 0x02
				// gives (0x01 << 8) | 0x02 = 258 bytes.
				int length = buffer.get(position) & 0xFF;
				if ((length & 0x80) != 0)
				{
					length = ((length & 0x7F) << 8) | (buffer.get(position + 1) & 0xFF);
					position += 1;
				}
				position += 1;

				strings[i] = new String(buffer.array(), position, length, StandardCharsets.UTF_8);
			}
			else
			{
				// Length in UTF-16 units takes 1 or 2 shorts.
				int length = buffer.getShort(position) & 0xFFFF;
				// E.g. "versionCode" has length 11 in one short, followed by its 22 bytes.
				if ((length & 0x8000) != 0)
				{
					length = ((length & 0x7FFF) << 16) | (buffer.getShort(position + 2) & 0xFFFF);
					position += 2;
				}
				position += 2;

				// Each UTF-16 unit is two bytes, so the byte count is length * 2.
				strings[i] = new String(buffer.array(), position, length * 2, StandardCharsets.UTF_16LE);
			}
		}

		return strings;
	}

	/**
	 * Text of a typed value, e.g. "49" for an integer, "true" for a boolean, "@0x7f080001" for a
	 * reference.
	 */
	private static String toString(String[] strings, int dataType, int data)
	{
		switch (dataType)
		{
			case TYPE_NULL:
				return "";
			case TYPE_REFERENCE:
				return String.format(Locale.US, "@0x%08x", data);
			case TYPE_ATTRIBUTE:
				return String.format(Locale.US, "?0x%08x", data);
			case TYPE_STRING:
				return strings[data];
			case TYPE_FLOAT:
				return Float.toString(Float.intBitsToFloat(data));
			case TYPE_DIMENSION:
				// E.g. 0x1001 holds mantissa 16, radix 0 and unit 1, giving "16.0dip".
				return complexToFloat(data) + DIMENSION_UNITS[data & 0xF];
			case TYPE_FRACTION:
				// Fractions are shown as percentages, e.g. half of the parent, unit 1, gives
				// "50.0%p".
				return complexToFloat(data) * 100 + FRACTION_UNITS[data & 0x1];
			case TYPE_INT_DEC:
				return Integer.toString(data);
			case TYPE_INT_HEX:
				return String.format(Locale.US, "0x%08x", data);
			case TYPE_INT_BOOLEAN:
				return data != 0 ? "true" : "false";
		}

		// Every type in the color range is written as eight hex digits, e.g. "#ff00ff00".
		if (dataType >= TYPE_FIRST_COLOR_INT && dataType <= TYPE_LAST_COLOR_INT)
			return String.format(Locale.US, "#%08x", data);

		// Any other type falls back to its raw bits in hex.
		return String.format(Locale.US, "0x%08x", data);
	}

	private static float complexToFloat(int complex)
	{
		// The mask keeps the signed 24-bit mantissa in place, e.g. 0x1001 keeps 0x1000 = 4096, and
		// 4096 / 256 gives 16.0.
		return (complex & 0xFFFFFF00) * RADIX_MULTS[(complex >> 4) & 0x3];
	}
}
