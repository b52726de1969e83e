/*
 * Callback that ZeventCenter calls with each event dispatched under its name.
 */
package com.galmetix.ironforce_main;

public interface ZEventFun
{
    void OnEventCall(ZEvent eo);
}
