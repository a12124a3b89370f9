package com.mimelor.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter for java.util.Date in the server's timestamp format, Utility.SERVER_DATE_FORMAT
 * ("yyyy-MM-dd HH:mm:ss", device time zone, no zone suffix). A null, empty or unparsable value
 * gives a null Date.
 */
public class DateTimeSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		if (src == null) {
			return JsonNull.INSTANCE;
		}
		return new JsonPrimitive(Utility.getDateAsString(src, Utility.SERVER_DATE_FORMAT));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		if (json == null || json.isJsonNull()) {
			return null;
		}
		String dateStr = json.getAsString();
		if (dateStr == null || dateStr.length() == 0) {
			return null;
		}
		// Utility.getDate(String, String) uses its own formatter, so parallel parses are safe.
		return Utility.getDate(dateStr, Utility.SERVER_DATE_FORMAT);
	}
}
