/*
 * An Exchange that only holds a uid; serving it always throws, naming the class.
 */
package jbridge.exchange;

import jbridge.Bridge;

public class UID_Placeholder extends Exchange {
    public UID_Placeholder(Bridge originator, int uid) {
        super(originator, uid);
    }

    @Override
    protected void serving(Bridge serving) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }
}
