/*
 * Sets up, once per process, the client side of the connection to the Pulse server. It resolves
 * the server URI and hostname replacements, tests connectivity through several steps (proxy
 * credential retries, a fallback URI, and connection wizards offered by the callback), and then
 * installs an online or offline Maynstall client. All state is static: initialize sets the flags,
 * preferredURI and online, and the later calls read them. initialize must run first. isOnline then
 * re-probes the server at most once per interval and only ever switches the client from online to
 * offline. validateServerConnection clears the validation flags so the whole connectivity sequence
 * runs again.
 */
package com.privavik.pulse2.client.services.internal;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseClientWaitCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.IPulseInitializationCallbackV2;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ThrottlingManager;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.internal.adaptor.BasicLocation;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Bundle;

/**
 * Initializes client services functionality for use with the Pulse server.
 */
public class PulseInitializer {
    
    /**
     * Set once by initialize and never cleared, so a second initialize call is rejected even if
     * the first one failed partway.
     */
    private static boolean initialized = false;
    /**
     * Starts true. Connectivity validation sets it, and isOnline clears it when a probe fails;
     * isOnline never sets it back to true, so only a later validateServerConnection can.
     */
    private static boolean online = true;
    private static Logger logger = Logger.getLogger(PulseInitializer.class.getName());
    /**
     * Holds a PulseClient or an OfflinePulseClient, depending on online at the time the connection
     * was initialized, and is also registered with MaynstallActionServices.
     */
    private static MaynstallClient pulseClient;
    /**
     * Resolved by getServerURI during initialize and replaced by the fallback URI when only the
     * fallback answers. isOnline builds its probe address from it.
     */
    private static URI preferredURI;
    /**
     * Together with validatedServerConnection, this stops the mutual calls between
     * initializeServerConnection and doValidateServerConnection from repeating;
     * validateServerConnection resets both.
     */
    private static boolean initializedServerConnection = false;
    private static boolean validatedServerConnection = false;
    /**
     * Time in milliseconds of the last successful probe in isOnline. The value 0 makes the next
     * isOnline call probe at once.
     */
    private static long lastCheck = 0;
    /**
     * Minimum gap in milliseconds between two server probes made by isOnline.
     */
    private static int checkOnlineInterval = 2500;
    
    // callback used to report wait events when none is given explicitly
    public static IPulseClientWaitCallback defaultCallback = null;   
    
    /**
     * Set a global default callback to be used when no callback is given explicitly at 
     * initialize time.
     */
    public static void setDefaultClientCallback(IPulseClientWaitCallback _defaultWaitCallback) {
    	// Read only when the connection is initialized, so it must be set before initialize (or
    	// validateServerConnection) to take effect.
    	defaultCallback = _defaultWaitCallback;
    }
    
    /**
	 * Initializes client services functionality for use with the Pulse server.
	 * This method <b>MUST</b> execute before any other Pulse client methods are
	 * invoked.
	 * 
	 * @param callback
	 *            optional callback configuring actual handling, can be
	 *            <code>null</code>
	 * @exception IllegalStateException
	 *                if the methods is called more than once
	 */
	public static void initialize(IPulseInitializationCallback callback) {
	    if (initialized) {
	        throw new IllegalStateException("initialize() must only be called once");  
        }
	    
        // The callback's monitor is used when it supplies one; otherwise a NullProgressMonitor is
        // used, so the setTaskName calls below never see null.
        IProgressMonitor progress = null;
        if (callback != null)
            progress = callback.getMonitor();
        if (progress == null)
            progress = new NullProgressMonitor();
        
        // Set before any setup work, so even if a later step throws, another initialize call still
        // fails with IllegalStateException.
        initialized = true;

        // Paths are initialized with defaults only when the caller has not already initialized
        // them.
        if (!PulseClientPaths.isInitialized())
            PulseClientPaths.initialize(null);
        
        // Server access for property lookups stays disabled during the whole setup and is turned
        // back on only at the end of this method.
        PropertyServices.disableServerAccess();
        
        // initialize any configured hostnames to replace in the properties
        Map<String, String> hostnamesToReplace = getHostnamesToReplace();
        // The replacement map is installed before the server URI is resolved or any connection is
        // attempted.
        HostnameReplacementServices.setHostnamesToReplace(hostnamesToReplace);
        if (!hostnamesToReplace.isEmpty())
            logger.log(Level.INFO, "Replacing hostnames: {0}", hostnamesToReplace);
        
        // A malformed server URL makes getServerURI throw IllegalStateException, which ends
        // initialization here.
        preferredURI = getServerURI();
        
        // initialize the user interface bundle, make sure it's started
        try {
            // The user interface bundle is optional: a missing bundle is skipped, and any
            // Throwable raised while starting it is only logged. A transient start is not recorded
            // for the next platform launch.
            Bundle bundle = Platform.getBundle("com.privavik.pulse2.client.services.ui");
            if (bundle != null) {
                bundle.start(Bundle.START_TRANSIENT);
                logger.log(Level.INFO, "Client services user interface initialized");
            }
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "Unable initialize client services user interface bundle", e);
        }
        
