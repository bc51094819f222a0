/*
 * Static lookup from a domain class's simple name to the path segment that replaces "resource" in
 * service URLs.
 */
package ao.it.mimo.api.service;

import java.util.HashMap;
import java.util.Map;

class Mapper {

	static Map<String, String> map = new HashMap<>();

	static {

		map.put("User", "user");
		map.put("Credit", "credit");
		map.put("Contact", "contact");
		map.put("Group", "group");
		map.put("Note", "note");
		map.put("SenderId", "sender-id");
		map.put("Message", "message");
		map.put("Campaign", "campaign");
	}
}
