/*
 * Wraps one setting value as text, which callers parse as an integer where they use it.
 */
package com.calletor.camera.jkpmirrorcamera.camera;

public class CameraSetting
{
	public String value;
}
