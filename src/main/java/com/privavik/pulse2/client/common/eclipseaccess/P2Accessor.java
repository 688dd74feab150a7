/*
 * Reaches into p2 in two ways: methods that only cast a public interface to its internal
 * implementation, and methods that use reflection to call private methods or read and replace
 * private fields. The reflective helpers look each member up on the exact class passed in, make it
 * accessible, and turn reflection failures into IllegalStateException. A lookup that finds nothing
 * gets a message naming the class and member. Nothing is cached, so every call repeats the lookup.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Reaches the internal and private members of Kepler's p2 (2.3) that Pulse needs.
 */
public class P2Accessor {

	/**
	 * Builds the internal ProfileChangeRequest directly, so requests made here pass the casts in
	 * the other request methods.
	 */
	public static IProfileChangeRequest IProfileChangeRequest_new(IProfile profile) {
		return new ProfileChangeRequest(profile);
	}

	/**
	 * Precondition: the request must be a ProfileChangeRequest, such as one from
	 * IProfileChangeRequest_new; any other implementation throws ClassCastException.
	 */
	public static IProfile IProfileChangeRequest_getProfile(IProfileChangeRequest request) {
		return ((ProfileChangeRequest) request).getProfile();
	}

	public static IInstallableUnit[] SimplePlanner_gatherAvailableInstallableUnits(SimplePlanner planner,
			IInstallableUnit[] additionalSource, ProvisioningContext context, IProgressMonitor monitor) {
		// The parameter types must match the private method's declaration exactly, or the lookup
		// fails with IllegalStateException.
		return (IInstallableUnit[]) invoke(SimplePlanner.class, planner, "gatherAvailableInstallableUnits",
				new Class<?>[] { IInstallableUnit[].class, ProvisioningContext.class, IProgressMonitor.class },
				additionalSource, context, monitor);
	}

	@SuppressWarnings("unchecked")
	public static Set<IMetadataRepository> ProvisioningContext_getLoadedMetadataRepositories(
			ProvisioningContext context, IProgressMonitor monitor) {
		// The cast is unchecked because reflection answers a plain Object.
		return (Set<IMetadataRepository>) invoke(ProvisioningContext.class, context, "getLoadedMetadataRepositories",
				new Class<?>[] { IProgressMonitor.class }, monitor);
	}

	/**
	 * This is part of the public request interface, so it needs no cast or reflection.
	 */
	public static Collection<IRequirement> ProfileChangeRequest_getExtraRequirements(IProfileChangeRequest request) {
		return request.getExtraRequirements();
	}

	public static void ProfileChangeRequest_clearExtraRequirements(IProfileChangeRequest request) {
		((ProfileChangeRequest) request).clearExtraRequirements();
	}

	/**
	 * Replaces the private operands list of the plan in place; the lookup uses
	 * ProvisioningPlan.class because getDeclaredField does not search superclasses.
	 */
	public static void ProvisioningPlan_setOperands(ProvisioningPlan plan, List<Operand> operands) {
		set(ProvisioningPlan.class, plan, "operands", operands);
	}

	public static URI[] ProvisioningContext_getArtifactRepositories(ProvisioningContext context) {
		try {
			// Reads the private field without calling any getter; a missing field surfaces from
			// field() as IllegalStateException.
			return (URI[]) field(ProvisioningContext.class, "artifactRepositories").get(context);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The field is looked up on ProvisioningPlan, so a plan of another implementation makes
	 * Field.set throw IllegalArgumentException.
	 */
	public static void ProvisioningPlan_reparentToProfile(IProvisioningPlan plan, IProfile profile) {
		set(ProvisioningPlan.class, plan, "profile", profile);
	}

	private static Object invoke(Class<?> type, Object target, String name, Class<?>[] parameterTypes, Object... args) {
		try {
			// getDeclaredMethod finds only methods declared by the given type itself, so the type
			// must be the declaring class, not a subclass.
			Method method = type.getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Runtime exceptions thrown inside p2 are rethrown as they are, so callers see p2's
			// own exception. Checked exceptions and errors are wrapped.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			// Reached when the method is missing or cannot be called.
			throw new IllegalStateException("p2 has no " + type.getName() + "." + name, e);
		}
	}

	// replaces a (final) field; fine for instance fields on the JDKs this runs on
	private static void set(Class<?> type, Object target, String name, Object value) {
		try {
			field(type, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException("p2 has no " + type.getName() + "." + name, e);
		}
	}
}
