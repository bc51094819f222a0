/*
 * Holds the state that the typed services share: the domain class, the token, the raw JSON of the
 * last reply, an HTTP helper and a converter for that class. The URL builders replace the
 * "resource" placeholder in a Url value with the segment that Mapper gives for the class's simple
 * name. They then append the token and any query pairs. Each call runs a request, stores the body
 * in objectJson and checks hasError before parsing anything.
 */
package ao.it.mimo.api.service;

import ao.it.mimo.api.exception.MimoException;
import ao.it.mimo.api.response.Response;
import ao.it.mimo.api.util.BufferedReaderUtil;
import ao.it.mimo.api.util.JsonConverter;

import java.net.URLEncoder;
import java.util.Map;

public class HelperService<T> {

	Class<T> objectClass;
	String token;
	String objectJson;
	BufferedReaderUtil bufferedReaderUtil;
	JsonConverter<T> jsonConverter;

	HelperService(Class<T> classObject, String token) {
		this.objectClass = classObject;
		this.token = token;
		this.bufferedReaderUtil = new BufferedReaderUtil();
		jsonConverter = new JsonConverter<>(objectClass);
	}

	Response response() throws MimoException {

		// Parses whatever body the last request stored in objectJson, so it only describes the
		// most recent call.
		return new JsonConverter<Response>(Response.class).convertStringToObject(objectJson);
	}

	boolean isNullOrEmpty(Object value) {
		// Uses toString, so a non-null object whose string form is empty counts as empty. A
		// whitespace-only string does not.
		if (value == null || value.toString().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	String encodeToUTF8(String parametters) throws MimoException {
		try {
			// Form-encodes the value, so a space becomes "+" and a comma becomes "%2C".
			return URLEncoder.encode(parametters, "UTF-8");
		} catch (Exception e) {

			throw new MimoException(e.getMessage());
		}
	}

	boolean hasError() {

		return bufferedReaderUtil.hasError();
	}

	String mapToUrl(Url url) {
		return new StringBuilder(url.toString().replaceAll("resource", Mapper.map.get(objectClass.getSimpleName())))
				.append(token).toString();
	}

	String mapToUrl(Url url, Map<String, Object> parametters) {

		StringBuilder stringBuilder = new StringBuilder();

		// Each entry becomes "&key=value" in the map's iteration order, with the value appended
		// unencoded; for example {page=2} gives "&page=2", and a null value gives "page=null".
		parametters.keySet().iterator().forEachRemaining(parametter -> {
			stringBuilder.append("&");
			stringBuilder.append(parametter);
			stringBuilder.append("=");
			stringBuilder.append(parametters.get(parametter));

		});

		// The token goes straight after the mapped URL text, so each Url value must end where the
		// token belongs.
		return new StringBuilder(url.toString().replaceAll("resource", Mapper.map.get(objectClass.getSimpleName())))
				.append(token).append(stringBuilder).toString();
	}
}
