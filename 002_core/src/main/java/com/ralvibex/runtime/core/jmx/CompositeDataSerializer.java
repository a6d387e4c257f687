/*
 * Gson serializer that writes a CompositeData as a JSON object keyed by its item names.
 */
package com.ralvibex.runtime.core.jmx;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;

import javax.management.openmbean.CompositeData;

public class CompositeDataSerializer implements JsonSerializer<CompositeData> {

	@Override
	public JsonElement serialize(CompositeData src, Type typeOfSrc, JsonSerializationContext context) {
		// The LinkedHashMap keeps the key-set order. The map is passed back to the context, so
		// nested values use whatever serializers are registered there.
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (String key : src.getCompositeType().keySet()) {
			map.put(key, src.get(key));
		}
		return context.serialize(map);
	}

}
