/*
 * Creates an HttpOlapServer bound to the servlet context at startup and registers it as the
 * current server, then closes that registered server when the context shuts down.
 */
package kd.bos.olap.web.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.olap.server.HttpOlapServer;

/*
 * 系统启动监听
 */
public class WebContextListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent sce) {

        try {
            HttpOlapServer server = new HttpOlapServer(sce.getServletContext());
            HttpOlapServer.Companion.setCurrent(server);
        } catch (Throwable t) {
            System.err.println(t);
            // Any startup failure terminates the whole JVM with status 1.
            System.exit(1);
            throw t;
        }
    }

    public void contextDestroyed(ServletContextEvent sce)  {

        // Closes the server that contextInitialized registered.
        HttpOlapServer.Companion.getCurrent().close();
    }
}
