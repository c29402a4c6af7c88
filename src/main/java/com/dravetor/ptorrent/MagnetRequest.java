package com.dravetor.ptorrent;

/**
 * One magnet link for MagnetTask; a null path adds it without a save path.
 */
public final class MagnetRequest {
	public String magnetUrl;
	public boolean name;
	public boolean options;
	public String path;
}
