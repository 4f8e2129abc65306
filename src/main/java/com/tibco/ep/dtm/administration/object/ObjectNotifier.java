/*
 * Registers ObjectTarget with the management Target registry during pre-configuration
 * initialization, and removes it by its name during post-configuration termination.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.management.Target;

/**
 * Object Fabric notifier.
 */
public class ObjectNotifier extends Notifier
{
    /**
     * Constructor.
     */
    ObjectNotifier()
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanbeto.platform.component.Notifier#preConfigurationInitialize()
     */
    @Override
    public void preConfigurationInitialize()
    {
        Target.register(ObjectTarget.class);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanbeto.platform.component.Notifier#postConfigurationTerminate()
     */
    @Override
    public void postConfigurationTerminate()
    {
        // The name passed here is the same constant used in ObjectTarget's @ManagementTarget
        // annotation, so registration and removal refer to the same target.
        Target.unregister(ObjectTarget.TARGET_NAME);
    }
}
