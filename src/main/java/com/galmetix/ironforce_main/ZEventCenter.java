/*
 * Keeps a process-wide map from event name to listeners and calls them synchronously on the
 * dispatching thread. Every method locks the same map, so listeners run while that lock is held.
 */
package com.galmetix.ironforce_main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZEventCenter
{
    private static Map<String, List<ZEventFun>> listenerMaps = new HashMap<>();
    public static void AddEventListener(String eventType, ZEventFun listener) {
        synchronized (listenerMaps) {
            // Duplicates are not checked, so adding one listener twice makes it run twice per
            // dispatch.
            if (!listenerMaps.containsKey(eventType)) {
                List<ZEventFun> l = new ArrayList<>();
                l.add(listener);
                listenerMaps.put(eventType, l);
            } else {
                listenerMaps.get(eventType).add(listener);
            }
        }
    }

    public static void RemoveEventListener(String eventType, ZEventFun listener) {
        synchronized (listenerMaps) {
            if (listenerMaps.containsKey(eventType)) {
                if (listenerMaps.get(eventType).contains(listener)) {
                    listenerMaps.get(eventType).remove(listener);
                }
            }
        }
    }

    public static void DispatchEvent(ZEvent eo) {
        synchronized (listenerMaps) {
            List<ZEventFun> list = listenerMaps.get(eo.name);
            if (list != null) {
                // Runs from last added to first, so a listener that removes itself during its call
                // shifts only entries already visited.
                for (int i = list.size() - 1; i >= 0; i--) {
                    ZEventFun ef = list.get(i);
                    if (ef != null) {
                        ef.OnEventCall(eo);
                    }
                }
            }
        }
    }
}
