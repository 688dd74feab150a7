/*
 * Finds, plans, downloads and applies p2 updates for the profile of a client blueprint. The
 * constructor reads the server URL and builds a local environment and a P2Bridge. A
 * getUpdateInformation call fetches blueprint data and caches its repositories, saving any
 * repository errors in repoErrors. It then builds one SoftwareEntry per catalog or blueprint
 * software item and may compute an optimal plan. calculatePlan turns a PulseUpdateRequest into a
 * profile change request, edits the blueprint only in memory and runs the planner with fallbacks.
 * applyPlan and downloadPlan save the request's blueprint changes and run engine phases, and
 * setter flags change how later calls behave.
 */
package com.privavik.pulse2.client.services.update;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.download.PulseDownloadPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.AnyPotentialRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.common.p2.IUUpdateValidator;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.p2.PulsePostConfigure;
import com.privavik.pulse2.client.common.p2.SharedCollectionCollector;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.diff.LatestMetaForInstalledBlueprint;
import com.privavik.pulse2.client.common.provisioning.diff.PreserveSoftwareFromInstalledBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.services.internal.Activator;
import com.privavik.pulse2.client.services.profile.PulseBlueprintInformation;
import com.privavik.pulse2.client.services.update.internal.ClientCatalogSoftwareUpdate;
import com.privavik.pulse2.client.services.update.internal.PulseUpdateAddRemove;
import com.privavik.pulse2.common.http.ThrottlingManager;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.expression.Expression;
import org.eclipse.equinox.internal.p2.metadata.expression.Variable;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IExpressionVisitor;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;

/**
 * Abstract with a protected constructor, so instances come from subclasses. If the server URL
 * property cannot be parsed, or environment or bridge creation throws, p2bridge and possibly
 * localEnvironment stay null, and every method that uses them depends on that setup having worked.
 */
public abstract class PulseUpdateServices {

	/**
	 * Profile property keys. When a plan is applied, performPlanByPhase copies them from each IU
	 * being installed into the profile.
	 */
	public static final String PROP_VERSION_INTERNAL = "com.privavik.pulse.installer.version.internal";
	public static final String PROP_VERSION_PUBLIC = "com.privavik.pulse.installer.version.public";
	public static final String PROP_ADD_REMOVE_DISPLAY_NAME = "com.privavik.pulse.installer.add.remove.display.name";

	/**
	 * Planner context property. calculatePlan sets it from the request before the first planning
	 * attempt, turns it off for the fallback attempts and sets it back to true in a finally block.
	 */
	private static final String DIRECTOR_EXPLAIN = "org.eclipse.equinox.p2.director.explain";

	/**
	 * Status codes: 1 and 2 are logged by the constructor, 3 marks an orphaned blueprint in
	 * calculatePlan, and 4 tags the repository-error warning from addRepositoryErrors.
	 */
	public static final int BAD_URL = 1;
	public static final int P2BRIDGE_INIT_FAILURE = 2;
	public static final int ORPHANED_BLUEPRINT = 3;
	public static final int BAD_UPDATE_SITE = 4;

	/**
	 * Bridge shared by every operation here, used for caching, resolving, collapsing updates,
	 * metrics and profile post-processing; created once in the constructor.
	 */
	protected P2Bridge p2bridge;
	protected ILocalEnvironment localEnvironment;
	/**
	 * Errors from the latest processUpdateInformation call that had a profile. addRepositoryErrors
	 * reads them, so a plan reports the errors of whichever update-information call last ran on
	 * this instance. Null until such a call happens.
	 */
	private List<String> repoErrors;
	/**
	 * Passed to PulseServices when blueprint information is fetched; setSyncWithServer changes it
	 * for later calls.
	 */
	protected boolean syncWithServer = true;
	/**
	 * When true, calculateOptimalPlan resolves against the latest meta for the installed blueprint
	 * instead of the blueprint itself.
	 */
	private boolean optimalPlanUsingInstalledMeta = false;
	/**
	 * When false, checkForUpdates returns at once, so entries get no update entries.
	 */
	private boolean calculateSoftwareUpdates = true;

