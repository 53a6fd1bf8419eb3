/*
 * A button whose background is a single oval drawable; each state setter changes the label and the
 * fill colour together.
 */
package com.bramevik.supervpnfree.activity.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** The round connect button: its colour and word show the VPN's state. */
public class ConnectButton extends Button {
    /**
     * One drawable is kept and only recoloured on each state change.
     */
    private final GradientDrawable circle = new GradientDrawable();

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        // Starts in the idle look, so the button is right before any state is applied.
        setIdle();
    }

    private void show(int text, int color) {
        setText(text);
        circle.setColor(color);
    }

    public void setIdle() { show(R.string.connect, 0xFF1565C0); }
    public void setConnecting() { show(R.string.vpn_connecting, 0xFFF9A825); }
    public void setConnected() { show(R.string.disconnect, 0xFF2E7D32); }
    public void setDisconnecting() { show(R.string.vpn_disconnecting, 0xFF757575); }
    /**
     * The error state reuses the retry label.
     */
    public void setError() { show(R.string.retry, 0xFFC62828); }
}
