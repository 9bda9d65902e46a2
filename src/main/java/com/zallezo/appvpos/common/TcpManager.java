/*
 * Thread base type that declares an abstract quit() for each concrete subclass to implement.
 */
package com.zallezo.appvpos.common;

public abstract class TcpManager extends Thread
{
    public abstract void quit();
}
