// Stand-in for the platform runtime: the one shared transaction lock stands for every lock mode.
package com.lanbeto.platform;

public enum LockMode
{
    READLOCK,
    WRITELOCK
}
