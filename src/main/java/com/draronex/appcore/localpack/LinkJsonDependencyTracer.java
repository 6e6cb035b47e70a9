/*
 * Keeps a two-way index between cmddrv and cmdjson names so either side can be looked up from the
 * other. addDependency writes both maps, and each inner list holds a name at most once. The
 * getters return null for an unknown key, and clear empties everything. Every method locks on the
 * theyDependencyMe map, which therefore guards both maps.
 */
package com.draronex.appcore.localpack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the trace the dependency of link-json
 */

public class LinkJsonDependencyTracer
{

    //key is the depedented, value is the dependencies
    private Map<String, List<String>> theyDependencyMe;
    //key is the dependency, value is the dependented
    private Map<String, List<String>> iDependencyThey;

    public LinkJsonDependencyTracer()
    {
        theyDependencyMe = new HashMap<>();
        iDependencyThey = new HashMap<>();
    }

    /**
     * Example: adding ("a","x"), then ("a","y"), then ("a","x") again maps a to [x, y] in
     * theyDependencyMe, and maps x to [a] and y to [a] in iDependencyThey.
     */
    public void addDependency(String cmddrv, String cmdjson)
    {
        // Both maps are updated under one lock, so a reader never sees only one direction of a
        // pair.
        synchronized (theyDependencyMe)
        {
            if (theyDependencyMe.containsKey(cmddrv))
            {
                List<String> dependencies = theyDependencyMe.get(cmddrv);
                if (!dependencies.contains(cmdjson))
                {
                    dependencies.add(cmdjson);
                }
            } else
            {
                List<String> dependencies = new ArrayList<>();
                dependencies.add(cmdjson);
                theyDependencyMe.put(cmddrv, dependencies);
            }

            if (iDependencyThey.containsKey(cmdjson))
            {
                List<String> dependencys = iDependencyThey.get(cmdjson);
                if (!dependencys.contains(cmddrv))
                {
                    dependencys.add(cmddrv);
                }
            } else
            {
                List<String> dependencys = new ArrayList<>();
                dependencys.add(cmddrv);
                iDependencyThey.put(cmdjson, dependencys);
            }
        }
    }

    /**
     * Returns the stored list, not a copy, so later additions for the same key appear in it.
     */
    public List<String> getTheyDependenciesMe(String cmddrv)
    {
        synchronized (theyDependencyMe)
        {
            if (theyDependencyMe.containsKey(cmddrv))
            {
                return theyDependencyMe.get(cmddrv);
            } else
            {
                return null;
            }
        }
    }

    public List<String> getIDependencyThey(String cmdjson)
    {
        // Locks theyDependencyMe rather than iDependencyThey because that one object is the lock
        // for both maps.
        synchronized (theyDependencyMe)
        {
            if (iDependencyThey.containsKey(cmdjson))
            {
                return iDependencyThey.get(cmdjson);
            } else
            {
                return null;
            }
        }
    }

    /**
     * Inner lists are emptied before the maps, so any list a getter returned earlier also becomes
     * empty.
     */
    public void clear()
    {
        synchronized (theyDependencyMe)
        {
            for (List<String> dependencies : theyDependencyMe.values())
            {
                dependencies.clear();
            }
            theyDependencyMe.clear();
            for (List<String> dependencys : iDependencyThey.values())
            {
                dependencys.clear();
            }
            iDependencyThey.clear();
        }
    }
}