	protected PulseUpdateServices() {
		// Sets a JVM-wide system property from the configured value. The default lists the heap
		// and perm-gen option prefixes.
		System.setProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes", PropertyServices.getProperty(
				"com.privavik.pulse.client.jvmarg.deduplicate.prefixes", new SystemOverrideScope(),
				"-Xmx,-Xms,-Xmm,-XX:MaxPermSize"));

		// Stays null when the URL cannot be parsed. In that case neither the environment nor the
		// bridge is created.
		URI targetServer = null;
		try {
			targetServer = URIUtil.fromString(PropertyServices.getProperty(
					"com.privavik.pulse.common.server.url", new SystemOverrideScope(), null));
		} catch (URISyntaxException e) {
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", BAD_URL,
							"Could not retrieve server url from properties", e));
		}

		if (targetServer != null) {
			try {
				localEnvironment = new DefaultLocalEnvironment(targetServer);
				p2bridge = new P2Bridge(localEnvironment);
				// Metadata refresh is forced by default; setRefreshMetadata can turn it off later.
				p2bridge.setForceMetaRefresh(true);
			} catch (Exception e) {
				// Any failure while building the environment or bridge is only logged. The fields
				// may be left partly set: localEnvironment present but p2bridge null.
				Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "com.privavik.pulse2.client.services", P2BRIDGE_INIT_FAILURE,
								"Could not initialize P2Bridge", e));
			}
		}
	}

	/**
	 * Splits progress into 40 units, and processUpdateInformation uses all of them: 1 + 8 + 1 + 10
	 * + 10 + 10 = 40.
	 */
	public PulseUpdateInformation getUpdateInformation(IProgressMonitor updateMonitor) {
		SubMonitor subMonitor = SubMonitor.convert(updateMonitor, 40);

		PulseBlueprintInformation pbi = getDefaultBlueprintInformation();
		PulseUpdateInformation pui = new PulseUpdateInformation(pbi);

		return processUpdateInformation(subMonitor, pbi, pui, true);
	}
	
	/**
	 * Same as the other overload, except that skipPlan=true skips calculateOptimalPlan and leaves
	 * no optimal plan on the result.
	 */
	public PulseUpdateInformation getUpdateInformation(boolean skipPlan, NullProgressMonitor updateMonitor) {
		SubMonitor subMonitor = SubMonitor.convert(updateMonitor, 40);

		PulseBlueprintInformation pbi = getDefaultBlueprintInformation();
		PulseUpdateInformation pui = new PulseUpdateInformation(pbi);

		return processUpdateInformation(subMonitor, pbi, pui, !skipPlan);
	}

	/**
	 * Fills pui in a fixed order that shares allSoftware. Catalog software comes first, then
	 * blueprint requirements, so a software item already found in the catalog is reused instead of
	 * added twice. The optimal plan, if asked for, comes last because it reads the installed
	 * entries. With a null profile, pui is returned with no entries and repoErrors keeps its
	 * earlier value.
	 */
	private PulseUpdateInformation processUpdateInformation(SubMonitor subMonitor, PulseBlueprintInformation pbi,
			PulseUpdateInformation pui, boolean calculate) {
		ClientBlueprint blueprint = (ClientBlueprint) pbi.getBlueprint();
		IProfile profile = pbi.getProfile();
		subMonitor.worked(1);

		if (profile != null) {
			try {
				// Records repository errors for calculateOptimalPlan and calculatePlan to report
				// later as a warning.
				this.repoErrors = p2bridge.cacheRepositories(getLauncherUser(), blueprint, subMonitor.newChild(8));
			} catch (DisconnectedException e) {
				Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.WARNING,
						"Could not pre-cache the update site meta for: " + blueprint, e);
				// On failure the earlier errors are replaced by an empty list, so later plans get
				// no repository warning from an older call.
				repoErrors = new ArrayList<String>(0);
			} catch (CoreException e) {
				Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.WARNING,
						"Could not pre-cache the update site meta for: " + blueprint, e);
				repoErrors = new ArrayList<String>(0);
			}

			ClientCatalog catalog = pbi.getCatalog();
			subMonitor.worked(1);

			// Keyed by catalog software. Both passes below use it, so each software item ends up
			// with at most one entry.
			Map<ClientCatalogSoftware, SoftwareEntry> allSoftware = new HashMap<ClientCatalogSoftware, SoftwareEntry>();

			getCatalogSoftware(allSoftware, profile, blueprint, pbi, pui, catalog, subMonitor.newChild(10));

			getBlueprintSoftware(allSoftware, blueprint, pui, profile, pbi, catalog, subMonitor.newChild(10));

			if (calculate) {
				calculateOptimalPlan(blueprint, profile, pui, subMonitor.newChild(10));
			}

			subMonitor.done();
		}
		return pui;
	}

	protected PulseUpdateInformation getUpdateInformationForBlueprint(IProgressMonitor updateMonitor,
			ClientBlueprint blueprint, boolean skipplan) {
		SubMonitor subMonitor = SubMonitor.convert(updateMonitor, 40);

		PulseBlueprintInformation pbi = getSpecificBlueprintInformation(blueprint);
		PulseUpdateInformation pui = new PulseUpdateInformation(pbi);

		return processUpdateInformation(subMonitor, pbi, pui, !skipplan);
	}

	/**
	 * Fetches information for a given blueprint rather than the default one, syncing with the
	 * server as syncWithServer says.
	 */
	private PulseBlueprintInformation getSpecificBlueprintInformation(ClientBlueprint blueprint) {
		return PulseServices.getInstance().getBlueprintInformationForBlueprint(blueprint, syncWithServer);
	}

	private PulseBlueprintInformation getDefaultBlueprintInformation() {
		return PulseServices.getInstance().getBlueprintInformation(syncWithServer);
	}

	/**
	 * Computes the update that would bring the profile in line with resolveForMeta and stores it
	 * on pui, or stores null when there is nothing worth updating. The first resolve uses only new
	 * IUs. If it fails, a second resolve also includes the profile's current IUs. If both fail,
	 * the first failure's status goes into pup, and pup is still stored so callers can see the
	 * error.
	 */
	private void calculateOptimalPlan(ClientBlueprint blueprint, IProfile profile, PulseUpdateInformation pui,
			SubMonitor subMonitor) {
		LauncherUser launcherUser = getLauncherUser();
		PulseUpdatePlan pup = new PulseUpdatePlan(pui.getProfileInformation());
		try {
			addRepositoryErrors(pup, blueprint, launcherUser, subMonitor);
		} catch (DisconnectedException e) {
			Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.INFO, "Could not cache repositories.", e);
		} catch (CoreException e) {
			Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.INFO, "Could not cache repositories.", e);
		}

		// All IUs now in the profile. Both resolve attempts get them as the set of resolvable IUs.
		IQueryResult<IInstallableUnit> resolvableIUs = profile.query(QueryUtil.createIUAnyQuery(), subMonitor
				.newChild(3));
		IUCollector resolvableIUsCollector = new IUCollector();
		resolvableIUsCollector.addAll(resolvableIUs);

		IClientBlueprintMeta resolveForMeta = blueprint;
		ProvisioningContext context = null;
		Operand[] operands = null;

		// Falls back to the blueprint when the installed meta is null or reading it throws.
		if (optimalPlanUsingInstalledMeta) {
			try {
				IClientBlueprintMeta installedMeta = blueprint.getInstalledMeta();
				if (installedMeta != null) {
					resolveForMeta = new LatestMetaForInstalledBlueprint(installedMeta, blueprint, null);
				}
			} catch (Exception e) {
				// reset to the default
			}
		}

		// try just available software
		IStatus mergeStatus = null;
		try {
			context = P2Bridge.getProvisioningContext(launcherUser, resolveForMeta, subMonitor);
			operands = p2bridge.resolveDeltaUsingCleanPlan(launcherUser, resolveForMeta, subMonitor.newChild(10),
					context, profile, resolvableIUsCollector,
					P2Bridge.CleanResolveMode.RESOLVE_ONLY_WITH_NEW_IUS);
		} catch (CoreException e) {
			// we will deal with this
			mergeStatus = e.getStatus();
		}

		// try again including the current IUs
		if (mergeStatus != null) {
			try {
				// Second attempt, with a fresh provisioning context and current profile IUs
				// included. It runs only when the first attempt threw.
				context = P2Bridge.getProvisioningContext(launcherUser, resolveForMeta, subMonitor);
				operands = p2bridge.resolveDeltaUsingCleanPlan(launcherUser, resolveForMeta, subMonitor.newChild(10),
						context, profile, resolvableIUsCollector,
						P2Bridge.CleanResolveMode.INCLUDE_CURRENT_IUS_IN_RESOLVE);
			} catch (CoreException e) {
				Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.SEVERE,
						"Could not resolve the blueprint [" + blueprint + "] using a clean plan: ", mergeStatus);
				Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.SEVERE,
						"Could not resolve the blueprint [" + blueprint + "] using a clean plan including profile IUs: ",
						e);
				// include the original clean plan status
				((MultiStatus) pup.getStatus()).merge(mergeStatus);
			}
		}

		// check for the case where the only updates are uninteresting
		if (operands != null) {
			// Both checks in operandsUninteresting can remove a delta. When they do, operands
			// becomes null and the else branch below stores no plan.
			if (operandsUninteresting(operands, blueprint.getPropertyScope())) {
				operands = null;
			}
		}

		// The && binds tighter than ||, so a plan is stored when there are non-empty operands or
		// when the status has an ERROR. With an error, only the status is kept and no launcher
		// plan is built. An empty operand array with no error falls to the else branch.
		if (operands != null && operands.length != 0 || pup.getStatus().matches(IStatus.ERROR)) {
			if (!pup.getStatus().matches(IStatus.ERROR)) {
				pup.setUser(launcherUser);
				IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);
				// Wraps the resolved operands in a plan for the profile directly, without running
				// the planner.
				ProvisioningPlan pp = new ProvisioningPlan(Status.OK_STATUS,
						P2Accessor.IProfileChangeRequest_getProfile(request), operands, null, null);
				Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

				for (Operand o : operands) {
					if (o instanceof InstallableUnitOperand) {
						SoftwareUpdate su = SoftwareUpdate.createUpdate((InstallableUnitOperand) o);
						updates.add(su);
					}
				}
				// The bridge collapses the updates; the raw cast only restores the element type.
				updates = (Set<SoftwareUpdate>) (Set) p2bridge.collapseUpdates(updates);

				// Unlike calculatePlan, this takes the install directory from the profile's
				// install-folder property.
				File profileDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
				LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this.p2bridge, launcherUser, pp,
						LauncherOperation.UPDATE_LAUNCH, blueprint, resolveForMeta, updates, profileDir,
						localEnvironment.getDefaultCacheDirectory(), shouldCreateUninstallerShortcut(),
						BrandingServices.getProductId());
				pup.setPlan(launcherPlan);
				pup.setProvisioningContext(context);

				// Gathers the satisfying IUs of every installed entry. Entries with null
				// satisfying IUs add nothing.
				List<IInstallableUnit> installedIUs = new ArrayList<IInstallableUnit>();
				for (SoftwareEntry se : pui.getInstalledSoftware()) {
					IInstallableUnit[] ius = se.getSatisfyingIUs();
					if (ius != null) {
						for (IInstallableUnit iu : ius) {
							installedIUs.add(iu);
						}
					}
				}
				pup.setInstalled(installedIUs);
			}

			pui.setOptimalPlan(pup);
			subMonitor.worked(1);
		} else {
			pui.setOptimalPlan(null);
		}
	}

	/**
	 * Returns true when a delta should be ignored. There are two checks, both set by properties
	 * from the blueprint scope. The group check is on by default: if no IU operand touches a group
	 * IU or an IU flagged as interesting, the delta is ignored. If a comma-separated id list is
	 * set and every IU operand touches only listed ids or profile IUs, the delta is ignored too.
	 * Example: with ids "a,b", updates to a and b only return true; an operand that touches c
	 * returns false.
	 */
	private boolean operandsUninteresting(Operand[] operands, PropertyScope propertyScope) {
		boolean considerGroups = PropertyServices.getProperty(
				"com.privavik.pulse.client.ignore.optimal.update.without.groups", propertyScope, true);
		if (considerGroups) {
			boolean anyGroups = false;
			for (Operand operand : operands) {
				if (operand instanceof InstallableUnitOperand) {
					InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
					if (isGroup(iuOperand.first()) || isGroup(iuOperand.second())
							|| isPulseInteresting(iuOperand.first()) || isPulseInteresting(iuOperand.second())) {
						anyGroups = true;
						break;
					}
				}
			}
			if (!anyGroups) {
				return true;
			}
		}

		String filteredBundleIds = PropertyServices.getProperty(
				"com.privavik.pulse.client.ignore.optimal.update.bundle.ids", propertyScope, null);
		if (filteredBundleIds != null && filteredBundleIds.length() != 0) {
			boolean anyInteresting = false;
			// String.split does not trim, so listed ids must match exactly, including any spaces.
			Set<String> allowedIds = new HashSet<String>(Arrays.asList(filteredBundleIds.split(",")));
			for (Operand operand : operands) {
				if (operand instanceof InstallableUnitOperand) {
					InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
					// Both sides of each operand are checked. Ids with the profile prefix never
					// count as interesting, whatever the list says.
					if (iuOperand.second() != null && !allowedIds.contains(iuOperand.second().getId())
							&& !iuOperand.second().getId().startsWith("com.poweredbypulse.profile-")) {
						anyInteresting = true;
						break;
					}
					if (iuOperand.first() != null && !allowedIds.contains(iuOperand.first().getId())
							&& !iuOperand.first().getId().startsWith("com.poweredbypulse.profile-")) {
						anyInteresting = true;
						break;
					}
				}
			}
			if (!anyInteresting) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Null-safe because an install operand has no first IU and an uninstall operand has no second.
	 * Only the exact string "true" counts.
	 */
	private boolean isPulseInteresting(IInstallableUnit installableUnit) {
		if (installableUnit == null) {
			return false;
		}
		return "true".equals(installableUnit.getProperty("com.privavik.pulse.common.pulse.interesting.update"));
	}

	/**
	 * Checks the standard p2 group type property. A null IU, or any value other than "true", is
	 * not a group.
	 */
	private boolean isGroup(IInstallableUnit installableUnit) {
		if (installableUnit == null) {
			return false;
		}
		return "true".equals(installableUnit.getProperty("org.eclipse.equinox.p2.type.group"));
	}

	/**
	 * Second pass. It adds one entry per blueprint software requirement that maps to catalog
	 * software, in every scope. Requirements of other kinds, and ids missing from the catalog, are
	 * skipped. An entry the catalog pass marked NOT_INSTALLED is checked again against unapplied
	 * blueprint changes. Otherwise a new BLUEPRINT entry is built, and its modifiable flag comes
	 * from the requirement's scope.
	 */
	private void getBlueprintSoftware(Map<ClientCatalogSoftware, SoftwareEntry> allSoftware,
			ClientBlueprint blueprint, PulseUpdateInformation pui, IProfile profile, PulseBlueprintInformation pbi,
			ClientCatalog catalog, SubMonitor subMonitor) {
		// Get actually installed bits
		ClientBlueprintDiffs clientBlueprintDiffs = blueprint.determineUnappliedChanges();

		// One unit of work per scope. With a null catalog the loop does not run and no blueprint
		// entries are added.
		subMonitor.beginTask("Get available software", ClientBlueprintRequirementScope.values().length);
		if (catalog != null) {
			for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
				// Unapplied differences for this scope. updateInstallationState uses them to spot
				// pending UPDATE changes.
				Set<ClientBlueprintDiffEntry> clientBlueprintDiffs1 = clientBlueprintDiffs.getDifferencesForScope(
						scope);
				SortedSet<ClientBlueprintRequirement> clientBlueprintRequirements = blueprint
						.getRequirementsByScope(scope);
				if (clientBlueprintRequirements != null) {
					for (ClientBlueprintRequirement clientBlueprintRequirement : clientBlueprintRequirements) {

						// Determine related ClientCatalogSoftware
						ClientCatalogSoftware clientCatalogSoftware = null;
						if (clientBlueprintRequirement instanceof ClientBlueprintRequiredSoftware) {
							clientCatalogSoftware = catalog.getSoftwareByID(((ClientBlueprintRequiredSoftware) clientBlueprintRequirement)
									.getCatalogSoftwareID());
						}
						if (clientCatalogSoftware == null) {
							continue;
						}

						Set<IRequirement> looseRequiredCapabilities = new HashSet<IRequirement>();
						getLooseRequiredCapabilities(clientBlueprintRequirement, blueprint, looseRequiredCapabilities,
								catalog);

						// Software already found in the catalog pass is not duplicated. At most
						// its installation state is refined.
						SoftwareEntry existingOne = allSoftware.get(clientCatalogSoftware);
						if (existingOne != null) {
							// for software that is determined (by the
							// catalog) not installed. but it is actually
							// installed via the blueprint
							if (existingOne.getInstallationState() == InstallationState.NOT_INSTALLED) {
								try {
									updateInstallationState(blueprint, subMonitor, clientBlueprintDiffs1,
											clientBlueprintRequirement, looseRequiredCapabilities, existingOne);
								} catch (CoreException e) {
									// continue
								}
							}

							continue;
						}

						// The entry keeps the full versioned requirements. The version-free loose
						// set is what gets matched against the profile.
						HashSet<IRequirement> requiredCapabilities = new HashSet<IRequirement>();
						P2Bridge.getRequiredCapabilities(clientBlueprintRequirement, blueprint, requiredCapabilities,
								catalog);

						AnyRequirementQuery anyRequirementQuery = P2Provider
								.createIUsForRequirementsQuery(looseRequiredCapabilities);
						IQueryResult<IInstallableUnit> satisfyingIUQueryResult = profile.query(anyRequirementQuery,
								subMonitor.newChild(1));

						SoftwareEntry softwareEntry = new SoftwareEntry();
						softwareEntry.setSoftware(clientCatalogSoftware);
						softwareEntry.setRequiredCapabilities(requiredCapabilities);
						// Unlike the catalog pass, this records satisfying IUs even when the
						// requirements are only partly met.
						softwareEntry.setSatisfyingIUs(satisfyingIUQueryResult
								.toArray(IInstallableUnit.class));
						softwareEntry.setModifiable(blueprint.isScopeModifiable(scope));
						softwareEntry.setAvailability(Availability.BLUEPRINT);

						// Satisfied only when the set of requirements the query matched equals the
						// whole loose set. For example, three loose requirements with two matched
						// means not satisfied.
						boolean satisfied = looseRequiredCapabilities.equals(anyRequirementQuery
								.getMatchedRequirements());

						if (satisfied) {
							softwareEntry.setInstallationState(InstallationState.INSTALLED);
							checkForUpdates(pbi, softwareEntry, profile, subMonitor.newChild(1));
						} else {
							// A failure is ignored. The entry keeps whatever state was set before
							// it, at least TO_BE_INSTALLED.
							try {
								updateInstallationState(blueprint, subMonitor, clientBlueprintDiffs1,
										clientBlueprintRequirement, looseRequiredCapabilities, softwareEntry);
							} catch (CoreException e) {
								// do nothing
							}
						}

						allSoftware.put(clientCatalogSoftware, softwareEntry);
						pui.addSoftwareEntry(softwareEntry);
					}
				}
				subMonitor.worked(1);
			}
		}
		subMonitor.done();
	}

	/**
	 * Marks the entry TO_BE_INSTALLED unless an unapplied UPDATE diff exists for this exact
	 * requirement. In that case the entry is marked INSTALLED and gets one update entry per
	 * matching IU id, at the highest version available. Available IUs come from the planner's
	 * gather step over the blueprint's provisioning context. A null diff set leaves the state at
	 * TO_BE_INSTALLED.
	 */
	private void updateInstallationState(ClientBlueprint blueprint, SubMonitor subMonitor,
			Set<ClientBlueprintDiffEntry> clientBlueprintDiffEntrySet,
			ClientBlueprintRequirement clientBlueprintRequirement, Set<IRequirement> looseRequiredCapabilities,
			SoftwareEntry softwareEntry) throws CoreException {
		softwareEntry.setInstallationState(InstallationState.TO_BE_INSTALLED);

		if (clientBlueprintDiffEntrySet != null) {
			for (ClientBlueprintDiffEntry clientBlueprintDiffEntry : clientBlueprintDiffEntrySet) {
				if (clientBlueprintDiffEntry.getRequirement().equals(clientBlueprintRequirement)) {
					if (clientBlueprintDiffEntry.getOperaton() == ClientBlueprintDiffEntry.Operation.UPDATE) {
						softwareEntry.setInstallationState(InstallationState.INSTALLED);

						ProvisioningContext provisioningContext = P2Bridge.getProvisioningContext(getLauncherUser(),
								blueprint, subMonitor);

						IPlanner planner = (IPlanner) P2Provider.getAgent().getService(IPlanner.SERVICE_NAME);
						// Gathers every IU the context can reach, starting from an empty set, with
						// a non-reporting monitor.
						IInstallableUnit[] availableIUs = P2Accessor
								.SimplePlanner_gatherAvailableInstallableUnits((SimplePlanner) planner,
										new IInstallableUnit[0], provisioningContext, new NullProgressMonitor());

						AnyRequirementQuery latestIUQuery = P2Provider
								.createIUsForRequirementsQuery(looseRequiredCapabilities);

						// keep the highest version per IU id
						Map<String, IInstallableUnit> latestIUMap = new HashMap<String, IInstallableUnit>();
						// Example: if foo 1.0 and foo 1.2 both match the loose requirements, the
						// map keeps 1.2, so foo gets one update entry.
						for (IInstallableUnit iu : availableIUs) {
							if (latestIUQuery.isMatch(iu)) {
								IInstallableUnit latest = latestIUMap.get(iu.getId());
								if (latest == null || iu.getVersion().compareTo(latest.getVersion()) > 0) {
									latestIUMap.put(iu.getId(), iu);
								}
							}
						}

						for (IInstallableUnit iu : latestIUMap.values()) {
							// These update entries have no old IU, only the newest available one.
							softwareEntry.addUpdateEntry(new SoftwareUpdateEntry(new SoftwareUpdate(null, iu)));
						}
					}
				}
			}
		}
	}

	/**
	 * Builds copies of the requirement's capabilities without a version range, so a query finds
	 * any installed version. A requirement whose filter the platform-variable finders accept
	 * (osgi.os, osgi.ws or osgi.arch) is skipped rather than evaluated. A requirement that is not
	 * an IRequiredCapability is skipped too. Results are added to the caller's set, not returned.
	 */
	private void getLooseRequiredCapabilities(ClientBlueprintRequirement clientBlueprintRequirement,
			ClientBlueprint blueprint, Set<IRequirement> looseRequiredCapabilities, ClientCatalog catalog) {
		// basic properties used for filters
		Map<String, String> properties = new HashMap<String, String>();

		properties.put("osgi.os", Platform.getOS());
		properties.put("osgi.ws", Platform.getWS());
		properties.put("osgi.arch", Platform.getOSArch());

		Set<IRequirement> requiredCapabilities = new HashSet<IRequirement>();
		// The full, versioned requirements are computed first; only their namespace, name and
		// filter carry over.
		P2Bridge.getRequiredCapabilities(clientBlueprintRequirement, blueprint, requiredCapabilities, catalog);

		Set<IExpressionVisitor> checkIn = new HashSet<IExpressionVisitor>();
		for (String variableName : properties.keySet()) {
			// Only the map's keys are used, each turned into a finder for one variable name.
			checkIn.add(new Expression.VariableFinder(new Variable(variableName)));
		}

		// skip requirements filtered on the platform properties; keep the rest
		// without version constraints
		for (IRequirement required : requiredCapabilities) {
			if (required.getFilter() != null && isFilterMatch(required.getFilter(), checkIn)) {
				continue;
			}
			if (required instanceof IRequiredCapability) {
				// Keeps namespace, name and filter, with the empty version range and both boolean
				// flags false.
				looseRequiredCapabilities.add(MetadataFactory.createRequirement(((IRequiredCapability) required)
						.getNamespace(), ((IRequiredCapability) required).getName(), VersionRange.emptyRange, required
						.getFilter(), false, false));
			}
		}
	}

	/**
	 * Returns true once the filter accepts any one visitor, and false for an empty visitor set.
	 */
	private boolean isFilterMatch(IMatchExpression<IInstallableUnit> filter, Set<IExpressionVisitor> expressionVisitors) {
		for (IExpressionVisitor visitor : expressionVisitors) {
			if (filter.accept(visitor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First pass. For each software item linked to the blueprint information, it builds a
	 * temporary requirement, derives loose and full requirements, and queries the profile. The
	 * result is a CATALOG entry: INSTALLED, with satisfying IUs and an update check, or
	 * NOT_INSTALLED. Items already in allSoftware are skipped. Copying into a set first drops
	 * duplicates from the linked collection.
	 */
	private void getCatalogSoftware(Map<ClientCatalogSoftware, SoftwareEntry> allSoftware, IProfile profile,
			ClientBlueprint blueprint, PulseBlueprintInformation pbi, PulseUpdateInformation pui,
			ClientCatalog catalog, SubMonitor subMonitor) {
		subMonitor.beginTask("Get installed software", 1);

		Set<ClientCatalogSoftware> catalogSoftware = new HashSet<ClientCatalogSoftware>();
		catalogSoftware.addAll(pbi.getAssociatedSoftware());
		subMonitor.worked(1);

		// After the first unit, the remaining work is reset to one unit per software item.
		subMonitor.setWorkRemaining(catalogSoftware.size());

		for (ClientCatalogSoftware clientCatalogSoftware : catalogSoftware) {
			if (allSoftware.containsKey(clientCatalogSoftware)) {
				continue;
			}

			// A temporary requirement, never added to the blueprint, used only to derive
			// capabilities for this item.
			ClientBlueprintRequiredSoftware clientBlueprintRequirement = new ClientBlueprintRequiredSoftware();
			clientBlueprintRequirement.setCatalogSoftwareID(clientCatalogSoftware.getID());
			clientBlueprintRequirement.markSoftwareInResolve(clientCatalogSoftware);

			Set<IRequirement> looseRequiredCapabilities = new HashSet<IRequirement>();
			getLooseRequiredCapabilities(clientBlueprintRequirement, blueprint, looseRequiredCapabilities, catalog);

			HashSet<IRequirement> requiredCapabilities = new HashSet<IRequirement>();
			P2Bridge.getRequiredCapabilities(clientBlueprintRequirement, blueprint, requiredCapabilities, catalog);

			AnyRequirementQuery anyRequirementQuery = P2Provider
					.createIUsForRequirementsQuery(looseRequiredCapabilities);
			IQueryResult<IInstallableUnit> satisfyingIUQueryResult = profile.query(anyRequirementQuery, subMonitor
					.newChild(1));

			SoftwareEntry softwareEntry = new SoftwareEntry();
			softwareEntry.setSoftware(clientCatalogSoftware);
			softwareEntry.setAvailability(Availability.CATALOG);
			softwareEntry.setRequiredCapabilities(requiredCapabilities);

			// Same rule as the blueprint pass: every loose requirement must be matched, or the
			// item counts as not installed.
			boolean satisfied = looseRequiredCapabilities.equals(anyRequirementQuery.getMatchedRequirements());
			if (satisfied) {
				softwareEntry.setInstallationState(InstallationState.INSTALLED);
				softwareEntry.setSatisfyingIUs(satisfyingIUQueryResult.toArray(IInstallableUnit.class));
				checkForUpdates(pbi, softwareEntry, profile, subMonitor.newChild(1));
			} else {
				softwareEntry.setInstallationState(InstallationState.NOT_INSTALLED);
			}

			allSoftware.put(clientCatalogSoftware, softwareEntry);
			pui.addSoftwareEntry(softwareEntry);
			subMonitor.worked(1);
		}
		subMonitor.done();
	}

	/**
	 * Turns a request into a planner run. Install and uninstall changes edit the blueprint in
	 * memory, and the finally block calls blueprint.revert() on every exit. Version updates go
	 * straight into the profile change request. Failures are merged into the plan's status and the
	 * plan is returned early with no launcher plan, so callers must check the status first.
	 */
	public PulseUpdatePlan calculatePlan(PulseUpdateRequest request, final IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		PulseUpdatePlan plan = new PulseUpdatePlan(request.getProfileInformation());
		plan.setRequest(request);
		subMonitor.worked(1);

		PulseBlueprintInformation blueprintInfo = request.getProfileInformation();
		ClientBlueprint blueprint = (ClientBlueprint) blueprintInfo.getBlueprint();
		subMonitor.worked(1);

		subMonitor.worked(1);
		// An orphaned blueprint only adds an INFO status; planning goes on.
		if (blueprint.isOrphanedFromServer()) {
			Status status = new Status(IStatus.INFO, "com.privavik.pulse2.client.services", ORPHANED_BLUEPRINT,
					"Blueprint is an orphan", null);
			((MultiStatus) plan.getStatus()).merge(status);
		}
		subMonitor.worked(1);

		LauncherUser launcherUser = getLauncherUser();
		plan.setUser(launcherUser);

		IProfile profile = blueprintInfo.getProfile();
		IProfileChangeRequest profileChangeRequest = P2Accessor.IProfileChangeRequest_new(profile);
		subMonitor.worked(1);

		// Set by any install or uninstall change. It decides below which meta the plan resolves
		// against.
		boolean changesToTheBlueprint = false;
		try {
			IClientBlueprintMeta resolveForMeta = blueprint;

			Set<String> retainedSoftwareIds = new HashSet<String>();
			Iterator<? extends SoftwareChangeRequest> blueprintDiffSetIterator = plan.getRequest().getChanges()
					.iterator();
			while (blueprintDiffSetIterator.hasNext()) {
				SoftwareChangeRequest clientBlueprintDiff = blueprintDiffSetIterator.next();
				SoftwareEntry softwareEntry = clientBlueprintDiff.getSoftwareEntry();

				ClientBlueprintRequiredSoftware clientBlueprintRequirement = new ClientBlueprintRequiredSoftware();
				// Builds a requirement from the entry's catalog software. Install and uninstall
				// changes add or remove it in the blueprint.
				clientBlueprintRequirement.setCatalogSoftwareID(softwareEntry.getCatalogSoftware().getID());
				clientBlueprintRequirement.markSoftwareInResolve(softwareEntry.getCatalogSoftware());

				switch (clientBlueprintDiff.getType()) {
				case INSTALL:
					addClientBlueprintRequirement(blueprint, clientBlueprintRequirement);
					changesToTheBlueprint = true;
					break;
				case UNINSTALL:
					removeClientBlueprintRequirement(blueprint, clientBlueprintRequirement);
					changesToTheBlueprint = true;
					break;
				case UPDATE_VERSION: {
					// Adds only IUs not already among the additions, each with an optional
					// inclusion rule so the planner may leave it out. Removals skip IUs already
					// being removed in the same way.
					IInstallableUnit[] iusToAdd = findAdditionalIUs(profileChangeRequest.getAdditions(), Arrays
							.asList(clientBlueprintDiff.getIUsToInstall()));
					profileChangeRequest.addAll(Arrays.asList(iusToAdd));
					for (IInstallableUnit iu : iusToAdd) {
						profileChangeRequest.setInstallableUnitInclusionRules(iu, ProfileInclusionRules
								.createOptionalInclusionRule(iu));
					}
					profileChangeRequest.removeAll(Arrays.asList(findAdditionalIUs(profileChangeRequest.getRemovals(),
							Arrays.asList(clientBlueprintDiff.getIUsToRemove()))));
					break;
				}
				default:
					break;
				}
			}

			// Direct updates add the new IU and remove the old one. findAdditionalIUs skips IUs
			// already listed, so repeated requests do not pile up.
			for (SoftwareUpdate clientBlueprintDiff : request.getSoftwareUpdates()) {
				profileChangeRequest.addAll(Arrays.asList(findAdditionalIUs(profileChangeRequest.getAdditions(), Arrays
						.asList(clientBlueprintDiff.getNewIU()))));

				profileChangeRequest.removeAll(Arrays.asList(findAdditionalIUs(profileChangeRequest.getRemovals(),
						Arrays.asList(clientBlueprintDiff.getOldIU()))));
			}

			// Catalog software updates do the same with whole arrays of new and old IUs.
			for (ClientCatalogSoftwareUpdate clientBlueprintDiff : request.getCatalogSoftwareUpdates()) {
				profileChangeRequest.addAll(Arrays.asList(findAdditionalIUs(profileChangeRequest.getAdditions(), Arrays
						.asList(clientBlueprintDiff.getNewIUs()))));

				profileChangeRequest
						.removeAll(Arrays.asList(findAdditionalIUs(profileChangeRequest.getRemovals(),
								Arrays.asList(clientBlueprintDiff.getOldIUs()))));
			}

			for (ClientCatalogSoftware software : request.getRetainedCatalogSoftware()) {
				retainedSoftwareIds.add(software.getID());
			}
			subMonitor.worked(1);

			// Only lookup the "latest" blueprint if we're trying to keep installed 
			// software
			if (!request.isIncludeManagedChanges() && !changesToTheBlueprint) {
				// calculate the plan for the latest ClientBlueprint related to
				// the installed blueprint
				try {
					// With no install or uninstall change and managed changes excluded, the plan
					// follows the latest meta for the installed blueprint. Missing installed meta
					// ends planning with an ERROR status.
					IClientBlueprintMeta installedMeta = blueprint.getInstalledMeta();
					if (installedMeta == null) {
						throw new IOException("Could not find installed meta for blueprint");
					}

					// The retained catalog software ids are passed to the latest-meta wrapper. A
					// CoreException from it ends planning with that status.
					resolveForMeta = new LatestMetaForInstalledBlueprint(installedMeta, blueprint, retainedSoftwareIds);
				} catch (CoreException e) {
					((MultiStatus) plan.getStatus()).merge(e.getStatus());
					return plan;
				} catch (IOException e) {
					((MultiStatus) plan.getStatus()).merge(new Status(IStatus.ERROR,
							"com.privavik.pulse2.client.services", "Could not retrieve installed metadata"));
					return plan;
				}
			} else {
				// with the default resolveForMeta
				try {
					// preserve the "modifiable" versions of the required
					// software of the installed blueprint
					IClientBlueprintMeta installedMeta = blueprint.getInstalledMeta();
					// Keeps the edited blueprint as the target when there is no installed meta or
					// the lookup throws.
					if (installedMeta != null) {
						resolveForMeta = new PreserveSoftwareFromInstalledBlueprint(installedMeta, blueprint,
								retainedSoftwareIds);
					}
				} catch (Exception e) {
					// reset to the default
				}
			}

			ProvisioningContext provContext = null;
			Set<IMetadataRepository> repositories = new HashSet<IMetadataRepository>();
			try {
				provContext = P2Bridge.getProvisioningContext(launcherUser, resolveForMeta, subMonitor.newChild(2));
				plan.setProvisioningContext(provContext);

				// Stays empty when the context reports no loaded repositories, and
				// calculatePotentialIUs then loads none.
				URI[] changeLocations = new URI[0];
				Set<IMetadataRepository> changeRepos = P2Accessor.ProvisioningContext_getLoadedMetadataRepositories(
						provContext, subMonitor.newChild(3));
				if (changeRepos != null) {
					changeLocations = new URI[changeRepos.size()];
					int i = 0;
					// i moves with the iterator, so the array follows the set's iteration order.
					for (Iterator<IMetadataRepository> iterator = changeRepos.iterator(); iterator.hasNext(); i++) {
						IMetadataRepository repo = iterator.next();
						changeLocations[i] = repo.getLocation();
					}
				}

				// Collects the IUs the changes could need. The repositories it loads are added to
				// repositories for the fallback planning attempt.
				List<IInstallableUnit> potentialRequires = calculatePotentialIUs(blueprint.getProfile(),
						resolveForMeta, blueprint.getInstalledMeta(), profileChangeRequest, changeLocations, request,
						blueprintInfo.getCatalog(), repositories, subMonitor.newChild(10));

				IInstallableUnit[] bundledIUs = p2bridge.getIUs(launcherUser, resolveForMeta, monitor, true,
						provContext, profile);

				// The root-flagged bundled IU is kept apart; every other bundled IU is added to
				// the potential set. If several carry the flag, the last one wins.
				IInstallableUnit rootIU = null;
				for (IInstallableUnit iu : bundledIUs) {
					if ("true".equals(iu.getProperty("org.eclipse.equinox.p2.type.root"))) {
						rootIU = iu;
						continue;
					}
					potentialRequires.add(iu);
				}

				// r stays non-null only when no bundled IU matches the profile IU in both id and
				// version. The old profile IU is then removed from the profile.
				IInstallableUnit r = P2Bridge.getProfileIU(profile);
				if (r != null) {
					for (IInstallableUnit iu : bundledIUs) {
						if (iu.getId().equals(r.getId()) && iu.getVersion().equals(r.getVersion())) {
							// present
							r = null;
							break;
						}
					}
				}

				// remove the IUs installed with strict inclusion rules, except
				// the root IU being installed
				IQueryResult<IInstallableUnit> strictIUs = profile.query(new IUProfilePropertyQuery(
						"org.eclipse.equinox.p2.internal.inclusion.rules", "STRICT"), subMonitor.newChild(1));

				// Every strictly included IU is removed in its unresolved form, except one equal
				// in id and version to the new root. This stops the old roots from staying pinned.
				for (IInstallableUnit iu2 : strictIUs.toSet()) {
					if (iu2.getId().equals(rootIU.getId()) && iu2.getVersion().equals(rootIU.getVersion())) {
						continue;
					}
					profileChangeRequest.remove(iu2.unresolved());
				}

				if (r != null) {
					profileChangeRequest.remove(r.unresolved());
				}
				
				profileChangeRequest.add(rootIU);

				// Looked up by the blueprint-root property, not by the p2 root type used above.
				// Only this IU gets both root properties and a strict inclusion rule. If it is
				// missing, planning ends with an ERROR.
				IInstallableUnit rootIU2 = lookupRootIU(bundledIUs);
				if (rootIU2 == null) {
					Status status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.services",
							"Unable to find root IU for profile's generated IUs");
					((MultiStatus) plan.getStatus()).merge(status);
					return plan;
				}

				// setup root and the blueprint root
				profileChangeRequest.setInstallableUnitProfileProperty(rootIU2, "org.eclipse.equinox.p2.type.root",
						"true");
				profileChangeRequest.setInstallableUnitProfileProperty(rootIU2,
						"com.poweredbypulse.blueprint-root-iu", "true");
				profileChangeRequest.setInstallableUnitInclusionRules(rootIU2, ProfileInclusionRules
						.createStrictInclusionRule(rootIU2));

				// mark the provisioning time
				profileChangeRequest.setProfileProperty("pulse.provisioned.timestamp",
						String.valueOf(System.currentTimeMillis()));

				// update the name and description when they differ
				if (!equalsWithNull(profile.getProperty(IProfile.PROP_NAME), resolveForMeta.getBranding().getTitle())) {
					// The name and description are changed only when they differ from the profile.
					// Two nulls count as equal.
					profileChangeRequest.setProfileProperty(IProfile.PROP_NAME, resolveForMeta.getBranding()
							.getTitle());
				}
				if (!equalsWithNull(profile.getProperty(IProfile.PROP_DESCRIPTION), resolveForMeta.getBranding()
						.getDescription())) {
					profileChangeRequest.setProfileProperty(IProfile.PROP_DESCRIPTION, resolveForMeta.getBranding()
							.getDescription());
				}

				// potential IUs are considered by the planner but not forced
				// to be installed
				provContext.setExtraInstallableUnits(potentialRequires);

				// require the retained IUs at their exact versions
				if (request.getRetainInstallableUnits() != null && !request.getRetainInstallableUnits().isEmpty()) {
					// Each retained IU becomes an exact-version requirement [v, v]. For example,
					// foo 2.1.0 requires exactly 2.1.0. The third planning attempt drops them.
					Collection<IRequirement> reqs = new HashSet<IRequirement>();
					for (IInstallableUnit iu : request.getRetainInstallableUnits()) {
						reqs.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", iu.getId(),
								new VersionRange(iu.getVersion(), true, iu.getVersion(), true), iu.getFilter(), false,
								false));
					}
					profileChangeRequest.addExtraRequirements(reqs);
				}

				// Leaves 69 units for the repository-error step; the reset to 3 below then covers
				// planning.
				subMonitor.setWorkRemaining(69);
				// Adds a single WARNING when cached repository errors exist. It does not stop
				// planning.
				addRepositoryErrors(plan, blueprint, launcherUser, subMonitor);

			} catch (CoreException e) {
				((MultiStatus) plan.getStatus()).merge(e.getStatus());
				return plan;
			} catch (DisconnectedException e) {
				((MultiStatus) plan.getStatus()).merge(e.getStatus());
				return plan;
			} catch (IOException e) {
				((MultiStatus) plan.getStatus()).merge(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.services", "Could not communicate with server"));
				return plan;
			}

			subMonitor.setWorkRemaining(3);

			IPlanner planner = P2Provider.service(IPlanner.class);
			// The planner's context keeps no metadata repositories, only artifact repositories,
			// the extra IUs gathered above and the copied properties.
			provContext = stripMetadataReposFromContext(provContext);
			plan.setProvisioningContext(provContext);
			IProvisioningPlan provisioningPlan = null;

			try {
				// Explanations are turned on only when the request asks for them.
				provContext.setProperty(DIRECTOR_EXPLAIN, request.shouldUseExplanations() ? "true" : "false");

				provisioningPlan = planner.getProvisioningPlan(profileChangeRequest, provContext, subMonitor.newChild(
						3, SubMonitor.SUPPRESS_ALL_LABELS));

				// Up to three attempts. The first uses the potential IUs. The second adds every IU
				// from the loaded repositories and turns explanations off. The third clears the
				// extra requirements, if there are any. A later attempt replaces the plan only
				// when it has no error, so if all fail, the first plan's status is what gets
				// reported.
				if (provisioningPlan.getStatus().matches(IStatus.ERROR)) {
					Set<IInstallableUnit> extraIUs = new HashSet<IInstallableUnit>(provContext
							.getExtraInstallableUnits());
					for (IMetadataRepository repo : repositories) {
						// Loading every unit of each repository can be large; it happens only
						// after the first attempt fails.
						extraIUs.addAll(repo.query(QueryUtil.ALL_UNITS, new NullProgressMonitor()).toSet());
					}
					provContext.setExtraInstallableUnits(new ArrayList<IInstallableUnit>(extraIUs));

					provContext.setProperty(DIRECTOR_EXPLAIN, "false");
					IProvisioningPlan second = planner.getProvisioningPlan(profileChangeRequest, provContext, subMonitor
							.newChild(3, SubMonitor.SUPPRESS_ALL_LABELS));

					if (!second.getStatus().matches(IStatus.ERROR)) {
						provisioningPlan = second;
					} else {
						if (hasValues(P2Accessor.ProfileChangeRequest_getExtraRequirements(profileChangeRequest))) {
							// retry without the extra requirements
							P2Accessor.ProfileChangeRequest_clearExtraRequirements(profileChangeRequest);
							IProvisioningPlan third = planner.getProvisioningPlan(profileChangeRequest, provContext,
									subMonitor.newChild(3, SubMonitor.SUPPRESS_ALL_LABELS));

							if (!third.getStatus().matches(IStatus.ERROR)) {
								provisioningPlan = third;
							}
						}
					}
				}
			} finally {
				// reset in case we were called again
				provContext.setProperty(DIRECTOR_EXPLAIN, "true");
			}
			((MultiStatus) plan.getStatus()).merge(provisioningPlan.getStatus());

			// Any ERROR merged so far, from the planner or an earlier step, ends here with no
			// launcher plan.
			if (plan.getStatus().getSeverity() == IStatus.ERROR) {
				return plan;
			}

			// Unlike calculateOptimalPlan, the install directory is worked out from the user id
			// and blueprint.
			File profileDirectory = P2Bridge.getInstallDirectory(launcherUser.getId(), blueprint);

			Set<SoftwareUpdate> plausibleUpdates = new HashSet<SoftwareUpdate>();
			Operand[] operands = null;
			// Only the internal ProvisioningPlan exposes operands. For any other type, the plan is
			// returned without a launcher plan.
			if (provisioningPlan instanceof ProvisioningPlan) {
				operands = ((ProvisioningPlan) provisioningPlan).getOperands();
			}
			
			if (operands == null) {
				return plan;
			}

			Operand[] collapsedOperands = collapseOperands(operands);
			// Writes the collapsed operands back, so the engine later performs the collapsed list
			// rather than the planner's raw one.
			P2Accessor.ProvisioningPlan_setOperands((ProvisioningPlan) provisioningPlan, new ArrayList<Operand>(Arrays
					.asList(collapsedOperands)));

			for (Operand o : collapsedOperands) {
				if (o instanceof InstallableUnitOperand) {
					SoftwareUpdate su = SoftwareUpdate.createUpdate((InstallableUnitOperand) o);
					plausibleUpdates.add(su);
				}
			}
			LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this.p2bridge, launcherUser,
					(ProvisioningPlan) provisioningPlan, LauncherOperation.UPDATE_LAUNCH, blueprint, resolveForMeta,
					plausibleUpdates, profileDirectory, localEnvironment.getDefaultCacheDirectory(),
					shouldCreateUninstallerShortcut(), BrandingServices.getProductId());
			plan.setPlan(launcherPlan);

			subMonitor.worked(1);

			// For retained IUs, records those that appear as the first, outgoing side of an IU
			// operand. A failure here is only logged and leaves the launcher plan as it is.
			Set<IInstallableUnit> iusToInstall = request.getRetainInstallableUnits();
			if (iusToInstall != null && !iusToInstall.isEmpty()) {
				try {
					Operand[] operands2 = plan.getOperands();

					Set<IInstallableUnit> iusNotRetained = new HashSet<IInstallableUnit>();
					for (Operand operand : operands2) {
						if (operand instanceof InstallableUnitOperand) {
							IInstallableUnit newIU = ((InstallableUnitOperand) operand).first();
							if (newIU != null && iusToInstall.contains(newIU)) {
								iusNotRetained.add(newIU);
							}
						}
					}

					launcherPlan.setIUsNotRetained(iusNotRetained);
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
							"Could not get the to be installed list of IUs from the plan.", e);
				}
			}

		} finally {
			// Runs on every exit, including the early returns with an error status. Blueprint
			// edits from this method therefore never outlast the call.
			blueprint.revert();
		}
		return plan;
	}

	/**
	 * False for a null or empty collection.
	 */
	private boolean hasValues(Collection<IRequirement> collection) {
		if (collection != null && !collection.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Pairs installs and uninstalls of the same id. Non-IU operands and real IU changes pass
	 * through, and changes with the same id and version are dropped. Each install is matched with
	 * an uninstall of its id. The same version cancels both; a different version becomes one
	 * update from the uninstalled IU to the installed one. Example: uninstall foo 1.0 plus install
	 * foo 1.1 gives foo 1.0 -> 1.1, while uninstall and install of bar 2.0 both vanish.
	 */
	private Operand[] collapseOperands(Operand[] operands) {
		// pair up installs and uninstalls of the same IU id into updates;
		// drop reinstalls of the same version
		List<Operand> operandList = new ArrayList<Operand>(operands.length);
		List<InstallableUnitOperand> installOperands = new ArrayList<InstallableUnitOperand>();
		List<InstallableUnitOperand> uninstallOperands = new ArrayList<InstallableUnitOperand>();
		for (Operand o : operands) {
			if (!(o instanceof InstallableUnitOperand)) {
				operandList.add(o);
			} else {
				InstallableUnitOperand i = (InstallableUnitOperand) o;
				if (i.first() == null) {
					installOperands.add(i);
				} else if (i.second() == null) {
					uninstallOperands.add(i);
				} else if (!i.first().getId().equals(i.second().getId())
						|| !i.first().getVersion().equals(i.second().getVersion())) {
					// An operand with both sides present is kept only if its id or version
					// differs.
					operandList.add(i);
				}
			}
		}

		for (Iterator<InstallableUnitOperand> installi = installOperands.iterator(); installi.hasNext();) {
			InstallableUnitOperand i = installi.next();

			InstallableUnitOperand matchedUninstall = null;
			for (Iterator<InstallableUnitOperand> uninstalli = uninstallOperands.iterator(); uninstalli.hasNext();) {
				InstallableUnitOperand u = uninstalli.next();
				// if the ID matches then we did a plugin update
				if (u.first().getId().equals(i.second().getId())) {
					// if version matches then its a reinstall
					if (u.first().getVersion().equals(i.second().getVersion())) {
						// Same id and version means a reinstall, so both operands are dropped and
						// nothing is emitted for the pair.
						uninstalli.remove();
						installi.remove();
						matchedUninstall = null;
						break;
					} else {
						// If several uninstalls share the id with other versions, the last one
						// iterated is the one paired.
						matchedUninstall = u;
					}

				}
			}
			if (matchedUninstall != null) {
				uninstallOperands.remove(matchedUninstall);
				installi.remove();
				operandList.add(new InstallableUnitOperand(matchedUninstall.first(), i.second()));
			}
		}
		// Unpaired installs and uninstalls keep their original form and come after all other
		// operands.
		operandList.addAll(installOperands);
		operandList.addAll(uninstallOperands);

		return operandList.toArray(new Operand[operandList.size()]);
	}

	/**
	 * Returns the unresolved forms of the given IUs that are not already in iusList. The caller
	 * uses this to avoid adding or removing the same IU twice in the change request.
	 */
	private IInstallableUnit[] findAdditionalIUs(Collection<IInstallableUnit> iusList,
			Collection<IInstallableUnit> newToBeChanged) {
		List<IInstallableUnit> thingsToChange = new ArrayList<IInstallableUnit>(newToBeChanged.size());
		for (IInstallableUnit twin : newToBeChanged) {
			IInstallableUnit fixedTwin = twin.unresolved();
			if (iusList.contains(fixedTwin)) {
				continue;
			}

			thingsToChange.add(fixedTwin);
		}
		return thingsToChange.toArray(new IInstallableUnit[thingsToChange.size()]);
	}

	/**
	 * Null-aware equality: two nulls are equal, and a single null is not equal to anything.
	 */
	private boolean equalsWithNull(String oldName, String propertyString) {
		if (oldName == null) {
			if (propertyString == null) {
				return true;
			}
			return false;
		}
		if (propertyString == null) {
			return false;
		}

		return oldName.equals(propertyString);
	}

	/**
	 * Copies the context without its metadata repositories, keeping the
	 * artifact repositories, extra installable units and properties.
	 */
	private ProvisioningContext stripMetadataReposFromContext(ProvisioningContext provContext) {
		// A new context on the shared agent. Its properties are copied key by key, so values set
		// on the old context carry over.
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());

		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(P2Accessor.ProvisioningContext_getArtifactRepositories(provContext));
		context.setExtraInstallableUnits(provContext.getExtraInstallableUnits());

		for (String key : provContext.getProperties().keySet()) {
			context.setProperty(key, provContext.getProperties().get(key));
		}

		return context;
	}

	/**
	 * Computes the transitive closure of IUs the changes could need. The starting requirements
	 * are: the non-removal diffs between installed and target meta, an exact-version requirement
	 * per addition, and one for the profile IU. Each round queries every loaded repository, keeps
	 * the matches and queues their requirements not yet seen. The walk stops when a round queues
	 * nothing new. Profile IUs are then added and a new list is returned.
	 */
	private List<IInstallableUnit> calculatePotentialIUs(IProfile profile, IClientBlueprintMeta toInstall,
			IClientBlueprintMeta installed, IProfileChangeRequest profileChangeRequest, URI[] uris,
			PulseUpdateRequest realRequest, ClientCatalog catalog, Set<IMetadataRepository> loadedMetadataRepositories,
			IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

		try {
			// With no installed meta, the diff compares the target with itself.
			if (installed == null) {
				installed = toInstall;
			}

			// dependency walk from the installed to toInstall and the
			// profileChangeRequest additions; ignore removed; gather the
			// required IUs
			Set<IRequirement> pending = new HashSet<IRequirement>();
			Set<IRequirement> seen = new HashSet<IRequirement>();

			ClientBlueprintDiffs diff = ClientBlueprintDiffCalculator.compare(installed, toInstall, true);
			Set<ClientBlueprintDiffEntry> entries = (Set<ClientBlueprintDiffEntry>) (Set) diff
					.getMergedRequirementDiffs();
			for (ClientBlueprintDiffEntry entry : entries) {
				if (entry.getOperaton() == ClientBlueprintDiffEntry.Operation.REMOVAL) {
					continue;
				}

				P2Bridge.getRequiredCapabilities(entry.getRequirement(), toInstall, pending, catalog);
			}

			if (profileChangeRequest.getAdditions() != null) {
				for (IInstallableUnit iu : profileChangeRequest.getAdditions()) {
					pending.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", iu.getId(),
							new VersionRange(iu.getVersion(), true, iu.getVersion(), true), iu.getFilter(), false, false));
				}
			}

			// Needed for the profile IU
			IInstallableUnit pIU = P2Bridge.getProfileIU(profile);
			if (pIU != null)
			pending.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", pIU.getId(),
					new VersionRange(pIU.getVersion(), true, pIU.getVersion(), true), pIU.getFilter(), false, false));

			IMetadataRepositoryManager repoMgr = P2Provider
					.service(IMetadataRepositoryManager.class);
			SubMonitor progressMonitor = subMonitor.newChild(5);
			// Repositories that fail to load are skipped. Loaded ones are added to the caller's
			// set, which the fallback planning attempt reuses.
			progressMonitor.beginTask("Loading repositories", uris.length);
			try {
				for (URI uri : uris) {
					try {
						IMetadataRepository repo = repoMgr.loadRepository(uri, progressMonitor.newChild(1));
						loadedMetadataRepositories.add(repo);
					} catch (ProvisionException e) {
						// skip repositories that cannot be loaded
					}
				}

			} finally {
				progressMonitor.done();
			}

			Set<IInstallableUnit> matchingIUs = new HashSet<IInstallableUnit>();
			// seen only grows and pending holds only unseen requirements, so each requirement is
			// queried at most once and the loop ends when a round adds nothing new.
			while (!pending.isEmpty()) {
				// Each round resets the remaining work to five units per repository, and each
				// query takes one.
				subMonitor.setWorkRemaining(5 * loadedMetadataRepositories.size());

				// The query also gets the IUs found so far along with the pending requirements.
				AnyPotentialRequirementQuery anyRequirementQuery = P2Provider.createIUsForPotentialRequirementsQuery(
						pending, matchingIUs);

				Collector<IInstallableUnit> collector = new Collector<IInstallableUnit>();
				for (IMetadataRepository changeRepository : loadedMetadataRepositories) {
					collector.addAll(changeRepository.query(anyRequirementQuery, subMonitor.newChild(1)));
				}

				seen.addAll(pending);
				pending = new HashSet<IRequirement>();
				Collection<IInstallableUnit> matchCollection = collector.toSet();
				for (IInstallableUnit match : matchCollection) {
					matchingIUs.add(match);
					for (IRequirement req : match.getRequirements()) {
						if (!seen.contains(req)) {
							pending.add(req);
						}
					}
				}
			}

			// also include the IUs already in the profile
			if (profile != null) {
				SharedCollectionCollector collector = new SharedCollectionCollector(matchingIUs);
				collector.addAll(profile.query(P2Provider.createSimpleIUQuery(), subMonitor.newChild(33)));
			}

			// extra IUs to be considered by the planner but not forced to
			// be installed
			List<IInstallableUnit> extraIUs = new ArrayList<IInstallableUnit>(matchingIUs);
			return extraIUs;
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Returns the first bundled IU with the blueprint-root property, or null when none has it.
	 */
	private IInstallableUnit lookupRootIU(IInstallableUnit[] bundledIUs) {
		for (IInstallableUnit iu : bundledIUs) {
			if ("true".equals(iu.getProperty("com.poweredbypulse.blueprint-root-iu"))) {
				return iu;
			}
		}
		return null;
	}

	/**
	 * Reports the errors of the last update-information call as one WARNING wrapping all of them.
	 * With null or no errors the status is left as is.
	 */
	private void addRepositoryErrors(PulseUpdatePlan plan, IClientBlueprintMeta resolveForMeta, LauncherUser user,
			SubMonitor subMonitor) throws DisconnectedException, CoreException {

		if (repoErrors != null && !repoErrors.isEmpty()) {
			Status repoErrorStatus = new Status(IStatus.WARNING, "com.privavik.pulse2.client.services", BAD_UPDATE_SITE,
					"Bad update sites", new BadUpdateSiteException(repoErrors));
			((MultiStatus) plan.getStatus()).merge(repoErrorStatus);
		}
	}

	/**
	 * True when the system property is exactly "true". Otherwise the installer-scoped property for
	 * the product decides, with false as the default.
	 */
	private boolean shouldCreateUninstallerShortcut() {
		boolean createUninstall = false;
		String target = System.getProperty("com.privavik.pulse.installer.bypass.explorer.direct.install"); //$NON-NLS-1$
		if ("true".equals(target)) { //$NON-NLS-1$
			createUninstall = true;
		}

		if (!createUninstall) {
			createUninstall = PropertyServices.getProperty("com.privavik.pulse.installer.bypass.explorer.direct.install",
					new InstallerScope(BrandingServices.getProductId()), false); //$NON-NLS-1$
		}
		return createUninstall;
	}

	/**
	 * Builds a user from the user id of the running blueprint, read from client data only. A
	 * lookup failure becomes an IllegalStateException, which callers here do not catch. The name
	 * is null and the set starts empty. Anonymity comes from localEnvironment, so the constructor
	 * must have created it.
	 */
	protected LauncherUser getLauncherUser() {
		ClientBlueprint thisInstalledBlueprint;
		int userId = -1;
		try {
			thisInstalledBlueprint = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY,
					new NullProgressMonitor());
			userId = thisInstalledBlueprint.getUserID();
		} catch (CoreException e) {
			throw new IllegalStateException("Could not find the currently running blueprint definition");
		}

		LauncherUser launcherUser = new LauncherUser(userId, null, new HashSet<String>(), localEnvironment
				.isAnonymous());
		return launcherUser;
	}

	/**
	 * Saves the request's install and uninstall changes into the blueprint, then runs the default
	 * phases plus post-configure and add/remove. On success it marks the blueprint applied.
	 * Post-processing and the dropins reset run whether or not the engine failed. Unless the plan
	 * disables it, a restart dialog from an optional UI bundle is then opened.
	 */
	public PulseUpdateResult applyPlan(PulseUpdatePlan plan, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		PulseUpdateResult result = new PulseUpdateResult();

		PulseBlueprintInformation pulseBlueprintInformation = plan.getPulseBlueprintInformation();
		ClientBlueprint blueprint = clientBlueprintWorkForPlan(plan, subMonitor, pulseBlueprintInformation);

		PhaseSet phaseSet = new PulseDefaultPhaseSet(P2Bridge.extractArtifactIDsToNotValidate(blueprint
				.getPropertyScope()), false, new Phase[] { new PulsePostConfigure(5, blueprint, p2bridge) });

		// The phase set is rebuilt so the add/remove phase runs after all the default phases.
		List<Phase> phases = new ArrayList<Phase>(Arrays.asList(phaseSet.getPhases()));
		phases.add(new PulseUpdateAddRemove(10));

		phaseSet = new PulseDefaultPhaseSet(phases.toArray(new Phase[phases.size()]));

		IStatus status = performPlanByPhase(plan, phaseSet, subMonitor, result, 
				pulseBlueprintInformation, blueprint, true);
		if (status.getSeverity() != IStatus.ERROR) {
			// Marks the blueprint applied with the meta the plan resolved against. Only ERROR or
			// CANCEL results are merged, and the completion metric is tracked either way.
			IStatus blueprintStatus = blueprint.markApplied(plan.getPlan().getBlueprintMetaBeingApplied(), plan
					.getProvisioningPlan().getProfile(), null, true);
			p2bridge.trackMetric(blueprint, BlueprintUsageLog.Metric.INPRODUCT_UPGRADE_COMPLETE);

			if (blueprintStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
				((MultiStatus) result.getStatus()).merge(blueprintStatus);
			}
		} else {
			p2bridge.trackMetric(blueprint, BlueprintUsageLog.Metric.INPRODUCT_UPGRADE_FAILED);
		}

		try {
			// A post-processing failure is merged into the result but does not stop the steps
			// after it.
			p2bridge.postProcessProfileAfterChanges(blueprint, pulseBlueprintInformation.getProfile());
		} catch (CoreException e) {
			((MultiStatus) result.getStatus()).merge(e.getStatus());
		}
		p2bridge.resetDropinsTimestamps(pulseBlueprintInformation.getProfile());

		if (!plan.shouldDisableRestartPrompt()) {
			Bundle commonUIBundle = Platform.getBundle("com.privavik.pulse.client.common.ui");
			if (commonUIBundle != null) {
				// the restart dialog lives in an optional UI bundle, so it is
				// opened through reflection
				try {
					Class restartWorkbenchDialogClass = commonUIBundle
							.loadClass("com.privavik.pulse.client.common.ui.RestartWorkbenchDialog");
					Method showRestartWorkbenchDialog = restartWorkbenchDialogClass
							.getMethod("showRestartWorkbenchDialog");
					// A static no-argument method, so null is passed as the receiver. Any failure,
					// including a missing class, is only logged.
					showRestartWorkbenchDialog.invoke(null);
				} catch (Exception e) {
					Logger.getLogger(PulseUpdateServices.class.getName()).log(Level.WARNING,
							"Unable to open reflected workbench restart dialog", e);
				}
			}
		}

		return result;
	}

	/**
	 * Saves blueprint changes the same way as applyPlan, but runs only the download phase set. It
	 * copies no version properties and does not mark the blueprint applied.
	 */
	public PulseUpdateResult downloadPlan(PulseUpdatePlan plan, IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		PulseUpdateResult result = new PulseUpdateResult();

		PulseBlueprintInformation pulseBlueprintInformation = plan.getPulseBlueprintInformation();
		ClientBlueprint blueprint = clientBlueprintWorkForPlan(plan, subMonitor, pulseBlueprintInformation);

		PhaseSet phaseSet = new PulseDownloadPhaseSet(P2Bridge.extractArtifactIDsToNotValidate(blueprint
				.getPropertyScope()), false);

		performPlanByPhase(plan, phaseSet, subMonitor, result, pulseBlueprintInformation, blueprint, false);

		return result;
	}

	/**
	 * When applying, each IU operand that installs an IU with a version or display-name property
	 * is preceded by property operands that move the profile value to the IU's value. The plan is
	 * reparented to the profile before the engine runs on 75 units of progress. Downloads pass the
	 * operands through unchanged.
	 */
	private IStatus performPlanByPhase(PulseUpdatePlan plan, PhaseSet phaseSet, SubMonitor subMonitor,
			PulseUpdateResult result, PulseBlueprintInformation pulseBlueprintInformation, ClientBlueprint blueprint,
			boolean applying) {
		IProfile profile = pulseBlueprintInformation.getProfile();
		IEngine engine = P2Provider.service(IEngine.class);
		List<Operand> operands2 = new ArrayList<Operand>(plan.getOperands().length);
		if (applying) {
			// Preserve the versions so we can keep track of things
			for (Operand operand : plan.getOperands()) {
				if (operand instanceof InstallableUnitOperand) {
					InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
					if (iuOperand.second() != null) {
						IInstallableUnit toBeInstalled = iuOperand.second();

						String theProperty = toBeInstalled.getProperty(PROP_VERSION_INTERNAL);
						if (theProperty != null) {
							// Example: a profile internal version of 1.0 and an IU value of 1.1
							// give a property operand 1.0 -> 1.1 placed before the IU operand.
							operands2.add(new PropertyOperand(PROP_VERSION_INTERNAL, profile
									.getProperty(PROP_VERSION_INTERNAL), theProperty));
						}

						theProperty = toBeInstalled.getProperty(PROP_VERSION_PUBLIC);
						if (theProperty != null) {
							operands2.add(new PropertyOperand(PROP_VERSION_PUBLIC, profile
									.getProperty(PROP_VERSION_PUBLIC), theProperty));
						}
						
						theProperty = toBeInstalled.getProperty(PROP_ADD_REMOVE_DISPLAY_NAME);
						if (theProperty != null) {
							operands2.add(new PropertyOperand(PROP_ADD_REMOVE_DISPLAY_NAME, profile.getProperty(PROP_ADD_REMOVE_DISPLAY_NAME), 
									theProperty));
						}
					}
				}
				operands2.add(operand);
			}
		} else {
			operands2.addAll(Arrays.asList(plan.getOperands()));
		}

		P2Accessor.ProvisioningPlan_reparentToProfile(plan.getProvisioningPlan(), profile);
		IStatus status = ((Engine) engine).perform(profile, phaseSet, operands2.toArray(new Operand[operands2.size()]),
				plan.getProvisioningPlan().getContext(), subMonitor.newChild(75));
		((MultiStatus) result.getStatus()).merge(status);
		subMonitor.worked(1);

		if (applying && !status.matches(IStatus.ERROR)) {
			// Audited only for applies that did not fail.
			blueprint.logToAudit("PulseUpdateServices updated blueprint");
		}

		// Mirror statistics are saved after every run, successful or not.
		MirrorsPerformanceRegistry.getInstance().persist();

		return status;
	}

	/**
	 * Applies the request's install and uninstall changes to the blueprint and saves it;
	 * update-version changes are ignored here. With no request, nothing is written. No revert
	 * follows, so the changes stay. The requirement is not marked with its catalog software, so a
	 * removal may look that up from the catalog.
	 */
	private ClientBlueprint clientBlueprintWorkForPlan(PulseUpdatePlan plan, SubMonitor subMonitor,
			PulseBlueprintInformation pulseBlueprintInformation) {
		ClientBlueprint blueprint = (ClientBlueprint) pulseBlueprintInformation.getBlueprint();
		subMonitor.worked(1);

		PulseUpdateRequest request = plan.getRequest();
		if (request == null) {
			// no request: nothing to apply to the blueprint
			return blueprint;
		}

		Iterator<? extends SoftwareChangeRequest> blueprintDiffSetIterator = request.getChanges().iterator();
		while (blueprintDiffSetIterator.hasNext()) {
			SoftwareChangeRequest clientBlueprintDiff = blueprintDiffSetIterator.next();
			SoftwareEntry softwareEntry = clientBlueprintDiff.getSoftwareEntry();

			ClientBlueprintRequiredSoftware clientBlueprintRequirement = new ClientBlueprintRequiredSoftware();
			clientBlueprintRequirement.setCatalogSoftwareID(softwareEntry.getCatalogSoftware().getID());

			if (SoftwareChangeType.INSTALL.equals(clientBlueprintDiff.getType())) {
				addClientBlueprintRequirement(blueprint, clientBlueprintRequirement);
			} else if (SoftwareChangeType.UNINSTALL.equals(clientBlueprintDiff.getType())) {
				removeClientBlueprintRequirement(blueprint, clientBlueprintRequirement);
			}
			subMonitor.worked(1);
		}

		// Leaves 76 units: 75 for the engine in performPlanByPhase and 1 for the worked call after
		// it.
		subMonitor.setWorkRemaining(76);
		blueprint.persist(subMonitor.newChild(1));

		return blueprint;
	}

	/**
	 * Returns one status per active worker, or an empty array when the monitor returns null.
	 */
	public PulseDownloadStatus[] getActiveDownloadDetails() {
		IPulseDownloadWorker[] downloads = PulseDownloadMonitor.getWorkers();
		if (downloads == null) {
			return new PulseDownloadStatus[0];
		}

		PulseDownloadStatus[] statuses = new PulseDownloadStatus[downloads.length];
		for (int i = 0; i < statuses.length; i++) {
			statuses[i] = new PulseDownloadStatus(downloads[i]);
		}
		return statuses;
	}

	/**
	 * Sets the limit on the default throttling manager, not per plan; clearThrottling removes it.
	 */
	public void setThrottlingRate(int bytesPerSecond) {
		ThrottlingManager.getDefault().setMaximumBytesPerSecond(bytesPerSecond);
	}

	public void clearThrottling() {
		ThrottlingManager.getDefault().clearThrottling();
	}

	/**
	 * Runs only for INSTALLED entries with satisfying IUs, and only when update calculation is on.
	 * For each satisfying IU, the planner's candidate updates are narrowed by a validator built
	 * from all profile IUs to one plausible target. The results are collapsed and added as update
	 * entries.
	 */
	private void checkForUpdates(PulseBlueprintInformation pbi, SoftwareEntry softwareEntry, IProfile profile,
			IProgressMonitor monitor) {
		if (!InstallationState.INSTALLED.equals(softwareEntry.getInstallationState())) {
			return;
		}
		
		if (!calculateSoftwareUpdates) {
			return;
		}
		
		IInstallableUnit[] installedIUs = softwareEntry.getSatisfyingIUs();
		if (installedIUs == null || installedIUs.length == 0) {
			return;
		}

		IQueryResult<IInstallableUnit> latest = profile.query(QueryUtil.createIUAnyQuery(), monitor);
		IUCollector collector = new IUCollector();
		collector.addAll(latest);
		IInstallableUnit[] allIUs = collector.toArray(IInstallableUnit.class);
		IUUpdateValidator uuv = new IUUpdateValidator(allIUs);

		IPlanner planner = P2Provider.service(IPlanner.class);

		getMetadataRepositories(pbi, softwareEntry.getCatalogSoftware());
		// The update queries use a default context on the shared agent.
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());

		// we now have the full list; we need to see which are the next most
		// likely update
		Set<SoftwareUpdate> latestUpdates = new HashSet<SoftwareUpdate>();
		for (IInstallableUnit iu : installedIUs) {
			IQueryResult<IInstallableUnit> updatesFor = planner.updatesFor(iu, context, monitor);
			if (updatesFor == null) {
				continue;
			}

			// IUs with no candidates, or no plausible one, are skipped.
			if (updatesFor.toSet().size() == 0) {
				continue;
			}

			IInstallableUnit likelyUpgrade = uuv.filterPlausible(iu, updatesFor);
			if (likelyUpgrade == null) {
				continue;
			}

			SoftwareUpdate su = SoftwareUpdate.createUpdate(iu, likelyUpgrade);
			latestUpdates.add(su);
		}

		// need to collapse
		latestUpdates = (Set<SoftwareUpdate>) (Set) p2bridge.collapseUpdates(latestUpdates);

		for (SoftwareUpdate update : latestUpdates) {
			softwareEntry.addUpdateEntry(new SoftwareUpdateEntry(update));
		}
	}

	/**
	 * Combines the blueprint's and the software's update sites, each passed through hostname
	 * replacement. Duplicates are kept.
	 */
	private URI[] getMetadataRepositories(PulseBlueprintInformation blueprintInfo, ClientCatalogSoftware softwareFor) {
		List<URI> changeLocations = new ArrayList<URI>();
		for (URI uri : blueprintInfo.getUpdateSiteURIs()) {
			changeLocations.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
		}
		for (URI uri : (Set<URI>) (Set) softwareFor.getUpdateSiteURIs()) {
			changeLocations.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
		}

		return changeLocations.toArray(new URI[changeLocations.size()]);
	}

	/**
	 * Adds to the PERSONAL scope. A conflict is ignored; an invalid requirement or an unmodifiable
	 * scope becomes an IllegalStateException.
	 */
	private void addClientBlueprintRequirement(ClientBlueprint blueprint,
			ClientBlueprintRequirement clientBlueprintRequirement) {
		try {
			blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, clientBlueprintRequirement);
		} catch (ConflictingRequirementsException e) {
			// this is "okay"
		} catch (InvalidRequirementException e) {
			throw new IllegalStateException(e);
		} catch (UnmodifiableScopeException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tries three removals in order: PERSONAL, then SHARED if it can be modified, then every
	 * PERSONAL capability requirement whose namespace and name match a capability of the catalog
	 * software. If the requirement carries no catalog software, it is fetched and cached on it. A
	 * failed lookup throws IllegalStateException.
	 */
	private void removeClientBlueprintRequirement(ClientBlueprint blueprint,
			ClientBlueprintRequirement clientBlueprintRequirement) {
		try {
			// Try personal first
			boolean removed = blueprint.removeRequirement(ClientBlueprintRequirementScope.PERSONAL,
					clientBlueprintRequirement);
			if (removed) {
				return;
			}

			// Try shared next
			if (blueprint.isScopeModifiable(ClientBlueprintRequirementScope.SHARED)
					&& blueprint.removeRequirement(ClientBlueprintRequirementScope.SHARED, clientBlueprintRequirement)) {
				return;
			}

			// If still not removed, remove the personal required capabilities
			// that match the catalog software's required capabilities.
			if (clientBlueprintRequirement instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware clientBlueprintRequiredSoftware = (ClientBlueprintRequiredSoftware) clientBlueprintRequirement;

				ClientCatalogSoftware retrieveSoftwareFromResolve = clientBlueprintRequiredSoftware
						.retrieveSoftwareFromResolve();
				if (retrieveSoftwareFromResolve == null) {
					try {
						retrieveSoftwareFromResolve = ClientCatalogServices.getCatalogForBlueprint(blueprint)
								.getSoftwareByID(clientBlueprintRequiredSoftware.getCatalogSoftwareID());
						clientBlueprintRequiredSoftware.markSoftwareInResolve(retrieveSoftwareFromResolve);
					} catch (CoreException e) {
						throw new IllegalStateException(
								"Unable to retrieve the catalog but required for requirements removal", e);
					}
				}

				if (retrieveSoftwareFromResolve == null) {
					throw new IllegalStateException(
							"Unable to retrieve the catalog but required for requirements removal; null software from catalog");
				}

				Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = retrieveSoftwareFromResolve
						.getRequiredCapabilities();
				SortedSet<ClientBlueprintRequirement> requirementsByScope = (SortedSet<ClientBlueprintRequirement>) (SortedSet) blueprint
						.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
				for (ClientBlueprintRequirement clientBlueprintRequirement2 : requirementsByScope) {
					if (getClientBlueprintRequiredCapability(clientBlueprintRequirement2) == null) {
						continue;
					}

					ClientBlueprintRequiredCapability clientBlueprintRequiredCapability = getClientBlueprintRequiredCapability(clientBlueprintRequirement2);
					// Matching uses namespace and name only; versions play no part.
					for (ClientCatalogSoftwareRequiredCapability clientCatalogSoftwareRequiredCapability : requiredCapabilities) {
						if (clientCatalogSoftwareRequiredCapability.getNamespace().equals(
								clientBlueprintRequiredCapability.getNamespace())
								&& clientCatalogSoftwareRequiredCapability.getName().equals(
										clientBlueprintRequiredCapability.getName())) {
							// remove
							blueprint.removeRequirement(ClientBlueprintRequirementScope.PERSONAL,
									clientBlueprintRequirement2);
						}
					}
				}
			}
		} catch (UnmodifiableScopeException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cast helper: returns the requirement as a capability requirement, or null for other kinds.
	 */
	static ClientBlueprintRequiredCapability getClientBlueprintRequiredCapability(
			ClientBlueprintRequirement clientBlueprintRequirement) {
		if (clientBlueprintRequirement instanceof ClientBlueprintRequiredCapability) {
			return (ClientBlueprintRequiredCapability) clientBlueprintRequirement;
		}
		return null;
	}

	/**
	 * Cast helper: returns the requirement as related software, or null for other kinds.
	 */
	static ClientBlueprintRelatedSoftware getClientBlueprintRelatedSoftware(
			ClientBlueprintRequirement clientBlueprintRequirement) {
		if (clientBlueprintRequirement instanceof ClientBlueprintRelatedSoftware) {
			return (ClientBlueprintRelatedSoftware) clientBlueprintRequirement;
		}
		return null;
	}

	/**
	 * Sets whether we should connect to the server and download the latest
	 * information
	 */
	public void setSyncWithServer(boolean synchServer) {
		this.syncWithServer = synchServer;
	}

	/**
	 * Read by calculateOptimalPlan on the next update-information call.
	 */
	public void setOptimalPlanUsingInstalledMeta(boolean optimalPlanUsingInstalledMeta2) {
		this.optimalPlanUsingInstalledMeta = optimalPlanUsingInstalledMeta2;
	}

	/**
	 * Requires the bridge built in the constructor.
	 */
	public void setRefreshMetadata(boolean force) {
		p2bridge.setForceMetaRefresh(force);
	}

	/**
	 * Resolves the property for the locale defined in the client properties.
	 */
	public String getLocalizedIUProperty(IInstallableUnit iUnit, String key) {
		return IULicenseAndPropertyHelper.getIUProperty(iUnit, key, PropertyServices.getDefinedLocale());
	}

	/**
	 * Takes the first license for the defined locale's string form, or null when there are none.
	 */
	public static ILicense getLocalizedIULicense(IInstallableUnit iUnit) {
		Collection<ILicense> licenses = iUnit.getLicenses(PropertyServices.getDefinedLocale().toString());
		return licenses.isEmpty() ? null : licenses.iterator().next();
	}

	public static ICopyright getLocalizedIUCopyright(IInstallableUnit iUnit) {
		return IULicenseAndPropertyHelper.getCopyright(iUnit, PropertyServices.getDefinedLocale());
	}

	/**
	 * Read by checkForUpdates; false means entries get no update entries.
	 */
	public void setCalculateSoftwareUpdates(boolean calculateSoftwareUpdates) {
		this.calculateSoftwareUpdates = calculateSoftwareUpdates;
	}
}
