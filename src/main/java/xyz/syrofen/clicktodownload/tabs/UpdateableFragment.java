/*
 * Declares a single no-argument update method that implementing fragments must provide.
 */
package xyz.syrofen.clicktodownload.tabs;

public interface UpdateableFragment {
	void update();
}
