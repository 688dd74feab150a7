package com.privavik.pulse2.model;

/**
 * The usage of a blueprint that a client reports.
 */
public class BlueprintUsageLog {

	public enum Metric {
		INPRODUCT_UPGRADE_COMPLETE, INPRODUCT_UPGRADE_FAILED
	}
}
