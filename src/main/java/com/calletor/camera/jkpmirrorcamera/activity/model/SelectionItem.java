package com.calletor.camera.jkpmirrorcamera.activity.model;

/**
 * Stored per selected index; the key of selectedItems is what marks a photo selected.
 */
public class SelectionItem {
}