        // Connectivity is decided and the client is installed here, before the handshake ID and
        // credentials go into the Maynstall session.
        initializeServerConnection(callback, progress);

        progress.setTaskName(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.installer.validating.client.services.label", "Validating client services..."));
        
        // The handshake ID is stored in the client properties, so every run of the same
        // installation sends the same value.
        MaynstallActionServices.getInstance().getSession().put("_handshake", setupUniqueHandshakeID());

        // The newer credentials key wins over the older pulse.credentials key; when neither key is
        // set, nothing is stored in the session.
        String creds = PulseClientProperties.getProperty("com.privavik.pulse.client.credentials");
        if (creds == null) creds = PulseClientProperties.getProperty("pulse.credentials");
        if (creds != null) {
            MaynstallActionServices.getInstance().getSession().put("_credentials", creds);
        }
        
		// point the p2 data area at the client configuration directory
        System.setProperty("eclipse.p2.data.area", PulseClientPaths.getInstance().getConfigurationDirectory().getAbsolutePath());

        // The p2 agent's location is re-pointed at the client configuration directory, given as a
        // directory URL with a trailing slash. Because both steps share this try block, a failure
        // here is logged and also skips starting the update-site bundle.
        try {
            IAgentLocation agentLocation = P2Provider.service(IAgentLocation.class);
            URI rootLocation = agentLocation.getRootLocation(); 
            BasicLocation location = new BasicLocation("eclipse.p2.data.area", URIUtil.toURL(rootLocation), false, null);
            if (location != null) {
                location.set(makeURLWithSlash(PulseClientPaths.getInstance().getConfigurationDirectory()), false);
            }
            
            Bundle bundle = Platform.getBundle("com.privavik.pulse2.client.updatesite");
            if (bundle != null)
                bundle.start(Bundle.START_TRANSIENT);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected error initializing components", e);
        }
        
        IProfile profile;
        // A profile lock is taken only when this process runs from a client blueprint. Failing to
        // get the lock is logged and does not stop initialization.
        if ((profile = getCurrentProfileIfRunningClientBlueprint()) != null) {
            try {
                ProfileLock.getProfileLock(new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)), 1);
            } catch (LockFailedException e) {
                logger.log(Level.WARNING, "Unable to obtain profile lock", e);
            }
        }
        
        // Property lookups may reach the server again from this point on.
        PropertyServices.enableServerAccess();
	}
	
	/**
	 * Looks up this installation's blueprint using client-only freshness. Any Throwable, errors
	 * included, is turned into null, so the caller simply skips the profile lock.
	 */
	private static IProfile getCurrentProfileIfRunningClientBlueprint() {
	    try {
        ClientBlueprint bp = ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
        if (bp == null)
            return null;
        else
            return bp.getProfile();
	    }
	    catch (Throwable t) {
	        return null;
	    }
    }

    /**
     * Runs through the two methods calling each other. On the first call,
     * doValidateServerConnection marks validation done and, when online, calls this method again.
     * That inner call gets an immediate answer from doValidateServerConnection, builds the client
     * and sets initializedServerConnection, so the outer call returns right after validation. When
     * offline, doValidateServerConnection installs the offline client and the outer call
     * continues.
     */
    private static void initializeServerConnection(IPulseInitializationCallback callback, IProgressMonitor monitor) {
	    if (initializedServerConnection)
	        return;
	    
	    if (monitor == null)
	        monitor = new NullProgressMonitor();
        monitor.setTaskName(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.validating.conectivity.label", "Validating connectivity..."));
	    doValidateServerConnection(callback);
	    if (initializedServerConnection)
	        return;
	    // Progress counts two units here: one after validation and one after the client is set up.
	    monitor.worked(1);
	    
        // The URL is persisted only when online. If validation switched to the fallback URI, that
        // fallback becomes the stored server URL.
        if (online) {
            PulseClientProperties.setProperty("com.privavik.pulse.common.server.url", URIUtil.toUnencodedString(preferredURI));
            PulseClientProperties.persist();
        }
                    
        monitor.setTaskName(DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.initializing.client.services.label", "Initializing client services..."));

        // These Maynstall system properties must be set before the client below is constructed.
        System.setProperty("maynstall.basepath", "/pulse/action/");
        System.setProperty("maynstall.rootelement", "pulse");
        // A wait callback supplied by the initialization callback wins; otherwise the global
        // default is used, and it may still be null.
        IPulseClientWaitCallback waitCallback = callback == null ? null : callback.getWaitCallback();
        if (waitCallback == null) {
        	// set the default if one was not explicitly set
        	waitCallback = PulseInitializer.defaultCallback;
        }
        if (online)
            initializeMaynstallClient(waitCallback, preferredURI);
        else
            initializeOfflineMaynstallClient();
        
        logger.log(Level.INFO, "Initialized client settings for connectivity to the server");
        // Set only after a client has been installed, so later calls return at the top of this
        // method.
        initializedServerConnection = true;
        monitor.worked(1);
	}

	/**
	 * After the first run, the cached online value is returned without testing again. The flag is
	 * set before initializeServerConnection is called, so the re-entrant call ends quickly instead
	 * of looping.
	 */
	private static boolean doValidateServerConnection(IPulseInitializationCallback callback) {
		if (validatedServerConnection)
            return online;

        initializeCommunicationsWithWizardIfNeeded(callback);
        validatedServerConnection = true;
        
        if (online)
            initializeServerConnection(callback, callback == null ? null : callback.getMonitor());
        else
            initializeOfflineMaynstallClient();

        return online;
    }

    /**
     * Reads the flag as it stands, without probing the server and without the synchronization that
     * isOnline uses.
     */
    public static boolean isOffline() {
        return !online;
    }

    /**
     * Decides online in this order: skip the checks when the callback allows it, show the wizard
     * before starting if asked, test the preferred URI, retry with proxy credentials, try the
     * fallback URI, and finally show the wizard after a failure.
     */
    private static void initializeCommunicationsWithWizardIfNeeded(IPulseInitializationCallback callback) {
        // The fallback is computed from the preferred URI before validation can replace that URI.
        URI uriFallback = getFallbackURI(preferredURI);
        
        IPulseInitializationCallbackV2 callbackV2 = null;
        // Only a V2 callback can offer the wizard or decline the last-known-good settings. With a
        // plain callback or null, last-known-good settings are always used.
        if (callback != null && callback instanceof IPulseInitializationCallbackV2)
            callbackV2 = (IPulseInitializationCallbackV2)callback;
        
        boolean useLKG = callbackV2 == null ? true : callbackV2.shouldUseLastKnownGoodConnectionSettings();  
        CommunicationsServices.initialize(preferredURI, uriFallback, useLKG);
        
        boolean alreadyShown = false;
        
        // check preconfigured proxy settings and see if auth was required 
        boolean autheRequired = false;
        // With no active settings, the auth requirement stays false.
        AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
        if (settings != null)
            autheRequired = settings.isProxyRequiringAuth(settings.selectProxy());
        
        // first check to see if we should even need to do any access checks at first
        if (callback != null && !callback.shouldValidateServerConnection() && !autheRequired) {
            online = true;
            logger.log(Level.INFO, "Skipping connection validation; connection already validated");
            return;
        }
        
        // check if any properties are set to show the communications wizard on initial startup 
        if (callbackV2 != null && callbackV2.preShowCommunicationsWizard()) {
            
            // On success or failure, the wizard result decides online and the method returns
            // without testing. On cancellation the process exits if the callback asks for that;
            // otherwise control falls through to the normal test, and alreadyShown keeps the
            // wizard from appearing again after a failure.
            String messageFormat = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.show.commwizard.preconfigure.log.message", "You requested to pre-configure network settings.");
            
            logger.log(Level.INFO, "Showing wizard triggered on start-up: " + messageFormat);
            
            IPulseInitializationCallbackV2.WizardResult result = callbackV2.presentConnectionWizardToUser(new Status(Status.INFO, "com.privavik.pulse2.client.services", messageFormat));

            switch (result) {
                case CONNECT_SUCCESS:
                    logger.log(Level.INFO, "Wizard triggered on start-up; wizard was able to establish connectivity correctly");
                    online = true;
                    return;
                case CONNECT_FAILURE:
                    logger.log(Level.INFO, "Wizard triggered on start-up; wizard was not able to establish connectivity");
                    online = false;
                    return;
                case USER_CANCELLED:
                    // Ends the whole process with status 0, so nothing after this point runs in
                    // that case.
                    if (callbackV2.shouldExitOnConnectionWizardCancellation())
                        System.exit(0);
                    logger.log(Level.INFO, "Wizard triggered on start-up; user cancelled wizard, validating connectivity to server");
                default:
            }
            
            alreadyShown = true;
        }
        
        logger.log(Level.INFO, "Validating connectivity to the Pulse server");
        // Stays offline until one of the checks below succeeds.
        online = false;

        // This first test always targets the preferred URI; the fallback is tried only after the
        // proxy retries.
        ConnectionStatus status = settings.testConnectionToServer(preferredURI, new NullProgressMonitor());
        
        UIServices authCallback = new UIServices() {
			public TrustInfo getTrustInfo(Certificate[][] untrustedChains,
					String[] untrustedChainTypes) {
			    // untrusted certificates are never accepted here
			    return new TrustInfo(new Certificate[0], false, false);
			}

			// Both username lookups return null, so this object never supplies credentials.
			@Override
			public AuthenticationInfo getUsernamePassword(String name, AuthenticationInfo previousInfo) {
				return null;
			}

			@Override
			public AuthenticationInfo getUsernamePassword(String name) {
				return null;
			}
        };
        
        // See if we're on a proxy and we ran into some bad credentials or met some mysterious challenge
        if (status == null || !status.isConnected()) {
            // Retries happen only when proxies are configured.
            if (settings.hasProxies() && authCallback != null) {
                // The retry count comes from the client properties and defaults to 3. A value that
                // is not a number logs a warning and keeps 3; zero or a negative number skips the
                // loop.
                int count = 3; // default value
                try {
                	// determine number of attempts
	                String countString = PulseClientProperties.getProperty("com.privavik.pulse.client.startup.connection.test.retries");
	                if (countString != null)
	                	count = Integer.parseInt(countString);
                }
                catch (NumberFormatException e) {
                	logger.log(Level.WARNING, "Unable to parse connection attempts on startup (com.privavik.pulse.client.startup.connection.test.retries), using default value" + count);
                }
                
                // retry while the proxy keeps rejecting the credentials
                 while ((count > 0) && CommunicationsServices.isProxyAuthenticationFailure(status)) {
                     // handle proxy authentication
                     if (updateWithNewProxyCreds(authCallback, settings)) {
                         // The connection is tested again only when new credentials were applied.
                         // The count drops on every pass either way, so the loop runs at most
                         // count times.
                         status = settings.testConnectionToServer(preferredURI, new NullProgressMonitor());
                     }
                    count--;
                 }
            }
        }
        
        // Connected to the preferred URI means online, with preferredURI left unchanged.
        if (status.isConnected()) {
            online = true;
        }
        else {
            // only try the fallback URL when no alternate health check URL is configured
            if (DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.health.check.alternate.url", null) == null) { 
                // The fallback is used only if it connects and is approved. With no callback,
                // approval means the fallback URL property is set explicitly; with a callback, the
                // callback decides. If approved, preferredURI is switched to the fallback and is
                // later persisted as the server URL.
                if (settings.testConnectionToServer(uriFallback, new NullProgressMonitor()).isConnected()) {
                    try {
                        if (callback == null ? PulseClientProperties.containsKey("com.privavik.pulse.common.server.fallback.url") : callback.isFallbackURLOK(URIUtil.toURL(uriFallback), status)) {
                            online = true;
                            preferredURI = uriFallback;
                        }
                    } catch (MalformedURLException e) {
                        Logger.getLogger(PulseInitializer.class.getName()).log(Level.SEVERE, "Unable to convert the fallback URI to a URL: " + uriFallback, e);
                    }
                }
            }
        }
        
        // The wizard after a failure appears only when still offline, not already shown at
        // startup, and a V2 callback exists. Cancelling it leaves online false.
        if (!online && !alreadyShown && callbackV2 != null) {
            logger.log(Level.INFO, "Showing wizard triggered after connectivity failure");
            IPulseInitializationCallbackV2.WizardResult result = callbackV2.presentConnectionWizardToUser(status);
            switch (result) {
                case CONNECT_SUCCESS:
                    logger.log(Level.INFO, "Wizard triggered after connectivity failure; wizard was able to establish connectivity correctly");
                    online = true;
                    break;
                case CONNECT_FAILURE:
                    logger.log(Level.INFO, "Wizard triggered after connectivity failure; wizard was not able to establish connectivity");
                    online = false;
                    break;
                case USER_CANCELLED:
                    logger.log(Level.INFO, "Wizard triggered after connectivity failure; user cancelled wizard, validating connectivity to server");                    
                default:
            }
        }
    }

    /**
     * Picks the proxy for the server URI and asks the callback for credentials, passing the stored
     * user ID and password as the previous info when a user ID exists. A non-null answer is
     * written into the settings, and the method returns true so the caller tests again.
     */
    private static boolean updateWithNewProxyCreds(UIServices callback, AbstractConnectionSettings settings) {
        IProxyData data = settings.selectProxy(settings.getServerURI());
        UIServices.AuthenticationInfo info;
        
        if (data.getUserId() != null)
            info = callback.getUsernamePassword(describeProxy(data), new UIServices.AuthenticationInfo(data.getUserId(), data.getPassword(), false));
        else
            info = callback.getUsernamePassword(describeProxy(data));
        
        if (info != null) {
            settings.updateProxyCredentials(data, info);
            return true;
        }
        else {
            return false;
        }
    }

    private static String describeProxy(IProxyData data) {
        if (data.getType().equals("SOCKS"))
            return "socks://" + data.getHost() + ":" + data.getPort();
        else
            return "proxy://" + data.getHost() + ":" + data.getPort();
    }

	/**
	 * Clears both flags so validation and client creation run again in full, and returns the
	 * resulting online state.
	 */
	public static boolean validateServerConnection(IPulseInitializationCallback callback) {
	    validatedServerConnection = false;
	    initializedServerConnection = false;
	    return doValidateServerConnection(callback);
	}
    
	/**
	 * Makes sure the URL ends with "/", so a path such as ".../config" becomes ".../config/" and
	 * is treated as a directory.
	 */
	private static URL makeURLWithSlash(File file) throws MalformedURLException {
	    String url = file.toURL().toExternalForm();
	    if (!url.endsWith("/"))
	        url += "/";
	    return new URL(url);
	}
    
    private static URI getServerURI() {
		String serverURIString = System.getProperty("com.privavik.pulse.common.server.url");
        if (serverURIString == null) {
            serverURIString = PulseClientProperties.getProperty("com.privavik.pulse.common.server.url");
        }
        
        try {
	        if (serverURIString == null) {
	            String scheme = PulseClientProperties.getProperty("pulse.server.scheme");
	            String host = PulseClientProperties.getProperty("pulse.server.host");
	            String port = PulseClientProperties.getProperty("pulse.server.port");
	            if (scheme != null && scheme.length() > 0 && host != null && host.length() > 0 && port != null && port.length() > 0)
	                serverURIString = scheme + "://" + host + ":" + port;
	            else
	                serverURIString = "https://www.update-server.example:443";
	        }

	        return URIUtil.fromString(serverURIString);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Unable to get property for the server URL: com.privavik.pulse.common.server.url", e);
		}
    }
    
    private static URI getFallbackURI(URI preferredURI) {
        String fallbackURIString = PulseClientProperties.getProperty("com.privavik.pulse.common.server.fallback.url");
        try {
        	if (fallbackURIString == null) {
	        	return new URI("http", null, preferredURI.getHost(), 80, "/", null, null);
	        }
	        return URIUtil.fromString(fallbackURIString);
        } catch (URISyntaxException e) {
			throw new IllegalStateException("Unable to get property for the fallback server URL: com.privavik.pulse.common.server.fallback.url", e);
		}
    }

    private static void initializeMaynstallClient(IPulseClientWaitCallback callback, URI serverURI) {
        // A port of -1 (none given in the URI) is replaced by PulseURIUtil's default port for the
        // scheme.
        pulseClient = new PulseClient(serverURI.getHost(), serverURI.getPort() == -1 ? PulseURIUtil.getDefaultPort(serverURI): serverURI.getPort(), serverURI.getScheme(), callback);
        MaynstallActionServices.getInstance().setMaynstallClient(pulseClient);
        
        // Throttling is set up only on the online path.
        ThrottlingManager.initialize();
    }

    private static void initializeOfflineMaynstallClient() {
        // Replaces any client registered earlier, so the Maynstall services always use the most
        // recent choice.
        pulseClient = new OfflinePulseClient();
        MaynstallActionServices.getInstance().setMaynstallClient(pulseClient);
    }

    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * A stored ID is reused. Otherwise a random UUID is stored and persisted, and then read back,
     * so the value returned is exactly what the properties hold.
     */
    private static String setupUniqueHandshakeID() {
        if (PulseClientProperties.containsKey("pulse.handshake.id"))
            return PulseClientProperties.getProperty("pulse.handshake.id");
        
        PulseClientProperties.setProperty("pulse.handshake.id", generateHandshakeID());
        PulseClientProperties.persist();
        
        return PulseClientProperties.getProperty("pulse.handshake.id");
    }
    
    private static String generateHandshakeID() {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Once offline, returns false at once without a network call. Otherwise it probes only after
     * the interval has passed: with lastCheck at 10000 and an interval of 2500, a probe runs only
     * when the current time passes 12500. Because lastCheck starts at 0, the first call always
     * probes.
     */
    public static synchronized boolean isOnline() {
        if (!online) return false;
        
        if (lastCheck + checkOnlineInterval < System.currentTimeMillis()) {
            String path = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.server.connectivity.check.url", "/pulse/action/model"); 

            String scheme = preferredURI.getScheme();
            String host = preferredURI.getHost();
            int port = preferredURI.getPort();      
            // A missing port becomes 80 for http and 443 for https. Any other scheme keeps -1,
            // which the URI constructor treats as no port.
            if (port == -1) {
            	if ("http".equals(scheme)) { 
            		port = 80;
            	}
            	else if ("https".equals(scheme)) {
            		port = 443;
            	}
            }
            String userInfo = preferredURI.getUserInfo();
            
            URI validationURI = null;
            try {
                validationURI = new URI(scheme, userInfo, host, port, path, null, null);
            } catch (URISyntaxException e) {
                String message = "Could not create the validation URL: protocol: " + scheme + " host: " + host + " port: " + port + " web service: " + path;
                logger.log(Level.WARNING, message, e);
                // If the probe URI cannot be built, the server URI itself is probed instead.
                validationURI = preferredURI;
            }

            IStatus status = CommunicationsServices.getActiveLibrary().checkPulseSiteAccessible(validationURI);
            if (status.isOK()) {
                // Only a successful probe moves the time window forward.
                lastCheck = System.currentTimeMillis();
            }
            else {
                logger.log(Level.WARNING, "Pulse server appears to now be unavailable; going offline: " + status.getMessage(), status.getException());
                // Going offline is permanent for isOnline, and lastCheck is reset to 0.
                online = false;
                lastCheck = 0;
            }
        }
        
        return online;
    }
    
    /**
     * Retrieve a map representing which hostnames to replace.  The key will represent the hostname to be replaced
     * with the value being the hostname to replace with.  An empty map will represent not replacing any hostnames.
     * 
     * @return map of source hostnames to replacement hostnames
     */
    public static Map<String, String> getHostnamesToReplace() {
        // Entries come from two sources. The first is named mappings read under the system
        // override scope, where a name missing its source or destination is logged and skipped.
        // The second is a system property of comma-separated source:target pairs. Both go into the
        // same map, so a command-line pair overwrites a property mapping with the same source.
        Map<String, String> hostnamesToReplace = new HashMap<String, String>();
        SystemOverrideScope scope = new SystemOverrideScope();

        String hostnameMappings = PropertyServices.getStringProperty("com.privavik.pulse.installer.hostname.mappings", scope, null);
        if (hostnameMappings != null) {
            for (String mapping : hostnameMappings.split(",")) {
                String hnmSrcPropName = "com.privavik.pulse.installer.hostname.mapping.source." + mapping;
                String hmnSrc = PropertyServices.getStringProperty(hnmSrcPropName, scope, null);
                if (hmnSrc == null)
                    Logger.getLogger(PulseInitializer.class.getName()).log(Level.SEVERE, "Hostname mapping source property {0} could not be found.", hnmSrcPropName);
                
                String hnmDestPropName = "com.privavik.pulse.installer.hostname.mapping.destination." + mapping;
                String hmnDest = PropertyServices.getStringProperty(hnmDestPropName, scope, null);
                if (hmnDest == null)
                    Logger.getLogger(PulseInitializer.class.getName()).log(Level.SEVERE, "Hostname mapping destination property {0} could not be found.", hnmDestPropName);
                
                if (hmnSrc != null && hmnDest != null)
                    hostnamesToReplace.put(hmnSrc, hmnDest);
            }
        }
        
        /*
         * Now we may have additional pairs coming from the command-line/system properties
         */
        String pairs = System.getProperty("com.privavik.pulse.client.additional.hostname.mappings");
        
        if (pairs != null) {
            for (String pair : pairs.split(",")) {
            	// "a:b" is accepted, while "a:b:c" splits into three parts and is skipped. "a:"
            	// splits into one part, since String.split drops the trailing empty string, and is
            	// skipped too.
            	String[] keypair = pair.split(":");
            	if (keypair.length != 2) {
            		logger.log(Level.WARNING, "Warning, malformed hostname mapping pair '" + pair + "', skipping.  Should conform to <source host>:<target host>.");
            	}
            	else {
	            	String source = keypair[0].trim();
	            	String target = keypair[1].trim();
	            	// ":b" passes the length check but has an empty source after trimming, so it
	            	// is skipped here.
	            	if ((source.length() == 0) || (target.length() == 0)) {
	            		logger.log(Level.WARNING, "Warning, malformed hostname mapping pair '" + pair + "', skipping.  Should conform to <source host>:<target host>.");
	            	}
	            	else {
                        hostnamesToReplace.put(source, target);
	            	}
            	}
            }
        }
        // Empty when neither source is configured, which means no hostnames are replaced.
        return hostnamesToReplace;
    }    
}
