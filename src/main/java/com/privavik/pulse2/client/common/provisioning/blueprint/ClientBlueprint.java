/*
 * Holds one blueprint's properties table and, for each requirement scope, a sorted set of
 * requirements parsed from its requirements.<SCOPE> entries. Add and remove change only those
 * sets. Revert parses them again from the table, and persist writes them back and stores the
 * blueprint file. Applying stores a separate installed file built from a meta's requirements, and
 * determineUnappliedChanges later loads that file to diff it against the current sets. It also
 * finds or registers the p2 profile named by the blueprint id, with its install folder from
 * P2Bridge.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.net.URI;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * The blueprint of this installation, as stored in the configuration directory, with its unsaved
 * requirement edits.
 */
public class ClientBlueprint implements IClientBlueprintMeta {

	public static final String INSTALLED_FILE = "blueprint.installed.properties";
	public static final String AUDIT_FILE = "blueprint.audit.log";

	/**
	 * The loaded blueprint file. persist writes the edited requirements into it, so it changes in
	 * place. markApplied only copies it.
	 */
	private final Properties properties;
	/**
	 * One sorted set per scope, keyed by each requirement's kind and identity. The constructor's
	 * revert fills every scope, so get(scope) never returns null afterwards.
	 */
	private final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(
			ClientBlueprintRequirementScope.class);

	public ClientBlueprint(Properties properties) {
		this.properties = properties;
		// Without this call the map would be empty, and getRequirementsByScope, addRequirement and
		// removeRequirement would all fail on a null set.
		revert();
	}

	public String getId() {
		return properties.getProperty("id");
	}

	public int getUserID() {
		// A missing user.id gives 0. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(properties.getProperty("user.id", "0"));
	}

	public String getTitle() {
		return properties.getProperty("title");
	}

	public String getDescription() {
		return properties.getProperty("description");
	}

	// the blueprint carries its own title and description
	public ClientBlueprint getBranding() {
		return this;
	}

	public boolean isOrphanedFromServer() {
		// False when orphaned is absent or is anything other than "true" in any letter case.
		return Boolean.parseBoolean(properties.getProperty("orphaned"));
	}

	public Set<URI> getUpdateSiteURIs() {
		return ClientCatalog.toURIs(properties.getProperty("update.sites"));
	}

	// the blueprint's property.<key> entries
	public PropertyScope getPropertyScope() {
		return new PropertyScope() {
			{
				// The unqualified properties is the new scope's own table, inherited from
				// PropertyScope. The blueprint's table is qualified explicitly. For example,
				// property.proxy.host=h becomes proxy.host=h, and every call builds a fresh scope.
				for (String key : ClientBlueprint.this.properties.stringPropertyNames())
					if (key.startsWith("property."))
						properties.setProperty(key.substring("property.".length()), ClientBlueprint.this.properties.getProperty(key));
			}
		};
	}

	/**
	 * The p2 profile of this blueprint, registered on first use.
	 */
	public IProfile getProfile() throws ProvisionException {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(getId());
		// A profile is registered only when the registry has none under the blueprint id. Later
		// calls return the registered one unchanged even if the install directory would now
		// differ.
		if (profile == null) {
			File installFolder = P2Bridge.getInstallDirectory(getUserID(), this);
			Map<String, String> profileProperties = new HashMap<String, String>();
			profileProperties.put(IProfile.PROP_INSTALL_FOLDER, installFolder.getAbsolutePath());
			// The download cache sits next to the install folder: a folder ending in /pulse gets
			// the cache /pulse.pool.
			profileProperties.put(IProfile.PROP_CACHE, installFolder.getAbsolutePath() + ".pool");
			profileProperties.put(IProfile.PROP_INSTALL_FEATURES, "true");
			profile = registry.addProfile(getId(), profileProperties);
		}
		return profile;
	}

