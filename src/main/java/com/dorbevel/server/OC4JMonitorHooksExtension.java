/*
 * Registers three application lifecycle hooks that feed OC4JMonitorThread. After an application
 * initializes, a hook records its cluster group details, parent and state; after it is destroyed,
 * a hook reports the destruction; after it stops, a hook records the new state. activate must run
 * before any hook is installed, and getDependentProtocols names ApplicationProtocol as the
 * protocol the hooks attach to. The hooks share only the states table, which turns the
 * application's numeric state into a label.
 */
package com.dorbevel.server;

import com.oracle.bricks.SessionManagerFactory;
import com.oracle.bricks.j2ee.JGroupConfig;
import com.oracle.bricks.j2ee.SessionManager;
import com.oracle.jgroups.ClusterMemberIpAddress;

import oracle.hooks.Extension;
import oracle.hooks.Hook;
import oracle.oc4j.hooks.ApplicationProtocol;

public class OC4JMonitorHooksExtension implements Extension 
{
    /**
     * Indexed by Application.getstate(), so each label's position is its numeric state: a state of
     * 1 is reported as "started" and 3 as "stopped".
     */
    private static final String[] states = {"starting", "started", "stopping", "stopped", "failed"};

    public Class[] getDependentProtocols() 
    {
        return new Class[] {ApplicationProtocol.class};
    } 

    public void activate(String args[]) 
    {
        // Each action is registered under its own name on the matching ApplicationProtocol hook
        // point.
        ApplicationProtocol.POST_INIT_APPLICATION.addHook("OC4JMonitorHookPostInitApp", new PostInitAppAction());
        ApplicationProtocol.POST_DESTROY_APPLICATION.addHook("OC4JMonitorHookPostDestroyApp", new PostDestroyAppAction());
        ApplicationProtocol.POST_STOP_APPLICATION.addHook("OC4JMonitorHookPostStopApp", new PostStopAppAction());
    }

    class PostInitAppAction
    implements Hook.Edit2
    {
        public Object execute(Object arg1, Object arg2)
        {
            ApplicationConfig appConfig = (ApplicationConfig)arg1;
            Application app = (Application)arg2;

            // Group data for this application name is reset before any is added below.
            OC4JMonitorThread.resetJGroupInfo(app.getName());

            JGroupConfig jConfig = appConfig.getClusterConfig();

            // There are three cases. With no config or clustering disabled, nothing is added.
            // Without database use, the local member's host and port are added, but only once the
            // group's session manager exists and has started. With database use, the group is
            // added with null host and port.
            if (jConfig != null && jConfig.isEnabled() && !jConfig.useDatabase())
            {
                SessionManager mgr = SessionManagerFactory.getManager(jConfig.getGroupName());

                if (mgr != null && mgr.isStarted())
                {
                    ClusterMemberIpAddress addr = mgr.getLocalAddress();

                    OC4JMonitorThread.addJGroupInfo(app.getName(), jConfig.getGroupName(), addr.getAddress().getHostName(), Integer.toString(addr.getPort()), jConfig.getProtocol());
                }
            }
            else if (jConfig != null && jConfig.isEnabled() && jConfig.useDatabase())
            {
                OC4JMonitorThread.addJGroupInfo(app.getName(), jConfig.getGroupName(), null, null, jConfig.getProtocol());
            }

            app.addORMITunnelingRoutingInfo();

            // Parent and state are recorded last, after the group data.
            OC4JMonitorThread.setAppParent(app.getName(), app.getApplicationConfigReference().getParentName());
            OC4JMonitorThread.setAppState(app.getName(), states[app.getstate()]);

            // Hands back the first argument unchanged.
            return arg1;
        }

    }

    class PostDestroyAppAction
    implements Hook.Edit2
    {
        public Object execute(Object arg1, Object arg2)
        {
            ApplicationConfig appConfig = (ApplicationConfig)arg1;
            Application app = (Application)arg2;

            OC4JMonitorThread.postAppDestroy(app.getName());

            return arg1;
        }

    }

    class PostStopAppAction
    implements Hook.Read1
    {

        public void execute(Object arg1)
        {
            Application app = (Application)arg1;

            // Only the state label is updated on stop; destruction is reported separately by
            // PostDestroyAppAction.
            OC4JMonitorThread.setAppState(app.getName(), states[app.getstate()]);
        }

    }

}
