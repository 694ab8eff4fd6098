/*
 * Builds the Jersey configuration for the web-facing API, sharing the current HttpOlapServer among
 * the core, database-management, web account and web anonymous services, and adding login
 * authentication, web exception mapping, JSON binding, logging and the server-version filter.
 */
package resource;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import kd.bos.olap.server.CoreService;
import kd.bos.olap.server.DbManageService;
import kd.bos.olap.server.HttpOlapServer;
import kd.bos.olap.server.ServerVersionRequestFilter;
import kd.bos.olap.server.security.WebAccountService;
import kd.bos.olap.server.security.WebAnonymousService;
import kd.bos.olap.server.security.exception.WebExceptionMapperSupport;
import kd.bos.olap.server.security.filter.LoginAuthFilter;

import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class WEBAPIRegApplication extends ResourceConfig {
    public WEBAPIRegApplication() {
        final HttpOlapServer olapServer = HttpOlapServer.Companion.getCurrent();
        register(new CoreService(olapServer));
        register(new DbManageService(olapServer));
        register(JacksonJsonProvider.class);
        // Root JUL handlers go first so records are not written both by the console handler and
        // through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        register(LoggingFilter.class);
        // Registered by class, so Jersey creates this filter itself, unlike the services below,
        // which are built here around olapServer.
        register(LoginAuthFilter.class);
        register(WebExceptionMapperSupport.class);
        register(new WebAccountService(olapServer));
        register(new WebAnonymousService(olapServer));
        register(new ServerVersionRequestFilter());
    }
}
