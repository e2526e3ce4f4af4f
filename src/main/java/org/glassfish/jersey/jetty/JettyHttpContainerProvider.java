/*
 * Lets Jersey obtain a Jetty container: createContainer wraps the ApplicationHandler in a
 * JettyHttpContainer for the two supported types.
 */
package org.glassfish.jersey.jetty;

import javax.ws.rs.ProcessingException;

import org.eclipse.jetty.server.Handler;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.spi.ContainerProvider;

/**
 * A {@link ContainerProvider} implementation for Jetty.
 */
public class JettyHttpContainerProvider implements ContainerProvider{
    @Override
    public <T> T createContainer(Class<T> type, ApplicationHandler application) throws ProcessingException{
        if(Handler.class == type || JettyHttpContainer.class == type){
            return type.cast(new JettyHttpContainer(application));
        }
        // Null tells the caller that this provider does not handle the requested type.
        return null;
    }
}
