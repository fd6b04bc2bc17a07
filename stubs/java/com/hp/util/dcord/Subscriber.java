// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

public interface Subscriber<T> {

    void onMessage(MessageEvent<T> messageEvent);
}
