package com.ixdero.client.android.util;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Thin wrapper around android.util.JsonReader, constructed from an InputStream.
 */
public class JsonReaderWrapper {
	/**
	 * Wraps android.util.JsonReader read from an InputStream, exposing only the calls needed to
	 * walk one object of boolean values and skip the values before it.
	 */
	private final JsonReader jsonReader;

	/**
	 * The stream is decoded as UTF-8 whatever the platform default charset is.
	 */
	public JsonReaderWrapper(InputStream in) throws IOException {
		// android.util.JsonReader does not accept charset in constructor
		jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	}

	public void beginObject() throws IOException {
		jsonReader.beginObject();
	}

	public boolean hasNext() throws IOException {
		return jsonReader.hasNext();
	}

	public String nextName() throws IOException {
		return jsonReader.nextName();
	}

	public boolean nextBoolean() throws IOException {
		return jsonReader.nextBoolean();
	}

	public void skipValue() throws IOException {
		jsonReader.skipValue();
	}

	public void endObject() throws IOException {
		jsonReader.endObject();
	}

}
