/*
 * Turns a Pulse blueprint into p2 inputs and acts on the installation afterwards. getUpdateSites
 * collects the blueprint's own sites plus those of the catalog software it requires. That one list
 * feeds both repository loading and each provisioning context, so the two see the same
 * repositories. getIUs builds a single root IU that requires whatever each requirement of every
 * scope maps to. resolveDeltaUsingCleanPlan asks the planner to swap the whole profile for that
 * root and returns the plan's operands. The only instance state is forceMetaRefresh, read by
 * cacheRepositories.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.internal.PulseInitializer;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProfileScope;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Bridges Pulse's blueprints and p2: repositories, provisioning contexts, the blueprint's root IU and plans.
 */
public class P2Bridge {

	/**
	 * RESOLVE_ONLY_WITH_NEW_IUS leaves the context as it is. INCLUDE_CURRENT_IUS_IN_RESOLVE adds
	 * the caller's collected IUs to it as extra units.
	 */
	public enum CleanResolveMode {
		RESOLVE_ONLY_WITH_NEW_IUS, INCLUDE_CURRENT_IUS_IN_RESOLVE
	}

	/**
	 * getIUs names root IUs with this prefix and getProfileIU finds them by it, so both must keep
	 * agreeing on it.
	 */
	private static final String ROOT_IU_PREFIX = "com.poweredbypulse.profile-";

	/**
	 * While true, cacheRepositories re-adds and refreshes every site instead of loading it; it
	 * stays set until changed.
	 */
	private boolean forceMetaRefresh;

	public P2Bridge(ILocalEnvironment environment) {
	}

	public void setForceMetaRefresh(boolean forceMetaRefresh) {
		this.forceMetaRefresh = forceMetaRefresh;
	}

	/**
	 * Loads the metadata and artifact repositories of the blueprint and its software, and answers the error of
	 * each that fails.
	 */
	public List<String> cacheRepositories(LauncherUser user, ClientBlueprint blueprint, IProgressMonitor monitor)
			throws CoreException, DisconnectedException {
		// Checked before either repository manager is touched, so nothing is loaded while offline.
		if (PulseInitializer.isOffline())
			throw new DisconnectedException("Offline: the update sites of " + blueprint + " are not loaded");
		IMetadataRepositoryManager metadata = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifacts = P2Provider.service(IArtifactRepositoryManager.class);
		List<String> errors = new ArrayList<String>();
		// Sites are handled one by one, in the order getUpdateSites gives. A failing site only
		// adds an error and the loop goes on, so the list is empty when all sites load.
		for (URI site : getUpdateSites(blueprint)) {
			// Metadata comes before artifacts in one try block, so a site whose metadata fails
			// never has its artifacts loaded.
			try {
				if (forceMetaRefresh) {
					// a refresh also forgets that the site was not found before
					metadata.addRepository(site);
					artifacts.addRepository(site);
					metadata.refreshRepository(site, monitor);
					artifacts.refreshRepository(site, monitor);
				} else {
					metadata.loadRepository(site, monitor);
					artifacts.loadRepository(site, monitor);
				}
			} catch (ProvisionException e) {
				// Each error reads as the site URI, a colon, then the exception message.
				errors.add(site + ": " + e.getMessage());
			}
		}
		return errors;
	}

