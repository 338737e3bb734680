/*
 * Builds a Request bound to the given Bridge; construction may throw.
 */
package jbridge.exchange.request;

import jbridge.Bridge;

public interface Request_Factory<T> {
    
    public Request<T> getRequest(Bridge bridge)throws Exception;
}
