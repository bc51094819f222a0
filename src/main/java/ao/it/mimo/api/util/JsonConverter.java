/*
 * Converts JSON text into objectClass, or into a Page of it, through one shared Gson, rethrowing
 * Gson parse failures as MimoException with Gson's message.
 */
package ao.it.mimo.api.util;

import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.pagination.Page;

import java.io.IOException;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Converte JSON nas classes do dominio (e vice-versa) com o Gson; as datas vao em milissegundos
 *
 * @param <T>
 */
public class JsonConverter<T> {

	/**
	 * Package-visible so BufferedReaderUtil serializes POST bodies with the same Date rule;
	 * nullSafe writes and reads null dates as JSON null before the adapter runs.
	 */
	static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {

		@Override
		public void write(JsonWriter out, Date date) throws IOException {
			// Example: a Date 1500 ms after the epoch becomes the JSON number 1500, and reading
			// 1500 gives that Date back.
			out.value(date.getTime());
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			return new Date(in.nextLong());
		}
	}.nullSafe()).create();

	private Class<T> objectClass;

	public JsonConverter(Class<T> objectClass) {
		this.objectClass = objectClass;
	}

	public T convertStringToObject(String json) throws MimoException {
		try {
			return GSON.fromJson(json, objectClass);
		} catch (JsonParseException e) {
			throw new MimoException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public Page<T> convertStringToPageOfObject(String json) throws MimoException {
		try {
			// getParameterized builds Page<objectClass> so Gson knows the element type despite
			// erasure; the cast is unchecked, hence the suppression.
			return (Page<T>) GSON.fromJson(json, TypeToken.getParameterized(Page.class, objectClass).getType());
		} catch (JsonParseException e) {
			throw new MimoException(e.getMessage());
		}
	}

}
