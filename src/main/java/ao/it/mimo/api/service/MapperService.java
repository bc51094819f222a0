/*
 * Default methods that build the same URLs as HelperService's mapToUrl overloads, but take the
 * class and token as arguments instead of reading fields.
 */
package ao.it.mimo.api.service;

import java.util.Map;

interface MapperService {
	
	default String mapToUrl(Url url, Class objectClass, String token) {
		
		return new StringBuilder(url.toString().replaceAll("resource", Mapper.map.get(objectClass.getSimpleName())))
				.append(token).toString();
	}
	
	default String mapToUrl(Url url, Class objectClass, String token, Map<String, Object> parametters) {

		StringBuilder stringBuilder = new StringBuilder();

		// Query values are appended as given, so callers must encode them first.
		parametters.keySet().iterator().forEachRemaining(parametter -> {
			stringBuilder.append("&");
			stringBuilder.append(parametter);
			stringBuilder.append("=");
			stringBuilder.append(parametters.get(parametter));

		});

		return new StringBuilder(url.toString().replaceAll("resource", Mapper.map.get(objectClass.getSimpleName())))
				.append(token).append(stringBuilder).toString();
	}
}
