/*
 * Publishes the first MBeanServer found in the JVM as a Hessian service, with MBeanServerFacade as
 * the service object and MBeanServerFacadeMBean as the API clients call.
 */
package com.cydavik.polaris.hessian;

import com.caucho.hessian.server.HessianServlet;
import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Servlet to expose MBeanServer access as Hessian Services.
 * This servlet acts as a Facade for the MBeanServer API.
 */
public class MBeanServerServlet extends HessianServlet {

    public MBeanServerServlet() {
        // Construction fails unless some MBeanServer was already created through
        // MBeanServerFactory before this servlet is instantiated.
        List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        if (servers.size() < 1) {
            throw new IllegalStateException("No MBeanServers have been created yet," +
                    " cannot start");
        }
        if (servers.size() > 1) {
        	ThreadLogger.getLogger().warn("More than one MBeanServer found in this JVM," +
            		" only exposing the first one via Hessian");
        }

        super.setHome( new MBeanServerFacade(servers.get(0)) );
        super.setHomeAPI(MBeanServerFacadeMBean.class);
    }
}
