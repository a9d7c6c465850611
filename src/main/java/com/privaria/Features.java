package com.privaria;

public class Features {
	// The projection button opens the DisplayModeSwitcher instead of cycling the projections.
	public static boolean modeSwitcherEnabled = false;
}
