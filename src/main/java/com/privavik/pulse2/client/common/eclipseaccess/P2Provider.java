/*
 * Creates the client's p2 provisioning agent once, lazily, on the configuration directory, and
 * hands out the agent's services by type. getAgent takes the bundle context from the Activator's
 * default instance. Right after creating the agent, it registers PulseTransport as the agent's
 * transport. It also builds the requirement queries used in dependency walks.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.services.internal.Activator;

import java.util.Set;

import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The client's p2 agent, created on the configuration directory, and its services.
 */
public class P2Provider {

	private static IProvisioningAgent agent;

	public static synchronized IProvisioningAgent getAgent() {
		if (agent == null) {
			BundleContext context = Activator.getDefault().getBundle().getBundleContext();
			// The tracker is open only while the agent provider is fetched, and the finally block
			// closes it on every path.
			ServiceTracker<IProvisioningAgentProvider, IProvisioningAgentProvider> tracker = new ServiceTracker<IProvisioningAgentProvider, IProvisioningAgentProvider>(context, IProvisioningAgentProvider.class, null);
			tracker.open();
			try {
				// Using the configuration directory's URI as the agent location keeps the p2 state
				// next to the client's properties files.
				agent = tracker.getService().createAgent(PulseClientPaths.getInstance().getConfigurationDirectory().toURI());
				// before any repository manager or cache takes a transport from the agent
				agent.registerService(Transport.SERVICE_NAME, new PulseTransport());
			} catch (ProvisionException e) {
				// On failure the agent field stays null, so the next call tries to create the
				// agent again.
				throw new IllegalStateException("Unable to create the p2 agent", e);
			} finally {
				tracker.close();
			}
		}
		return agent;
	}

	@SuppressWarnings("unchecked")
	public static <T> T service(Class<T> type) {
		// Services are looked up by class name, and the result is cast without a check.
		return (T) getAgent().getService(type.getName());
	}

	public static AnyRequirementQuery createIUsForRequirementsQuery(Set<IRequirement> requirements) {
		return new AnyRequirementQuery(requirements);
	}

	public static AnyPotentialRequirementQuery createIUsForPotentialRequirementsQuery(Set<IRequirement> pending,
			Set<IInstallableUnit> matched) {
		return new AnyPotentialRequirementQuery(pending, matched);
	}

	public static IQuery<IInstallableUnit> createSimpleIUQuery() {
		// This query matches every IU.
		return QueryUtil.createIUAnyQuery();
	}
}
