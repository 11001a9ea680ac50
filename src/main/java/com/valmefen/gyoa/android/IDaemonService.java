/*
 * Gives the screens bound to DaemonService one call for changing the service's interval, in
 * minutes.
 */
package com.valmefen.gyoa.android;

/**
 * What DaemonService's binder offers to the screens bound to it.
 */
public interface IDaemonService {
	void setInterval(int minutes);
}
