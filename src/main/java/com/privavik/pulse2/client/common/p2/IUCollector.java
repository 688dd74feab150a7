package com.privavik.pulse2.client.common.p2;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;

/**
 * Collects installable units.
 */
public class IUCollector extends Collector<IInstallableUnit> {
}
