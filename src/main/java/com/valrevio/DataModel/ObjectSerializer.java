/*
 * Converts a Serializable to a lowercase hex string and back, so objects can be stored as plain
 * text. Standard Java serialization produces the bytes, and each byte becomes two hex digits.
 */
package com.valrevio.DataModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Guarda un objeto serializable como texto hexadecimal, para las preferencias.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		// Null is stored as "", and deserialize maps "" back to null, so null survives a round
		// trip.
		if (obj == null)
			return "";
		ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
		objStream.writeObject(obj);
		objStream.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : serialObj.toByteArray())
			hex.append(String.format("%02x", b & 0xFF));
		return hex.toString();
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0)
			return null;
		// Half the string's length, so an odd-length string drops its final character.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		ObjectInputStream objStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return objStream.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped so that callers need to handle only IOException.
			throw new IOException(e);
		} finally {
			objStream.close();
		}
	}
}
