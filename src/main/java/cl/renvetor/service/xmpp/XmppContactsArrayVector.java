/*
 * ArrayVector of XmppContact whose constructors pass straight to the base class; createArray
 * supplies a real XmppContact[] of the given size, which generic code cannot create itself because
 * of type erasure.
 */
package cl.renvetor.service.xmpp;

import cl.renvetor.util.ArrayVector;

import java.util.Collection;

@SuppressWarnings("serial")
public class XmppContactsArrayVector extends ArrayVector<XmppContact> {

    public XmppContactsArrayVector() {
        super();
    }

    public XmppContactsArrayVector(int capacity, int capacityIncrement) {
        super(capacity, capacityIncrement);
    }

    public XmppContactsArrayVector(int capacity) {
        super(capacity);
    }

    public XmppContactsArrayVector(Collection<? extends XmppContact> c) {
        super(c);
    }

    @Override
    public XmppContact[] createArray(int size) {
        return new XmppContact[size];
    }

}
