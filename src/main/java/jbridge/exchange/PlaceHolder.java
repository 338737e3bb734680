package jbridge.exchange;

import jbridge.Bridge;

/**
 * Stands in for an exchange that should not be handled; serving it always fails.
 */
public class PlaceHolder extends Exchange{
    public PlaceHolder(Bridge originator, int uid) {
        super(originator, uid);
    }

    @Override
    protected void serving(Bridge serving) {
        throw new UnsupportedOperationException("Placeholder request");
    }
}
