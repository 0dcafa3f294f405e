/*
 * Four orientation bands in degrees, plus a state for no band yet.
 */
package com.calletor.camera.jkpmirrorcamera.orientation;

enum OrientationRegion {
    _NOT_IN_REGION, _329_to_30, _60_to_120, _150_to_210, _240_to_300;
}
