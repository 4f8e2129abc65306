// Stand-in for the platform's admin host: what a target manages.
package com.lanbeto.platform.management;

public enum ManagedEntity
{
    NOT_AVAILABLE
}
