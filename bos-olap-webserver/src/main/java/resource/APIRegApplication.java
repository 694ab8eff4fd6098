/*
 * Builds the Jersey configuration for the API: the core, database-management and account services
 * share the one HttpOlapServer from Companion.getCurrent(), alongside Jackson JSON binding,
 * request logging, exception mapping and a server-version request filter.
 */
package resource;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import kd.bos.olap.server.AccountService;
import kd.bos.olap.server.CoreService;
import kd.bos.olap.server.DbManageService;
import kd.bos.olap.server.HttpOlapServer;
import kd.bos.olap.server.ServerVersionRequestFilter;
import kd.bos.olap.server.exception.ExceptionMapperSupport;

import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class APIRegApplication extends ResourceConfig {
    public APIRegApplication() {
        HttpOlapServer olapServer = HttpOlapServer.Companion.getCurrent();
        register(new CoreService(olapServer));
        register(new DbManageService(olapServer));
        register(JacksonJsonProvider.class);
        // Clearing the root JUL handlers before installing the bridge keeps each record from being
        // printed twice, by the console handler and through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        register(LoggingFilter.class);
        register(ExceptionMapperSupport.class);
        register(new AccountService(olapServer));
        register(new ServerVersionRequestFilter());
    }
}
