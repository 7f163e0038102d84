package fr.allano.vvmandroid.service.imap;

import java.security.Provider;

/**
 * Security provider registered for the IMAP client; the platform's own JSSE does the TLS work.
 */
public final class JSSEProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	public JSSEProvider()
	{
		super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
	}
}
