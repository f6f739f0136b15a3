// Stand-in for the ad network SDK's ad view: there is no ad network here, so it shows nothing
// and, once attached to a window, tells its listener that no ad came, letting the screen show
// its own fallback button.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
	private String m_locationId = null;
	private ADGListener m_listener = null;

	public ADG(Context context) {
		super(context);
	}

	public void setLocationId(String locationId) {
		m_locationId = locationId;
	}

	public void setAdListener(ADGListener listener) {
		m_listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (m_listener != null) {
			m_listener.onFailedToReceiveAd();
		}
	}
}