	// a copy: callers remove requirements while they iterate
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		// The set always exists because revert filled every scope. Callers get a new TreeSet, so
		// their removals leave this blueprint's edits untouched.
		return new TreeSet<ClientBlueprintRequirement>(requirements.get(scope));
	}

	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		// PERSONAL is always editable. SHARED is editable only when shared.modifiable is "true".
		return scope == ClientBlueprintRequirementScope.PERSONAL || Boolean.parseBoolean(properties.getProperty("shared.modifiable"));
	}

	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		// The scope check comes first, so an unmodifiable scope rejects even an invalid or
		// duplicate requirement with UnmodifiableScopeException.
		checkModifiable(scope);
		if (requirement instanceof ClientBlueprintRequiredSoftware && ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID() == null)
			throw new InvalidRequirementException("A required software needs a catalog id");
		// Duplicates are checked across every scope by key, so software:a already in PERSONAL
		// blocks adding it to SHARED. A capability with only a different version range also counts
		// as present.
		for (SortedSet<ClientBlueprintRequirement> present : requirements.values())
			if (present.contains(requirement))
				throw new ConflictingRequirementsException(requirement + " is already in " + this);
		requirements.get(scope).add(requirement);
	}

	public boolean removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkModifiable(scope);
		// False when the scope held no requirement with that key; the set is left as it was.
		return requirements.get(scope).remove(requirement);
	}

	private void checkModifiable(ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
		if (!isScopeModifiable(scope))
			throw new UnmodifiableScopeException("The " + scope + " requirements of " + this + " cannot be changed");
	}

	// discards the unsaved requirement edits
	public void revert() {
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			SortedSet<ClientBlueprintRequirement> saved = new TreeSet<ClientBlueprintRequirement>();
			// Reads for example requirements.PERSONAL=software:a,capability:ns/n/[1.0,2.0). split
			// keeps the range's comma, and an absent entry gives an empty set. An unknown kind
			// throws IllegalArgumentException, including from the constructor.
			for (String requirement : ClientCatalog.split(properties.getProperty("requirements." + scope)))
				saved.add(ClientBlueprintRequirement.parse(requirement));
			requirements.put(scope, saved);
		}
	}

	public void persist(IProgressMonitor monitor) {
		// The requirements go into the table before store, so the stored file and this object's
		// table agree afterwards.
		writeRequirements(this, properties);
		PulseClientPaths.getInstance().store(properties, ClientBlueprintServices.BLUEPRINT_FILE);
	}

	private static void writeRequirements(IClientBlueprintMeta meta, Properties target) {
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			StringBuilder list = new StringBuilder();
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope))
				list.append(list.length() == 0 ? "" : ",").append(requirement.encode());
			target.setProperty("requirements." + scope, list.toString());
		}
	}

	/**
	 * Records the meta's requirements as installed in the profile.
	 */
	public IStatus markApplied(IClientBlueprintMeta meta, IProfile profile, IProgressMonitor monitor, boolean audit) {
		Properties installed = new Properties();
		// Works on a copy, so the blueprint's own table and file keep its unapplied edits. Only
		// the requirement entries come from the meta.
		installed.putAll(properties);
		writeRequirements(meta, installed);
		PulseClientPaths.getInstance().store(installed, INSTALLED_FILE);
		if (audit)
			logToAudit("applied to profile " + profile.getProfileId());
		// Always reports OK; failures of store or append are not turned into a status here.
		return Status.OK_STATUS;
	}

	// the blueprint as last applied, or null
	public IClientBlueprintMeta getInstalledMeta() throws CoreException {
		return installed();
	}

	private ClientBlueprint installed() {
		PulseClientPaths paths = PulseClientPaths.getInstance();
		// Each call loads the file again into a new ClientBlueprint. Null when no blueprint has
		// been applied yet.
		return new File(paths.getConfigurationDirectory(), INSTALLED_FILE).isFile() ? new ClientBlueprint(paths.load(INSTALLED_FILE)) : null;
	}

	// the changes from the installed requirements (none: nothing installed) to the current ones
	public ClientBlueprintDiffs determineUnappliedChanges() {
		ClientBlueprint installed = installed();
		// Empty properties give empty sets in every scope, so with nothing installed every current
		// requirement comes out as an ADDITION.
		return ClientBlueprintDiffCalculator.compare(installed != null ? installed : new ClientBlueprint(new Properties()), this, true);
	}

	public void logToAudit(String message) {
		// Each line is prefixed with toString, for example "blueprint b1: applied to profile b1".
		PulseClientPaths.getInstance().append(AUDIT_FILE, this + ": " + message);
	}

	public String toString() {
		return "blueprint " + getId();
	}
}