	// the update sites of the meta and of the catalog software it requires, hosts replaced
	private static Set<URI> getUpdateSites(IClientBlueprintMeta meta) throws CoreException {
		// The LinkedHashSet puts the blueprint's own sites first, then the software sites, and
		// drops duplicate URIs.
		Set<URI> sites = new LinkedHashSet<URI>(meta.getUpdateSiteURIs());
		ClientCatalog catalog = ClientCatalogServices.getCatalogForBlueprint(meta.getBranding());
		// Both scopes contribute sites; requirements that are not required software add none.
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope)) {
				ClientCatalogSoftware software = getSoftware(requirement, catalog);
				if (software != null)
					sites.addAll(software.getUpdateSiteURIs());
			}
		// Replacement runs after de-duplication. Two URIs that map to the same host are merged
		// again by this set.
		Set<URI> replaced = new LinkedHashSet<URI>();
		for (URI site : sites)
			replaced.add(HostnameReplacementServices.replaceHostnameIfNeeded(site));
		return replaced;
	}

	private static ClientCatalogSoftware getSoftware(ClientBlueprintRequirement requirement, ClientCatalog catalog) {
		if (!(requirement instanceof ClientBlueprintRequiredSoftware))
			return null;
		ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
		ClientCatalogSoftware found = software.retrieveSoftwareFromResolve();
		// Software attached during resolution wins. The catalog is asked only when nothing is
		// attached and a catalog exists; otherwise the result is null.
		return found != null || catalog == null ? found : catalog.getSoftwareByID(software.getCatalogSoftwareID());
	}

	public static ProvisioningContext getProvisioningContext(LauncherUser user, IClientBlueprintMeta meta,
			IProgressMonitor monitor) throws CoreException {
		// These are the same sites cacheRepositories loads, used for both metadata and artifacts.
		URI[] sites = getUpdateSites(meta).toArray(new URI[0]);
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setMetadataRepositories(sites);
		context.setArtifactRepositories(sites);
		return context;
	}

	/**
	 * Required software adds one requirement per catalog capability, accepting any version. A
	 * required capability keeps its own range. Every requirement built here has no filter and is
	 * neither optional nor multiple. Related software adds nothing. So does required software that
	 * neither resolution nor the catalog supplies, because it fails the capability check.
	 */
	public static void getRequiredCapabilities(ClientBlueprintRequirement requirement, IClientBlueprintMeta meta,
			Set<IRequirement> out, ClientCatalog catalog) {
		ClientCatalogSoftware software = getSoftware(requirement, catalog);
		if (software != null) {
			for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities())
				out.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						VersionRange.emptyRange, null, false, false));
		} else if (requirement instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			out.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
					capability.getRange(), null, false, false));
		}
	}

	/**
	 * The IUs generated for the blueprint: its root IU, which requires every p2 requirement of the blueprint and
	 * whose version qualifier follows the requirements.
	 */
	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			boolean includeRoot, ProvisioningContext context, IProfile profile) throws CoreException {
		ClientCatalog catalog = ClientCatalogServices.getCatalogForBlueprint(meta.getBranding());
		// Being a set, it drops requirements that are equal to each other.
		Set<IRequirement> requirements = new HashSet<IRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			for (ClientBlueprintRequirement requirement : meta.getRequirementsByScope(scope))
				getRequiredCapabilities(requirement, meta, requirements, catalog);
		// Sorting the string forms makes the qualifier independent of HashSet order, so the same
		// requirements always give the same version.
		Set<String> described = new TreeSet<String>();
		for (IRequirement requirement : requirements)
			described.add(requirement.toString());
		InstallableUnitDescription root = new InstallableUnitDescription();
		root.setId(ROOT_IU_PREFIX + meta.getId());
		// Example: if the sorted list's string hashes to 255, the version is 1.0.0.rff. A hash of
		// -1 gives rffffffff, because toHexString treats the hash as unsigned.
		root.setVersion(Version.createOSGi(1, 0, 0, "r" + Integer.toHexString(described.toString().hashCode())));
		root.setProperty(InstallableUnitDescription.PROP_TYPE_GROUP, "true");
		// The root and blueprint-root markers are also set as profile properties when the plan is
		// built.
		root.setProperty("org.eclipse.equinox.p2.type.root", "true");
		root.setProperty("com.poweredbypulse.blueprint-root-iu", "true");
		root.setRequirements(requirements.toArray(new IRequirement[requirements.size()]));
		// The root provides its own id at its own version, so requirements on that IU can be met
		// by it.
		root.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(
				IInstallableUnit.NAMESPACE_IU_ID, root.getId(), root.getVersion()) });
		// Exactly one element; resolveDeltaUsingCleanPlan reads index 0.
		return new IInstallableUnit[] { MetadataFactory.createInstallableUnit(root) };
	}

	public static IInstallableUnit getProfileIU(IProfile profile) {
		// Returns the first match in query order, or null when the profile holds no root IU.
		for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), null))
			if (iu.getId().startsWith(ROOT_IU_PREFIX))
				return iu;
		return null;
	}

	/**
	 * Plans "remove everything, add the root IU" against the profile and answers the operands of that plan.
	 */
	public Operand[] resolveDeltaUsingCleanPlan(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			ProvisioningContext context, IProfile profile, IUCollector current, CleanResolveMode mode) throws CoreException {
		IInstallableUnit root = getIUs(user, meta, monitor, true, context, profile)[0];
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);
		// Removing every current IU lets the planner work out the whole delta against the new root
		// alone.
		request.removeAll(profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet());
		request.add(root);
		request.setInstallableUnitProfileProperty(root, "org.eclipse.equinox.p2.type.root", "true");
		request.setInstallableUnitProfileProperty(root, "com.poweredbypulse.blueprint-root-iu", "true");
		// The strict rule keeps the root installed only at this exact version.
		request.setInstallableUnitInclusionRules(root, ProfileInclusionRules.createStrictInclusionRule(root));
		if (mode == CleanResolveMode.INCLUDE_CURRENT_IUS_IN_RESOLVE)
			context.setExtraInstallableUnits(Arrays.asList(current.toArray(IInstallableUnit.class)));
		IProvisioningPlan plan = P2Provider.service(IPlanner.class).getProvisioningPlan(request, context, monitor);
		// Only errors abort; warnings still return operands.
		if (plan.getStatus().matches(IStatus.ERROR))
			throw new CoreException(plan.getStatus());
		// Assumes the planner returns p2's internal ProvisioningPlan.
		return ((ProvisioningPlan) plan).getOperands();
	}

	/**
	 * Keeps one update per IU id: the one to the highest version.
	 */
	public Set collapseUpdates(Set<SoftwareUpdate> updates) {
		Map<String, SoftwareUpdate> byId = new HashMap<String, SoftwareUpdate>();
		for (SoftwareUpdate update : updates) {
			// Removals have no new IU, so they are keyed by the old IU's id.
			IInstallableUnit iu = update.getNewIU() != null ? update.getNewIU() : update.getOldIU();
			SoftwareUpdate kept = byId.get(iu.getId());
			// The first update seen for an id is kept. A later one replaces it only if it installs
			// something and the kept one is a removal or installs a lower version. Example: a 1→2,
			// then removal of a, then a 1→3 keeps a 1→3.
			if (kept == null || update.getNewIU() != null && (kept.getNewIU() == null
					|| update.getNewIU().getVersion().compareTo(kept.getNewIU().getVersion()) > 0))
				byId.put(iu.getId(), update);
		}
		return new HashSet<SoftwareUpdate>(byId.values());
	}

	public static File getInstallDirectory(int userId, ClientBlueprint blueprint) {
		// Example: user 7 and blueprint bp give installs/7/bp under the configuration directory.
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "installs/" + userId + "/" + blueprint.getId());
	}

	public static Set<String> extractArtifactIDsToNotValidate(PropertyScope scope) {
		String ids = PropertyServices.getProperty("com.privavik.pulse.client.artifacts.not.validated", scope, "");
		// Ids are split on commas without trimming, so "a, b" gives "a" and " b".
		return new HashSet<String>(Arrays.asList(ids.split(",")));
	}

	public void trackMetric(ClientBlueprint blueprint, BlueprintUsageLog.Metric metric) {
		// Appends one line holding the blueprint id and the metric, separated by a space.
		PulseClientPaths.getInstance().append("usage.log", blueprint.getId() + " " + metric);
	}

	/**
	 * Records the blueprint and its server in the installation, so that the installed Eclipse knows them.
	 */
	public void postProcessProfileAfterChanges(ClientBlueprint blueprint, IProfile profile) throws CoreException {
		// If the profile has no install folder, the parent is null and File resolves the path
		// against the working directory.
		File file = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "configuration/pulse.properties");
		Properties properties = new Properties();
		properties.setProperty("blueprint.id", blueprint.getId());
		// String.valueOf turns an unset server URL into the text "null" instead of passing null to
		// setProperty.
		properties.setProperty("server.url", String.valueOf(PulseClientProperties.getProperty("com.privavik.pulse.common.server.url")));
		try {
			PulseClientPaths.write(properties, file);
		} catch (IOException e) {
			// The IOException is wrapped with the target path so the failing file is visible.
			throw new CoreException(new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", "Unable to write " + file, e));
		}
	}

	/**
	 * Forgets the dropins reconciler's timestamps of the profile, so that the next start scans dropins/ again.
	 */
	public void resetDropinsTimestamps(IProfile profile) {
		try {
			// The node sits under the profile's scope at the agent location. clear removes its
			// keys and flush writes the change through.
			Preferences timestamps = new ProfileScope(P2Provider.service(IAgentLocation.class), profile.getProfileId())
					.getNode("org.eclipse.equinox.p2.reconciler.dropins");
			timestamps.clear();
			timestamps.flush();
		} catch (BackingStoreException e) {
			// A storage failure is only logged, so callers go on as if the reset worked.
			Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING, "Unable to reset the dropins timestamps", e);
		}
	}
}
