/*
 * Carries an event name plus loosely typed payload for ZEventCenter. The fixed-arity constructors
 * fill arg, arg1 and arg2 in order, while the variadic one stores every value in args.
 */
package com.galmetix.ironforce_main;

public class ZEvent
{
    public String name = "none";
    public Object arg;
    public Object arg1;
    public Object arg2;
    public Object args;
    public ZEvent(String ev)
    {
        name = ev;
    }
    public ZEvent(String ev,Object a)
    {
        name = ev;
        arg = a;
    }
    public ZEvent(String ev,Object a,Object b)
    {
        name = ev;
        arg = a;
        arg1 = b;
    }
    public ZEvent(String ev,Object a,Object b,Object c)
    {
        name = ev;
        arg = a;
        arg1 = b;
        arg2 = c;
    }
    public ZEvent(String ev,Object...argv)
    {
        name = ev;
        args = argv;
    }
}
