// Stand-in for the platform runtime: the base of the notifiers a node calls as it starts and stops.
package com.lanbeto.platform.component;

/**
 * A component's hooks into the node's life; each does nothing unless overridden.
 */
public abstract class Notifier
{
    /**
     * Called as the node starts, before its configuration is loaded.
     */
    public void preConfigurationInitialize()
    {
    }

    /**
     * Called as the node stops, after its configuration is unloaded.
     */
    public void postConfigurationTerminate()
    {
    }
}
