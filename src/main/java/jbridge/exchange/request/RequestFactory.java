package jbridge.exchange.request;

import jbridge.Bridge;

/**
 * Each Request returned can generate its Callable only once.
 */
public interface RequestFactory<T> {
    /**
     * Constructs a request for use attached to a bridge.
     * @param bridgeSide
     * @return The constructed object.
     * @throws Exception
     */
    Request<T> getRequest(Bridge bridgeSide) throws Exception;
}
