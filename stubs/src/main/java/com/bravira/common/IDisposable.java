// Stand-in for the host SDK's interface of objects that hold resources until disposed.
package com.bravira.common;

public interface IDisposable
{
    void dispose();
}
