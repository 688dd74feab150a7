package com.privavik.pulse2.model.properties;

/**
 * A scope in which system properties override every other source.
 */
public class SystemOverrideScope extends PropertyScope {
}
