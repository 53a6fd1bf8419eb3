/*
 * Callback for the share and rate menu actions.
 */
package com.bramevik.supervpnfree.activity.drawer;

public interface MenuActionListener {
    void onShareClicked();

    void onRateClicked();
}
