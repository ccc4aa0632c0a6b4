package com.android.zing;

/** Chooses which OAuth server ZME_Base talks to. */
public enum ZME_Environment {
	/**
	 * ZME_BaseTest uses DEVELOPMENT and GameExample uses PRODUCTION.
	 */
	DEVELOPMENT, PRODUCTION
}
