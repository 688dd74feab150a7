/*
 * Parses the catalog properties into software entries, keyed by id in the order the software list
 * names them. Each entry takes its capabilities from software.<id>.requires and its update sites
 * from software.<id>.update.sites. The static split and toURIs helpers also parse blueprint lists.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The software a blueprint may choose from, as the server lists it (catalog.properties).
 */
public class ClientCatalog {

	/**
	 * Insertion order follows the software list. A repeated id keeps its first position but takes
	 * the later entry.
	 */
	private final Map<String, ClientCatalogSoftware> software = new LinkedHashMap<String, ClientCatalogSoftware>();

	public ClientCatalog(Properties properties) {
		for (String id : split(properties.getProperty("software"))) {
			Set<ClientCatalogSoftwareRequiredCapability> requires = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();
			for (String capability : split(properties.getProperty("software." + id + ".requires"))) {
				// Each capability is namespace/name, and limit 2 keeps further slashes in the
				// name. An entry without a slash throws ArrayIndexOutOfBoundsException.
				String[] parts = capability.split("/", 2);
				requires.add(new ClientCatalogSoftwareRequiredCapability(parts[0], parts[1]));
			}
			software.put(id, new ClientCatalogSoftware(id, requires, toURIs(properties.getProperty("software." + id + ".update.sites"))));
		}
	}

	public ClientCatalogSoftware getSoftwareByID(String id) {
		return software.get(id);
	}

	public Collection<ClientCatalogSoftware> getSoftware() {
		return software.values();
	}

	// the entries of a comma list; commas inside a version range such as [1.0,2.0) do not separate
	public static List<String> split(String list) {
		// A comma splits only when no closing bracket follows before an opening one. So
		// capability:ns/n/[1.0,2.0),software:b yields two entries. Null or blank gives an empty
		// list, and the result is fixed-size.
		return list == null || list.trim().isEmpty() ? Collections.<String> emptyList() : Arrays.asList(list.trim().split(
				"\\s*,(?![^\\[(]*[\\])])\\s*"));
	}

	public static Set<URI> toURIs(String list) {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (String uri : split(list))
			uris.add(URI.create(uri));
		return uris;
	}
}
