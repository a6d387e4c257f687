/*
 * Gson serializer that writes a TabularData as a JSON array of its rows.
 */
package com.ralvibex.runtime.core.jmx;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.management.openmbean.TabularData;

public class TabularDataSerializer implements JsonSerializer<TabularData> {

	@Override
	public JsonElement serialize(TabularData src, Type typeOfSrc, JsonSerializationContext context) {
		// Only the row values are written and the index keys are dropped. Rows go through the
		// context, so a registered CompositeData serializer handles each one.
		return context.serialize(src.values());
	}

}
