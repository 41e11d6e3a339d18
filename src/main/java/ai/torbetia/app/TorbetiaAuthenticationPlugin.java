package ai.torbetia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered on the bridge under TorbetiaAuthentication; it has no native methods of its own.
 */
@CapacitorPlugin(name = "TorbetiaAuthentication")
public class TorbetiaAuthenticationPlugin extends Plugin {}
