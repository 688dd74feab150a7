// stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), which no registry serves
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A client that runs named server actions.
 */
public abstract class MaynstallClient {

	public abstract InputStream runAction(String action, Map<String, String> session) throws IOException;
}
