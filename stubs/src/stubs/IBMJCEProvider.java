// Stand-in for the IBMJCE security provider that CertChecker asks for by name: serves key store
// type JKS by handing on to the JDK's own JKS key store. stubs/java.security registers it.
package stubs;

import java.security.Provider;
import java.security.Security;

public final class IBMJCEProvider extends Provider {
	public IBMJCEProvider() {
		super("IBMJCE", 1.0, "JKS key stores through the JDK's own implementation");
		put("KeyStore.JKS", Security.getProvider("SUN").getService("KeyStore", "JKS").getClassName());
	}
}
