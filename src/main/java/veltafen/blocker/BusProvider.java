/*
 * Holds one static Otto event bus that accepts posts from any thread.
 */
package veltafen.blocker;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

}
