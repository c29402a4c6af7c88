package com.dravetor.ptorrent;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Lets Robolectric's descriptors be detached, as zj does; the host's own shadow lacks it. */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

	@RealObject
	ParcelFileDescriptor real;

	@Implementation
	protected int detachFd() {
		return real.getFd();
	}
}
